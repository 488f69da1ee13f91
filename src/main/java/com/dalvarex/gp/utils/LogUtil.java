/*
 * A thin gate over android.util.Log. Each method writes msg under one fixed tag, and only while
 * the static isDebug flag is true, so setting isDebug at runtime turns all of these logs on or off
 * at once.
 */
package com.dalvarex.gp.utils;

import android.util.Log;

/**
 * 日志工具，isDebug 为 true 时才输出
 */
public class LogUtil {

    public static boolean isDebug = false;
    private static final String TAG = "iiu_kong";

    public static void d(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (isDebug) {
            Log.e(TAG, msg);
        }
    }

    /**
     * k logs at info level. The other methods log at debug, error and warn level.
     */
    public static void k(String msg) {
        if (isDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (isDebug) {
            Log.w(TAG, msg);
        }
    }
}
