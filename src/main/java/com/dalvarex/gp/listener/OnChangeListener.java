/*
 * Callback reporting an integer state together with a message string.
 */
package com.dalvarex.gp.listener;

/**
 * TapTap动态消息监听
 */
public interface OnChangeListener {

    void OnListener(int state, String msg);
}
