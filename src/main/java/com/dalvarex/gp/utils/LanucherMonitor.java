/*
 * Posts launch, login and register events to the TRACK endpoint with a user id, a channel and the
 * device's Android id, through a lazily created singleton. Replies and errors are only logged and
 * never passed back to the caller.
 */
package com.dalvarex.gp.utils;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * 活跃度监控：启动、登录、注册事件上报
 */
public class LanucherMonitor {

    private static LanucherMonitor instance;

    public static LanucherMonitor getInstance() {
        if (instance == null) {
            instance = new LanucherMonitor();
        }
        return instance;
    }

    public static void LanucherInitialize(Activity activity) {
        // A launch carries an empty user id and the fixed channel "Ugame".
        getInstance().track(activity, "launch", "", "Ugame");
    }

    public void loginTrack(Context context, String userId, String channel) {
        track(context, "login", userId, channel);
    }

    public void registrationTrack(Context context, String userId, String channel) {
        track(context, "register", userId, channel);
    }

    /**
     * event is final so that both callbacks can name it in their log lines.
     */
    private void track(Context context, final String event, String userId, String channel) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("event", event);
        params.put("userId", userId);
        params.put("channel", channel);
        params.put("device", UgameUtil.getAndroidId(context));
        UhttpUtil.post(UgameUtil.getInstance().TRACK, params, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.e("track " + event + " error :" + e);
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtil.k("track " + event + " :" + response);
            }
        });
    }
}
