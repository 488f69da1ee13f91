/*
 * Reports whether this call came less than one second after the previous one; every call updates
 * the shared timestamp, including one that is rejected.
 */
package com.dalvarex.gp.utils;

import android.os.SystemClock;

/**
 * 防重复点击
 */
public class ButtonUtil {

    private static final long INTERVAL = 1000;
    /**
     * Starting at -INTERVAL keeps a first call from counting as a double click, e.g. at uptime 500
     * the gap is 1500.
     */
    private static long lastClickTime = -INTERVAL;

    public static boolean isFastDoubleClick() {
        long time = SystemClock.uptimeMillis();
        long timeD = time - lastClickTime;
        lastClickTime = time;
        return 0 < timeD && timeD < INTERVAL;
    }
}
