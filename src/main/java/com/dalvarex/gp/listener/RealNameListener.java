/*
 * Callback with four outcomes; only gameSuccess carries status and age.
 */
package com.dalvarex.gp.listener;

/**
 * 实名认证结果监听
 */
public interface RealNameListener {

    void gameSuccess(Boolean realNameStatus, int age);

    void userSuccess();

    void fail();

    void LoginSuccess();
}
