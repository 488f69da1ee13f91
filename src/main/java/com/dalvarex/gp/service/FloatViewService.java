/*
 * Keeps at most one FloatView attached to its activity's window. Bound clients get a binder whose
 * getService returns this service. showFloat adds the view using a window token taken from the
 * activity's decor view, and hideFloat removes it; the showing flag records whether a view is
 * attached. Showing a different view removes the current one first.
 */
package com.dalvarex.gp.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import com.dalvarex.gp.floatview.FloatView;
import com.dalvarex.gp.listener.OnFloatLintener;

/**
 * 悬浮窗服务：把悬浮图标加到游戏Activity的窗口上
 */
public class FloatViewService extends Service {

    private final FloatViewServiceBinder binder = new FloatViewServiceBinder();
    private FloatView floatView;
    /**
     * True only between a successful addView and the matching removal; hideFloat relies on it so
     * it never removes a view that was not added.
     */
    private boolean showing = false;

    public class FloatViewServiceBinder extends Binder implements OnFloatLintener {
        public FloatViewService getService() {
            return FloatViewService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setFloatView(FloatView view) {
        floatView = view;
    }

    public void showFloat() {
        showFloat(floatView);
    }

    public void showFloat(FloatView view) {
        // A null view is ignored and the current float stays; asking to show the view that is
        // already attached does nothing.
        if (view == null || (showing && view == floatView)) {
            return;
        }
        hideFloat();
        floatView = view;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP;
        // The token exists only once the activity's decor view is attached to a window, and it
        // ties the float to that activity.
        params.token = view.getActivity().getWindow().getDecorView().getWindowToken();
        view.getActivity().getWindowManager().addView(view, params);
        showing = true;
    }

    public void hideFloat() {
        if (showing) {
            // removeViewImmediate detaches at once, so the addView that showFloat performs right
            // after does not overlap the removal.
            floatView.getActivity().getWindowManager().removeViewImmediate(floatView);
            showing = false;
        }
    }

    public void destroyFloat() {
        hideFloat();
        // After this, showFloat() without an argument does nothing until setFloatView supplies a
        // view again.
        floatView = null;
    }
}
