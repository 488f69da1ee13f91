/*
 * Runs UgameUtil's configuration set-up only while GAME_ID is still null, so later calls do
 * nothing once set-up has set it.
 */
package com.dalvarex.gp.sdk;

import android.app.Activity;

import com.dalvarex.gp.utils.UgameUtil;

/**
 * 游戏未调用sdkInitialize时（插件方式）补做配置初始化
 */
public class SdkInitializer {

    public static void init(Activity activity) {
        if (UgameUtil.getInstance().GAME_ID == null) {
            UgameUtil.uInitialize(activity);
        }
    }
}
