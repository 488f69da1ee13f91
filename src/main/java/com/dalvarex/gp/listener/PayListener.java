/*
 * Payment outcome callback: order id on success, message on failure.
 */
package com.dalvarex.gp.listener;

/**
 * 支付结果监听
 */
public interface PayListener {

    void success(String orderId);

    void error(String msg);
}
