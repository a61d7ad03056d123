/*
 * End-to-end checks of the payment callback HTTP server running inside a StandIn instance. One
 * test walks the server's answers by method, path, body size, signature and client address. The
 * other shows that a forged Alipay notice leaves the order PENDING, and that a genuine notice for
 * a deleted order changes no balance.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class CallbackIT {
    /**
     * Sends any method to the local callback port with an optional body and an optional
     * X-Forwarded-For header, and returns the response with its body read as text.
     */
    private static HttpResponse<String> call(StandIn server, String method, String path, String body, String forwardedFor) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (forwardedFor != null) {
            request.header("X-Forwarded-For", forwardedFor);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void answersByMethodPathSizeSignatureAndAddress() throws Exception {
        // Shrinks the body limit to 1024 bytes so a 2048-byte body can exceed it, and allows only
        // 127.0.0.1.
        Path dir = StandIn.folder("callback", c -> c.replace("max-body-size: 65536", "max-body-size: 1024").replace("allowed-ips: []", "allowed-ips: [127.0.0.1]"));
        try (StandIn server = StandIn.start(dir)) {
            // A GET to any path answers a fixed status JSON.
            assertEquals("{\"status\":\"ok\"}", call(server, "GET", "/anything", null, null).body());
            assertEquals(404, call(server, "POST", "/nothing", "{}", null).statusCode());
            assertEquals(405, call(server, "PUT", "/wechat/notify", "{}", null).statusCode());
            assertEquals(413, call(server, "POST", "/wechat/notify", "x".repeat(2048), null).statusCode());
            // The client address is taken from X-Forwarded-For, so a forwarded address outside the
            // allowed list gets 403 even though the connection comes from 127.0.0.1.
            assertEquals(403, call(server, "GET", "/anything", null, "203.0.113.5").statusCode());
            HttpResponse<String> forged = call(server, "POST", "/wechat/notify", "{\"id\":\"1\"}", null);
            assertEquals(401, forged.statusCode());
            assertTrue(forged.body().contains("\"code\":\"FAIL\""));
            server.await("微信支付回调验签失败");
        }
    }

    @Test
    void changesNothingForAForgedNoticeOrAnUnknownOrder() throws Exception {
        try (StandIn server = StandIn.start(StandIn.folder("refuse", c -> c))) {
            // The gateway's order line is split on spaces and its third token is the order id.
            String order = server.ask("Steve /yupaypay 10 alipay", "[gateway] order ").split(" ")[2];
            server.await("支付方式: 支付宝");
            // The sign value does not verify against the configured public key, so the handler
            // must answer failure.
            HttpResponse<String> forged = call(server, "POST", "/pay/alipay/notify", "out_trade_no=" + order
                + "&trade_status=TRADE_SUCCESS&total_amount=10.00&sign_type=RSA2&sign=" + "QUJD".repeat(86), null);
            assertEquals("failure", forged.body());
            server.await("支付宝回调验签失败");
            String database = "jdbc:sqlite:" + server.dir.resolve("plugins/YuPay/data.db");
            try (Connection c = DriverManager.getConnection(database);
                 ResultSet rs = c.createStatement().executeQuery("SELECT status FROM yu_payments WHERE order_id = '" + order + "'")) {
                // The order stays PENDING, which shows the rejected notice did not mark it paid.
                assertEquals("PENDING", rs.getString(1));
            }
            try (Connection c = DriverManager.getConnection(database)) {
                // Deleting every row makes the next genuine notice refer to an order that no
                // longer exists.
                c.createStatement().executeUpdate("DELETE FROM yu_payments");
            }
            // The gateway's notice is verified and acknowledged with 200 success. Processing then
            // only warns that the order is missing, and Steve's vault and points stay at zero.
            server.ask("pay " + order, "[gateway] notice " + order + " -> 200 success");
            server.await("[WARNING] [YuPay] 回调订单不存在");
            assertEquals("[money Steve] vault=0.00 points=0", server.run("money Steve"));
        }
    }
}
