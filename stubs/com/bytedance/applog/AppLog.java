// Stand-in for the ad log SDK (stubs/): no ad network here, it records what it is given.
package com.bytedance.applog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppLog {
    public static InitConfig config;
    public static Map header;
    public static final List<String> events = new ArrayList<String>();

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        events.add("init:" + initConfig.appId);
    }

    public static void setHeaderInfo(Map headerInfo) {
        header = headerInfo;
    }

    public static void onResume(Context context) {
        events.add("resume");
    }

    public static void onPause(Context context) {
        events.add("pause");
    }
}
