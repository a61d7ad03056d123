package org.draridex.yupay.service;

import app.util.AbstractPaymentMethod;

import org.draridex.yupay.Yupay;

public final class AlipayService extends AbstractPaymentMethod {
    public AlipayService(Yupay plugin) {
        super(plugin, "alipay");
    }

    @Override
    public String getDisplayName() {
        return "支付宝";
    }

    @Override
    public String describe(String playerName, double amount, String orderId) {
        return null;
    }

    @Override
    public String createPayment(String playerName, double amount, String orderId) {
        return null;
    }

    public CallbackServer.CallbackHandler getNotifyHandler() {
        return request -> new CallbackServer.CallbackResult(500, "{\"code\":\"FAIL\"}");
    }
}
