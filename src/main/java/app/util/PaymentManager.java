/*
 * Builds the set of enabled payment services, keyed "wechat" and "alipay", and routes each
 * service's notify URL path to its handler on one shared CallbackServer. setup must run before
 * getMethod returns anything; the server starts only if at least one service was created. shutdown
 * stops the server and empties the map.
 */
package app.util;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.service.AlipayService;
import org.draridex.yupay.service.CallbackServer;
import org.draridex.yupay.service.WeChatPayService;

public final class PaymentManager {

    public final Yupay plugin;
    public final Map<String, PaymentMethod> methods = new HashMap<>();
    private final CallbackServer callbackServer;
    public String defaultMethod;

    public PaymentManager(Yupay plugin) {
        this.plugin = plugin;
        this.callbackServer = new CallbackServer(plugin);
    }

    /**
     * 初始化支付服务
     */
    public void setup() {
        defaultMethod = plugin.getConfig().getString("pay.default-method", "wechat");
        
        // 微信支付
        if (plugin.getConfig().getBoolean("wechat.enabled", true)) {
            // A failure here is logged and does not prevent Alipay from being set up.
            try {
                WeChatPayService wechat = new WeChatPayService(plugin);
                methods.put("wechat", wechat);
                final String wechatPath = extractPath(plugin.getConfig().getString("wechat.notify-url", "http://your-server.com:8080/wechat/notify"));
                callbackServer.registerHandler(wechatPath, wechat.getNotifyHandler());
            } catch (Exception e) {
                plugin.getLogger().severe("微信支付服务初始化失败: " + e.getMessage());
            }
        }
        
        // 支付宝支付
        if (plugin.getConfig().getBoolean("alipay.enabled", false)) {
            try {
                AlipayService alipay = new AlipayService(plugin);
                methods.put("alipay", alipay);
                final String alipayPath = extractPath(plugin.getConfig().getString("alipay.notify-url", "http://your-server.com:8080/pay/alipay/notify"));
                callbackServer.registerHandler(alipayPath, alipay.getNotifyHandler());
            } catch (Exception e) {
                plugin.getLogger().severe("支付宝支付服务初始化失败: " + e.getMessage());
            }
        }
        
        // 启动回调服务器
        if (!methods.isEmpty()) {
            // With no service enabled, the callback server is never started.
            callbackServer.start();
        }
    }

    /**
     * 停止所有支付服务
     */
    public void shutdown() {
        // stop is called whether or not start ran during setup.
        callbackServer.stop();
        
        methods.clear();
        plugin.getLogger().info("所有支付服务已停止");
    }
    
    /**
     * 从完整URL中提取路径部分
     */
    private String extractPath(String url) {
        if (url == null || url.isEmpty()) {
            return "/pay/notify";
        }
        
        try {
            // A value already starting with "/" is taken as the path itself.
            if (url.startsWith("/")) {
                return url;
            }
            
            URI uri = new URI(url);
            String path = uri.getPath();
            
            if (path == null || path.isEmpty()) {
                return "/";
            }
            
            return path;
        } catch (Exception e) {
            plugin.getLogger().warning("解析回调URL失败: " + url + "，错误: " + e.getMessage());
            
            int schemeEnd = url.indexOf("//");
            int pathStart = url.indexOf('/', schemeEnd + 2);
            if (pathStart != -1) {
                return url.substring(pathStart);
            }
            
            return "/pay/notify";
        }
    }

    /**
     * Returns null for a name that is unknown, disabled or failed to initialize.
     */
    public PaymentMethod getMethod(String name) {
        return methods.get(name);
    }
    
    public Map<String, PaymentMethod> getMethods() {
        // Callers get a copy, so changes to it do not affect the registry.
        return new HashMap<>(methods);
    }
}
