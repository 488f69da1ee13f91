// Stand-in for TapTap moments (stubs/): records init, open and publish; fetchNotification
// reports, on the main looper, how many moments were published, through the callback set then.
package com.tapsdk.moment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TapMoment {
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;
    public static final int CALLBACK_CODE_NOTIFICATION = 20000;

    public static String clientId;
    public static final List<String> opened = new ArrayList<String>();
    public static final List<String> published = new ArrayList<String>();
    private static TapMomentCallback callback;

    public interface TapMomentCallback {
        void onCallback(int state, String msg);
    }

    public static void init(Activity activity, String id) {
        clientId = id;
    }

    /**
     * Nothing is shown here, unlike the TapTap SDK, whose open brings up its moments page.
     */
    public static void open(int orientation) {
        opened.add(orientation == ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
    }

    /**
     * No post is made either, whereas TapTap's publish opens its own posting page.
     */
    public static void publish(int orientation, String[] tags, String content) {
        published.add((orientation == ORIENTATION_LANDSCAPE ? "landscape" : "portrait") + "|" + String.join(",", tags) + "|" + content);
    }

    public static void setCallback(TapMomentCallback momentCallback) {
        callback = momentCallback;
    }

    public static void fetchNotification() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCallback(CALLBACK_CODE_NOTIFICATION, String.valueOf(published.size()));
                }
            }
        });
    }
}
