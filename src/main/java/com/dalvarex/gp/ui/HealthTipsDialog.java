/*
 * Shows a non-cancelable health advice dialog as soon as it is constructed. The playing-time tip
 * is visible only when showTips is true, and the confirm button is the only way to close the
 * dialog.
 */
package com.dalvarex.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dalvarex.gp.utils.MResource;

/**
 * 健康游戏忠告，showTips为true时同时提示游戏时长
 */
public class HealthTipsDialog {

    public HealthTipsDialog(Activity activity) {
        // Defaults to the advice without the time tip.
        this(activity, false);
    }

    public HealthTipsDialog(Activity activity, Boolean showTips) {
        final Dialog dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_health_tips"));
        dialog.setCancelable(false);
        dialog.findViewById(MResource.getIdByName(activity, "id", "tv_time_tips"))
                .setVisibility(showTips ? View.VISIBLE : View.GONE);
        Button confirm = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_true"));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
