package app.util;

/**
 * Contract that every payment backend implements; PaymentManager looks backends up by the name
 * they register under.
 */
public interface PaymentMethod {
    String getPayMethod();
    String describe(String uuid, double points, String orderId);

    /** Creates the order at the payment service; returns the QR content, or null on failure. */
    String createPayment(String playerName, double amount, String orderId);

    String getDisplayName();
}
