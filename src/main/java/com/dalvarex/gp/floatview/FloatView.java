/*
 * An ImageView showing the ugame_float drawable, tied to one Activity; FloatViewService uses that
 * activity's window manager and window token to attach it. Passing a service registers the view as
 * that service's current float.
 */
package com.dalvarex.gp.floatview;

import android.app.Activity;
import android.widget.ImageView;

import com.dalvarex.gp.service.FloatViewService;
import com.dalvarex.gp.utils.MResource;

/**
 * 游戏界面上的悬浮图标
 */
public class FloatView extends ImageView {

    private final Activity activity;

    public FloatView(Activity activity, FloatViewService service) {
        super(activity);
        this.activity = activity;
        setImageResource(MResource.getIdByName(activity, "drawable", "ugame_float"));
        // A null service is allowed; the view is built but not registered anywhere.
        if (service != null) {
            service.setFloatView(this);
        }
    }

    public Activity getActivity() {
        return activity;
    }
}
