/*
 * Shows a full-screen dialog that tells the user which login method and account were used last,
 * read from the LoginCount preferences, and reports their choice through ChoiceListener. The
 * constructor builds the dialog first and then starts a one-second Timer. Each tick moves to the
 * UI thread and counts down the confirm button; at zero it clicks the button itself, so the login
 * goes ahead with a true choice. Either button cancels the timer, reports true or false, and
 * dismisses the dialog. The listener and the timer are static, so a newer instance replaces the
 * ones an older instance holds.
 */
package com.dalvarex.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalvarex.gp.utils.LogUtil;
import com.dalvarex.gp.utils.MResource;
import com.dalvarex.gp.utils.UgameUtil;

import java.util.Timer;
import java.util.TimerTask;

public class LoginTipsDialog {

    /**
     * Static, so all instances share one listener, and the most recent constructor decides which
     * one both buttons call.
     */
    private static ChoiceListener choiceListener;
    private Activity activity;
    /**
     * Also static: the countdown task and both buttons cancel whichever Timer the latest
     * startCountdown call created.
     */
    private static Timer timer;

    private TextView tipText;
    private TextView accountText;
    private Button cancelButton;
    private Button confirmButton;
    private Dialog dialog;
    /**
     * The value is decremented before it is shown. Starting from 6, the first tick at delay 0
     * shows 确认(5), and the sixth tick, about five seconds later, reaches 0.
     */
    private int remainingSeconds = 6;  // 倒计时的总时长，单位为秒
    private TimerTask timerTask;


    /**
     * With a null listener or activity it logs and returns before showing anything, so neither the
     * dialog nor the timer exists. showTipsDialog must run before startCountdown because the
     * countdown task writes to confirmButton, which is only looked up in showTipsDialog.
     */
    public LoginTipsDialog(Activity mainActivity, ChoiceListener mChoiceListener) {

        choiceListener = mChoiceListener;
        activity = mainActivity;

        if (mChoiceListener == null) {
            LogUtil.d("mOnLoginTispListener 监听失败");
            return;
        }
        if (mainActivity == null) {
            LogUtil.d("mActivity 监听失败");
            return;
        }
        showTipsDialog();
        startCountdown();
    }


    public void startCountdown() {

        SharedPreferences sharedPreferences = activity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("paysdkUid", "");

        timer = new Timer();
        timerTask = new CountdownTask();
        // A delay of 0 makes the first tick run at once, then every 1000 ms until the timer is
        // cancelled.
        timer.schedule(timerTask, 0, 1000);  // 每隔1秒执行一次
    }

    private class CountdownTask extends TimerTask {


        @Override
        public void run() {
            // TimerTask.run executes on the Timer's own thread, so the button update is posted to
            // the UI thread, where Android requires view changes to happen. remainingSeconds is
            // only changed there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    remainingSeconds--;
                    confirmButton.setText("确认(" + remainingSeconds + ")");
                    // At zero the timer stops any further ticks, and performClick runs the confirm
                    // handler, which reports true as if the user had pressed the button. That
                    // handler cancels the timer again, which Timer.cancel allows.
                    if (remainingSeconds == 0) {
                        timer.cancel();
                        confirmButton.performClick();
                    }
                }
            });
        }
    }


    /**
     * 初始化弹框
     */
    public void showTipsDialog() {

        // The style, layout and view ids are all looked up by name through MResource.
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        //当输入框可见时，软键盘不会遮挡该对话框
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //自动获取当前屏幕的方向，使用对应的布局
        if (UgameUtil.getInstance().isVer(activity)) {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_login_tips"));
        } else {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_login_tips_ver"));
        }
        // The back key cannot close the dialog, so it ends only through one of the two buttons or
        // the countdown.
        dialog.setCancelable(false);
        ProgressWheel progressWheel = dialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel"));
        tipText = dialog.findViewById(MResource.getIdByName(activity, "id", "tv_text"));
        accountText = dialog.findViewById(MResource.getIdByName(activity, "id", "tv_text1"));
        TextView premistext = dialog.findViewById(MResource.getIdByName(activity, "id", "tv_text2"));


        SharedPreferences sharedPreferences = activity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);

        // A missing key reads as the empty string and falls to the default branch, which shows
        // unknown for both the method and the account.
        String key = sharedPreferences.getString("key", "");
        Log.d("login_tips", "initUI_key: "+key);
        switch (key) {  //1，用户名登录  2，账号密码登录 3，一键登录 5，手机号登录 6、taptap登录


            case "1":
                tipText.setText("登录方式：账号密码登录");
                accountText.setText("登录账号：" + sharedPreferences.getString("userloginname", ""));

                break;

            case "2":
                tipText.setText("登录方式：账号密码登录");
                accountText.setText("登录账号:" + sharedPreferences.getString("registname", ""));

                break;

            case "3":
                tipText.setText("登录方式：一键登录");
                accountText.setText("登录账号：" + sharedPreferences.getString("zeName", ""));
                break;

            case "5": //手机登录
                // Phone login keeps its number in the separate MY_PHONE preferences file, so this
                // case swaps the preferences object before reading the account.
                sharedPreferences = activity.getSharedPreferences("MY_PHONE", Context.MODE_PRIVATE);
                tipText.setText("登录方式：手机登录");
                accountText.setText("登录账号：" + sharedPreferences.getString("phone", ""));

                break;
            case "6": //TapTap登录

                tipText.setText("登录方式：TapTap登录");
                accountText.setText("登录用户：" + sharedPreferences.getString("TapTapName", ""));

                break;

            default:
                tipText.setText("登录方式：未知");
                accountText.setText("登录账号：未知");
                break;


        }

        confirmButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_true"));
        cancelButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_false"));


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("点击了按钮");
                timer.cancel();
                choiceListener.onChoice(true);
                dialog.dismiss();
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timer.cancel();
                choiceListener.onChoice(false);
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    public interface ChoiceListener {
        void onChoice(boolean confirmed);
    }


}
