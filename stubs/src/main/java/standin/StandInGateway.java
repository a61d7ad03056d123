// Stand-in payment gateway (not WeChat Pay's or Alipay's code): one loopback HTTP server that
// takes the WeChat Pay v3 Native order and Alipay's trade.precreate as their SDKs send them,
// checks the caller's signature and answers signed, with a QR content naming the order. An order
// stays unpaid until `pay ORDER` is typed at the stand-in server; that sends the notice the real
// gateway would to the order's notify_url. Its key pairs are made at each start and never saved
// outside the run folder; the plug-in's config.yml and pems/ are pointed at it before it loads.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class StandInGateway {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final KeyPair merchant = rsa(), wechat = rsa(), alipayApp = rsa(), alipay = rsa();
    private final String apiV3Key = token(32), publicKeyId = "PUB_KEY_ID_" + token(8);
    private final String mchId = "1900000001", wechatAppId = "wx0000000000000001", alipayAppId = "2021000000000001";
    /** Order id to its method, notify_url and amount. */
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private final ServerSocket http;

    private StandInGateway() throws Exception {
        // A plain socket server: the SDK reads WeChat Pay's answer headers in the case they are
        // sent in, which the JDK's HttpServer would change.
        http = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!http.isClosed()) {
                try (Socket socket = http.accept()) {
                    serve(socket);
                } catch (Exception e) {
                    if (!http.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "Gateway");
        accept.setDaemon(true);
        accept.start();
    }

    private record Answer(int status, String body) {
    }

    /** One HTTP/1.1 exchange: request line, headers, a Content-Length body; closed after. */
    private void serve(Socket socket) throws Exception {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] start = line(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String header; !(header = line(in)).isEmpty(); ) {
            int colon = header.indexOf(':');
            headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
        }
        String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
        // Plain HTTP with one exchange per connection: only a Content-Length body is read, so
        // chunked requests and keep-alive are not handled, unlike the real HTTPS endpoints.
        URI uri = URI.create(start[1]);
        Map<String, String> answerHeaders = new HashMap<>();
        Answer answer;
        try {
            answer = uri.getPath().equals("/v3/pay/transactions/native") ? wechatOrder(start[0], uri, headers, body, answerHeaders)
                : uri.getPath().equals("/gateway.do") ? alipayOrder(uri, body, answerHeaders) : new Answer(404, "");
        } catch (Exception e) {
            answer = new Answer(400, "{\"code\":\"PARAM_ERROR\",\"message\":\"" + e + "\"}");
        }
        byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + answer.status() + " " + (answer.status() == 200 ? "OK" : "Error") + "\r\n");
        answerHeaders.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
        head.append("Content-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n' && b >= 0; ) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Starts the gateway and points the plug-in in dataFolder (its defaults in jar) at it. */
    static StandInGateway start(File dataFolder, File jar) throws Exception {
        StandInGateway gateway = new StandInGateway();
        Path config = dataFolder.toPath().resolve("config.yml");
        Files.createDirectories(dataFolder.toPath().resolve("pems"));
        if (!Files.exists(config)) {
            try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("config.yml"))) {
                Files.copy(in, config);
            }
        }
        Files.writeString(dataFolder.toPath().resolve("pems/apiclient_key.pem"), pem("PRIVATE KEY", gateway.merchant.getPrivate().getEncoded()));
        Files.writeString(dataFolder.toPath().resolve("pems/pub_key.pem"), pem("PUBLIC KEY", gateway.wechat.getPublic().getEncoded()));
        String text = Files.readString(config);
        Matcher port = Pattern.compile("\\ncallback:(?:\\n .*)*?\\n  port: (\\d+)").matcher(text);
        String callback = "http://127.0.0.1:" + (port.find() ? port.group(1) : "8080");
        String api = "http://127.0.0.1:" + gateway.http.getLocalPort();
        Map<String, String> values = new HashMap<>();
        values.put("wechat.enabled", "true");
        values.put("wechat.app-id", gateway.wechatAppId);
        values.put("wechat.mch-id", gateway.mchId);
        values.put("wechat.merchant-serial-number", "MERCHANT_SERIAL_" + gateway.mchId);
        values.put("wechat.private-key-file", "apiclient_key.pem");
        values.put("wechat.public-key-file", "pub_key.pem");
        values.put("wechat.public-key-id", gateway.publicKeyId);
        values.put("wechat.api-v3-key", gateway.apiV3Key);
        values.put("wechat.api-url", api);
        values.put("alipay.enabled", "true");
        values.put("alipay.app-id", gateway.alipayAppId);
        values.put("alipay.private-key", Base64.getEncoder().encodeToString(gateway.alipayApp.getPrivate().getEncoded()));
        values.put("alipay.alipay-public-key", Base64.getEncoder().encodeToString(gateway.alipay.getPublic().getEncoded()));
        values.put("alipay.gateway-url", api + "/gateway.do");
        List<String> out = new ArrayList<>();
        String section = "";
        Pattern entry = Pattern.compile("^(\\s*)([\\w-]+):\\s*(.*)$");
        for (String line : text.split("\n", -1)) {
            Matcher m = entry.matcher(line);
            if (m.matches() && m.group(1).isEmpty()) {
                section = m.group(2);
            } else if (m.matches() && m.group(1).length() == 2) {
                String key = section + "." + m.group(2);
                if (key.endsWith(".notify-url")) {
                    values.put(key, callback + URI.create(m.group(3).replace("\"", "")).getPath());
                }
                if (values.containsKey(key)) {
                    String value = values.get(key);
                    line = "  " + m.group(2) + ": " + (value.equals("true") ? value : "\"" + value + "\"");
                }
            }
            out.add(line);
        }
        Files.writeString(config, String.join("\n", out));
        System.out.println("[gateway] WeChat Pay and Alipay stand-in at " + api + ", notices to " + callback);
        return gateway;
    }

    void stop() {
        try {
            http.close();
        } catch (Exception ignored) {
        }
    }

    /** Sends the paid notice for the order, as the real gateway does once a buyer pays. */
    void pay(String orderId) throws Exception {
        Map<String, String> order = orders.get(orderId);
        if (order == null) {
            System.out.println("[gateway] no order " + orderId);
            return;
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(order.get("notify_url")));
        if (order.get("method").equals("wechat")) {
            JsonObject amount = new JsonObject();
            amount.addProperty("total", Integer.parseInt(order.get("amount")));
            amount.addProperty("currency", "CNY");
            // The real decrypted transaction carries more fields, such as payer and bank_type,
            // than the ids, state and amount set here.
            JsonObject transaction = new JsonObject();
            transaction.addProperty("appid", wechatAppId);
            transaction.addProperty("mchid", mchId);
            transaction.addProperty("out_trade_no", orderId);
            transaction.addProperty("transaction_id", "42" + token(26));
            transaction.addProperty("trade_type", "NATIVE");
            transaction.addProperty("trade_state", "SUCCESS");
            // OffsetDateTime.toString gives fractional seconds and may end in Z, whereas WeChat
            // Pay sends whole seconds with an offset such as +08:00.
            transaction.addProperty("success_time", OffsetDateTime.now().toString());
            transaction.add("amount", amount);
            String nonce = token(12);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiV3Key.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, nonce.getBytes(StandardCharsets.UTF_8)));
            aes.updateAAD("transaction".getBytes(StandardCharsets.UTF_8));
            JsonObject resource = new JsonObject();
            resource.addProperty("original_type", "transaction");
            resource.addProperty("algorithm", "AEAD_AES_256_GCM");
            resource.addProperty("ciphertext", Base64.getEncoder().encodeToString(aes.doFinal(GSON.toJson(transaction).getBytes(StandardCharsets.UTF_8))));
            resource.addProperty("associated_data", "transaction");
            resource.addProperty("nonce", nonce);
            JsonObject notice = new JsonObject();
            notice.addProperty("id", UUID.randomUUID().toString());
            notice.addProperty("create_time", OffsetDateTime.now().toString());
            notice.addProperty("resource_type", "encrypt-resource");
            notice.addProperty("event_type", "TRANSACTION.SUCCESS");
            notice.addProperty("summary", "支付成功");
            notice.add("resource", resource);
            String body = GSON.toJson(notice);
            wechatSigned(body).forEach(request::header);
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        } else {
            Map<String, String> form = new TreeMap<>();
            // ISO-8601 text here, while Alipay sends notify_time as yyyy-MM-dd HH:mm:ss; real
            // notices also carry more fields, such as buyer_id and gmt_payment.
            form.put("notify_time", OffsetDateTime.now().toString());
            form.put("notify_type", "trade_status_sync");
            form.put("notify_id", token(32));
            form.put("app_id", alipayAppId);
            form.put("charset", "UTF-8");
            form.put("version", "1.0");
            form.put("trade_no", "2026" + token(24));
            form.put("out_trade_no", orderId);
            form.put("trade_status", "TRADE_SUCCESS");
            form.put("total_amount", order.get("amount"));
            form.put("sign", sign(alipay.getPrivate(), content(form)));
            form.put("sign_type", "RSA2");
            List<String> pairs = new ArrayList<>();
            form.forEach((k, v) -> pairs.add(k + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
            request.header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(String.join("&", pairs)));
        }
        // Sent once, whatever the answer, while both real services repeat a notice until the
        // merchant acknowledges it.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        System.out.println("[gateway] notice " + orderId + " -> " + answer.statusCode() + " " + answer.body());
    }

    private Answer wechatOrder(String method, URI uri, Map<String, String> headers, String body, Map<String, String> answer) throws Exception {
        Map<String, String> auth = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(headers.getOrDefault("authorization", ""));
        while (m.find()) {
            auth.put(m.group(1), m.group(2));
        }
        // The signed message uses the raw path without the query, where WeChat Pay signs the path
        // with its query string; the native order call has no query, so the two agree there.
        String message = method + "\n" + uri.getRawPath() + "\n" + auth.get("timestamp") + "\n" + auth.get("nonce_str") + "\n" + body + "\n";
        answer.put("Content-Type", "application/json; charset=utf-8");
        if (!mchId.equals(auth.get("mchid")) || auth.get("signature") == null
            || !verify(merchant.getPublic(), message, auth.get("signature"))) {
            String refused = "{\"code\":\"SIGN_ERROR\",\"message\":\"签名错误\"}";
            answer.putAll(wechatSigned(refused));
            return new Answer(401, refused);
        }
        // Beyond mchid and the signature nothing is validated: fields the real API requires, such
        // as description, may be missing, and only out_trade_no, notify_url and amount.total are
        // read.
        JsonObject request = GSON.fromJson(body, JsonObject.class);
        String orderId = request.get("out_trade_no").getAsString();
        order(orderId, "wechat", request.get("notify_url").getAsString(), request.getAsJsonObject("amount").get("total").getAsString());
        JsonObject json = new JsonObject();
        json.addProperty("code_url", "weixin://wxpay/bizpayurl?pr=" + orderId);
        String text = GSON.toJson(json);
        answer.putAll(wechatSigned(text));
        return new Answer(200, text);
    }

    private Answer alipayOrder(URI uri, String body, Map<String, String> answer) throws Exception {
        Map<String, String> params = new TreeMap<>();
        form(uri.getRawQuery(), params);
        form(body, params);
        String sign = params.remove("sign");
        JsonObject inner = new JsonObject();
        // Only the signature is checked; app_id, method, timestamp and charset, which Alipay
        // validates, are ignored, so any method name posted to /gateway.do is treated as a
        // precreate.
        if (sign == null || !verify(alipayApp.getPublic(), content(params), sign)) {
            inner.addProperty("code", "40002");
            inner.addProperty("msg", "Invalid Arguments");
            inner.addProperty("sub_code", "isv.invalid-signature");
            inner.addProperty("sub_msg", "验签出错");
        } else {
            JsonObject biz = GSON.fromJson(params.get("biz_content"), JsonObject.class);
            String orderId = biz.get("out_trade_no").getAsString();
            order(orderId, "alipay", params.get("notify_url"), biz.get("total_amount").getAsString());
            inner.addProperty("code", "10000");
            inner.addProperty("msg", "Success");
            inner.addProperty("out_trade_no", orderId);
            inner.addProperty("qr_code", "https://qr.alipay.com/" + orderId);
        }
        String json = GSON.toJson(inner);
        answer.put("Content-Type", "application/json;charset=utf-8");
        return new Answer(200, "{\"alipay_trade_precreate_response\":" + json + ",\"sign\":\"" + sign(alipay.getPrivate(), json) + "\"}");
    }

    private void order(String orderId, String method, String notifyUrl, String amount) {
        // Orders never expire or close here, unlike the real services, which close an unpaid QR
        // order after a timeout.
        orders.put(orderId, Map.of("method", method, "notify_url", notifyUrl, "amount", amount));
        System.out.println("[gateway] order " + orderId + " " + method + " " + amount + " unpaid");
    }

    /** WeChat Pay's answer and notice headers: the body signed with the platform key. */
    private Map<String, String> wechatSigned(String body) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000), nonce = token(32);
        return Map.of("Wechatpay-Timestamp", timestamp, "Wechatpay-Nonce", nonce, "Wechatpay-Serial", publicKeyId,
            "Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048", "Request-ID", UUID.randomUUID().toString(),
            "Wechatpay-Signature", sign(wechat.getPrivate(), timestamp + "\n" + nonce + "\n" + body + "\n"));
    }

    /** Alipay's sign content: the sorted pairs with a value, as they are (sign left out by the caller). */
    private static String content(Map<String, String> params) {
        List<String> pairs = new ArrayList<>();
        new TreeMap<>(params).forEach((k, v) -> {
            if (v != null && !v.isEmpty()) {
                pairs.add(k + "=" + v);
            }
        });
        return String.join("&", pairs);
    }

    private static void form(String text, Map<String, String> into) {
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** SHA256withRSA (WeChat Pay's and Alipay's RSA2), Base64. */
    private static String sign(PrivateKey key, String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static boolean verify(PublicKey key, String text, String signed) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(signed));
        } catch (Exception e) {
            return false;
        }
    }

    private static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return out.toString();
    }
}
