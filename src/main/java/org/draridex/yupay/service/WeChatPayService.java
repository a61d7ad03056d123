/*
 * Places WeChat Pay v3 Native orders and verifies their notices. The constructor loads the
 * merchant private key and the platform public key from files in the plugin's pems folder. It
 * builds one RSAPublicKeyConfig shared by the NativePayService client and the NotificationParser,
 * and sends all API traffic to the scheme, host and port of wechat.api-url. createPayment returns
 * the code URL to show as a QR code, or null. The notify handler verifies and decrypts a notice
 * and, on SUCCESS, passes the order id to processPayment on the server main thread.
 */
package org.draridex.yupay.service;

import com.wechat.pay.java.core.RSAPublicKeyConfig;
import com.wechat.pay.java.core.http.DefaultHttpClientBuilder;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.Amount;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import app.util.AbstractPaymentMethod;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.draridex.yupay.Yupay;

/** 微信支付 v3 Native 下单，回调经 NotificationParser 验签解密 */
public final class WeChatPayService extends AbstractPaymentMethod {
    private final NativePayService service;
    private final NotificationParser parser;
    private final String appId;
    private final String mchId;
    private final String notifyUrl;

    public WeChatPayService(Yupay plugin) {
        super(plugin, "wechat");
        FileConfiguration config = plugin.getConfig();
        // The key file names read from config are resolved under this folder inside the plugin
        // data folder.
        File pems = new File(plugin.getDataFolder(), "pems");
        this.appId = config.getString("wechat.app-id");
        this.mchId = config.getString("wechat.mch-id");
        this.notifyUrl = config.getString("wechat.notify-url");
        RSAPublicKeyConfig keys = new RSAPublicKeyConfig.Builder()
                .merchantId(mchId)
                .privateKeyFromPath(new File(pems, config.getString("wechat.private-key-file")).getPath())
                .merchantSerialNumber(config.getString("wechat.merchant-serial-number"))
                .publicKeyFromPath(new File(pems, config.getString("wechat.public-key-file")).getPath())
                .publicKeyId(config.getString("wechat.public-key-id"))
                .apiV3Key(config.getString("wechat.api-v3-key"))
                .build();
        // 请求发往 wechat.api-url（默认即微信支付 API 地址）
        HttpUrl api = HttpUrl.get(config.getString("wechat.api-url"));
        // Every outgoing request keeps the path and query the SDK built, but its scheme, host and
        // port are replaced with those of wechat.api-url. Pointing that setting at another host
        // and port sends the same calls there.
        OkHttpClient http = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme(api.scheme()).host(api.host()).port(api.port()).build()).build())).build();
        this.service = new NativePayService.Builder().httpClient(new DefaultHttpClientBuilder().config(keys).okHttpClient(http).build()).build();
        // The parser shares the same keys: the public key checks notice signatures and the API v3
        // key decrypts the notice resource.
        this.parser = new NotificationParser(keys);
    }

    @Override
    public String getDisplayName() {
        return "微信支付";
    }

    @Override
    public String createPayment(String playerName, double amount, String orderId) {
        PrepayRequest request = new PrepayRequest();
        request.setAppid(appId);
        request.setMchid(mchId);
        request.setDescription(describe(playerName, amount, orderId));
        request.setOutTradeNo(orderId);
        request.setNotifyUrl(notifyUrl);
        Amount total = new Amount();
        // 金额单位：分
        total.setTotal((int) Math.round(amount * 100));
        request.setAmount(total);
        try {
            // Any exception from the SDK or the network is logged and becomes null.
            return service.prepay(request).getCodeUrl();
        } catch (Exception e) {
            plugin.getLogger().warning("微信支付下单失败: " + e.getMessage());
            return null;
        }
    }

    public CallbackServer.CallbackHandler getNotifyHandler() {
        return request -> {
            Transaction transaction;
            try {
                // The signature headers and the raw body together feed verification and
                // decryption. Any failure in parse is answered 401 with a FAIL JSON body and
                // grants nothing.
                transaction = parser.parse(new RequestParam.Builder()
                        .serialNumber(request.getHeader("Wechatpay-Serial"))
                        .nonce(request.getHeader("Wechatpay-Nonce"))
                        .signature(request.getHeader("Wechatpay-Signature"))
                        .timestamp(request.getHeader("Wechatpay-Timestamp"))
                        .signType(request.getHeader("Wechatpay-Signature-Type"))
                        .body(request.getBody())
                        .build(), Transaction.class);
            } catch (Exception e) {
                plugin.getLogger().warning("微信支付回调验签失败: " + e.getMessage());
                return new CallbackServer.CallbackResult(401, "{\"code\":\"FAIL\",\"message\":\"签名验证失败\"}");
            }
            // Other trade states are acknowledged with 200 and an empty body but grant nothing.
            // The reply goes out before the scheduled processPayment runs.
            if (transaction.getTradeState() == Transaction.TradeStateEnum.SUCCESS) {
                // 发放奖励涉及玩家与物品，回到主线程处理
                Bukkit.getScheduler().runTask(plugin, () -> processPayment(transaction.getOutTradeNo()));
            }
            return new CallbackServer.CallbackResult(200, "");
        };
    }
}
