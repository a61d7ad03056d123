package app.util;

/**
 * Contract that every payment backend implements; PaymentManager looks backends up by the name
 * they register under.
 */
public interface PaymentMethod {
    String getPayMethod();
    String describe(String uuid, double points, String orderId);
}
