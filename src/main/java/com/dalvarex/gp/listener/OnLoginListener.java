/*
 * Login outcome callback: SDK user id on success, message on failure.
 */
package com.dalvarex.gp.listener;

/**
 * 登录结果监听
 */
public interface OnLoginListener {

    void onLoginSuccessful(String sdkUid);

    void onLoginFailed(String msg);
}
