package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class CallbackIT {
    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n";
    }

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
        Path dir = StandIn.folder("callback", c -> c.replace("mch-id: \"\"", "mch-id: \"1900000001\"")
            .replace("merchant-serial-number: \"\"", "merchant-serial-number: \"M1\"").replace("public-key-id: \"\"", "public-key-id: \"PUB1\"")
            .replace("api-v3-key: \"\"", "api-v3-key: \"0123456789abcdef0123456789abcdef\"")
            .replace("max-body-size: 65536", "max-body-size: 1024").replace("allowed-ips: []", "allowed-ips: [127.0.0.1]"));
        Path pems = Files.createDirectories(dir.resolve("plugins/YuPay/pems"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair merchant = generator.generateKeyPair();
        Files.writeString(pems.resolve("apiclient_key.pem"), pem("PRIVATE KEY", merchant.getPrivate().getEncoded()));
        Files.writeString(pems.resolve("pub_key.pem"), pem("PUBLIC KEY", generator.generateKeyPair().getPublic().getEncoded()));
        try (StandIn server = StandIn.start(dir)) {
            assertEquals("{\"status\":\"ok\"}", call(server, "GET", "/anything", null, null).body());
            assertEquals(404, call(server, "POST", "/nothing", "{}", null).statusCode());
            assertEquals(405, call(server, "PUT", "/wechat/notify", "{}", null).statusCode());
            assertEquals(413, call(server, "POST", "/wechat/notify", "x".repeat(2048), null).statusCode());
            assertEquals(403, call(server, "GET", "/anything", null, "203.0.113.5").statusCode());
            HttpResponse<String> forged = call(server, "POST", "/wechat/notify", "{\"id\":\"1\"}", null);
            assertEquals(401, forged.statusCode());
            assertTrue(forged.body().contains("\"code\":\"FAIL\""));
            server.await("微信支付回调验签失败");
        }
    }
}
