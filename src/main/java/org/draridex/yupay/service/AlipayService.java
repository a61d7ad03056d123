/*
 * Creates Alipay face-to-face precreate orders and verifies their asynchronous notices. The
 * constructor builds one AlipayClient from config under alipay.*. It signs with the merchant
 * private key and uses RSA2 with the Alipay public key, which the notify handler reuses for
 * verification. createPayment returns the QR code content for an order, or null. The handler
 * parses a form-encoded notice and verifies it. For paid statuses it passes the order id to
 * processPayment on the server main thread.
 */
package org.draridex.yupay.service;

import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradePrecreateModel;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.request.AlipayTradePrecreateRequest;
import com.alipay.api.response.AlipayTradePrecreateResponse;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.util.AbstractPaymentMethod;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.draridex.yupay.Yupay;

/** 支付宝当面付预下单，回调用 RSA2 验签 */
public final class AlipayService extends AbstractPaymentMethod {
    private final AlipayClient client;
    private final String alipayPublicKey;
    private final String notifyUrl;

    public AlipayService(Yupay plugin) {
        super(plugin, "alipay");
        FileConfiguration config = plugin.getConfig();
        this.alipayPublicKey = config.getString("alipay.alipay-public-key");
        this.notifyUrl = config.getString("alipay.notify-url");
        this.client = new DefaultAlipayClient(config.getString("alipay.gateway-url"), config.getString("alipay.app-id"),
                config.getString("alipay.private-key"), "json", "UTF-8", alipayPublicKey, "RSA2");
    }

    @Override
    public String getDisplayName() {
        return "支付宝";
    }

    @Override
    public String createPayment(String playerName, double amount, String orderId) {
        AlipayTradePrecreateModel model = new AlipayTradePrecreateModel();
        model.setOutTradeNo(orderId);
        // Alipay takes the amount as a decimal string with two places; for example, 10 becomes
        // 10.00.
        model.setTotalAmount(String.format("%.2f", amount));
        model.setSubject(describe(playerName, amount, orderId));
        AlipayTradePrecreateRequest request = new AlipayTradePrecreateRequest();
        request.setNotifyUrl(notifyUrl);
        request.setBizModel(model);
        try {
            AlipayTradePrecreateResponse response = client.execute(request);
            // A call can return without throwing yet report failure. Its sub message is then
            // logged and the method falls through to null.
            if (response.isSuccess()) {
                return response.getQrCode();
            }
            plugin.getLogger().warning("支付宝下单失败: " + response.getSubMsg());
        } catch (Exception e) {
            plugin.getLogger().warning("支付宝下单失败: " + e.getMessage());
        }
        return null;
    }

    public CallbackServer.CallbackHandler getNotifyHandler() {
        return request -> {
            Map<String, String> params = new HashMap<>();
            // The body is form-encoded. Pairs without = or with an empty key are skipped, keys and
            // values are URL-decoded as UTF-8, and a repeated key keeps its last value.
            for (String pair : request.getBody().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            try {
                // Checks the sign over the received parameters with the configured Alipay public
                // key. A false result and an exception both answer 400 failure and grant nothing.
                if (!AlipaySignature.rsaCheckV1(params, alipayPublicKey, "UTF-8", "RSA2")) {
                    plugin.getLogger().warning("支付宝回调验签失败");
                    return new CallbackServer.CallbackResult(400, "failure");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("支付宝回调验签失败: " + e.getMessage());
                return new CallbackServer.CallbackResult(400, "failure");
            }
            String status = params.get("trade_status");
            // Only these two statuses grant rewards. Any other verified status is still answered
            // 200 success.
            if ("TRADE_SUCCESS".equals(status) || "TRADE_FINISHED".equals(status)) {
                // 发放奖励涉及玩家与物品，回到主线程处理
                Bukkit.getScheduler().runTask(plugin, () -> processPayment(params.get("out_trade_no")));
            }
            // The reply is sent before the scheduled processPayment runs, so success here does not
            // mean the reward was granted.
            return new CallbackServer.CallbackResult(200, "success");
        };
    }
}
