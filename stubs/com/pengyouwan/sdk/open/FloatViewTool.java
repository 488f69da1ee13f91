// Stand-in for the channel SDK's float icon (stubs/): one per activity, records whether it shows.
package com.pengyouwan.sdk.open;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class FloatViewTool {
    private static final Map<Activity, FloatViewTool> tools = new HashMap<Activity, FloatViewTool>();
    public boolean showing;

    public static FloatViewTool instance(Activity activity) {
        if (!tools.containsKey(activity)) {
            tools.put(activity, new FloatViewTool());
        }
        return tools.get(activity);
    }

    public static void hideAll() {
        for (FloatViewTool tool : tools.values()) {
            tool.hideFloatView();
        }
    }

    public void showFloatView() {
        showing = true;
    }

    public void hideFloatView() {
        showing = false;
    }
}
