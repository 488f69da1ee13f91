/*
 * Handles SMS code login. The constructor makes sure configuration is initialised, then builds and
 * shows the dialog. Get-code checks for an 11-character number, posts it with a signature to
 * PHONE_CODE and, on a Status "1" / Code "100" reply, starts a 60-second countdown that disables
 * the button. Login posts the phone, the code and the game credentials to PHONE_LOGIN; on success
 * it saves the phone, stops the countdown and hands over to PhoneLoginDialog with the same
 * listeners. Register switches to PhoneRegisterDialog, and back cancels through backListener.
 */
package com.dalvarex.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvarex.gp.floatview.FloatView;
import com.dalvarex.gp.listener.OnFloatLintener;
import com.dalvarex.gp.listener.OnLoginListener;
import com.dalvarex.gp.sdk.SdkInitializer;
import com.dalvarex.gp.service.FloatViewService;
import com.dalvarex.gp.utils.LogUtil;
import com.dalvarex.gp.utils.MD5Utils;
import com.dalvarex.gp.utils.MResource;
import com.dalvarex.gp.utils.UcallBack;
import com.dalvarex.gp.utils.UgameUtil;
import com.dalvarex.gp.utils.UhttpUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信验证码登录
 */
public class LoginTypeDialog implements View.OnClickListener {

    private Activity activity;
    private OnFloatLintener floatListener;
    private OnLoginListener loginListener;
    private PhoneLoginDialog.BackListener backListener;
    private FloatViewService floatService;
    private FloatView floatView;

    private Dialog dialog;
    private ProgressWheel progressWheel;
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button getCodeButton;
    /**
     * Non-null only while a countdown runs; stopCountdown cancels it and clears the field.
     */
    private CountDownTimer countDownTimer;
    /**
     * The number read when get-code or login was pressed; requestCode, requestLogin and
     * loginWithPhone all read this field, so onClick sets it before calling them.
     */
    private String phone;

    public LoginTypeDialog(Activity activity, OnFloatLintener floatListener, OnLoginListener loginListener,
                           PhoneLoginDialog.BackListener backListener, FloatViewService floatService, FloatView floatView) {
        this.activity = activity;
        this.floatListener = floatListener;
        this.loginListener = loginListener;
        this.backListener = backListener;
        this.floatService = floatService;
        this.floatView = floatView;
        SdkInitializer.init(activity);//初始化SDK
        showDialog();
    }

    public void showDialog() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        // Window attributes are set before setContentView; the animation style is resolved by
        // name, like every resource in this class.
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // isVer true selects dialog_login_type and false selects dialog_login_type_ver; both
        // layouts need every id looked up below, or the setOnClickListener calls fail with
        // NullPointerException.
        if (UgameUtil.getInstance().isVer(activity)) {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_login_type"));
        } else {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_login_type_ver"));
        }
        // Not cancelable: the in-dialog back button is the only exit, and it also notifies
        // backListener.
        dialog.setCancelable(false);
        progressWheel = dialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel"));
        phoneEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_phone_num"));
        codeEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_import_code"));
        getCodeButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_get_code"));
        ImageView backButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_back"));
        Button loginButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_login"));
        Button registerButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_register"));

        getCodeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        dialog.show();
    }

    private void toast(String name) {
        // name is a string resource name, resolved when called; the int overload of makeText loads
        // the text.
        Toast.makeText(activity, MResource.getIdByName(activity, "string", name), Toast.LENGTH_SHORT).show();
    }

    private void showProgress() {
        // spin makes ProgressWheel keep redrawing until hideProgress calls stopSpinning.
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.spin();
    }

    private void hideProgress() {
        progressWheel.stopSpinning();
        progressWheel.setVisibility(View.GONE);
    }

    // 60s倒计时
    private void startCountdown() {
        getCodeButton.setEnabled(false);
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds: 59,400 ms left shows "60秒" and 400 ms shows "1秒", so
                // the label never reads 0 before onFinish.
                getCodeButton.setText((millisUntilFinished + 999) / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                // stopCountdown restores the label, re-enables the button and clears the timer
                // field.
                stopCountdown();
            }
        }.start();
    }

    /**
     * With no countdown running, this only resets the button.
     */
    private void stopCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        getCodeButton.setText(MResource.getIdByName(activity, "string", "get_phone_code"));
        getCodeButton.setEnabled(true);
    }

    private void requestCode() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        // The sign is computed from the phone by MD5Utils.createSign; requestLogin sends the same
        // sign for the same number.
        params.put("sign", MD5Utils.createSign(phone, "YOUR_PHONE_SIGN_KEY"));
        UhttpUtil.post(UgameUtil.getInstance().PHONE_CODE, params, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.d("code error :" + e);
                toast("network_error");
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // Success needs Status "1" and Code "100"; getString throws on a missing key,
                    // and that case, like any other reply, ends in the code_get_fail toast.
                    if ("1".equals(obj.getString("Status")) && "100".equals(obj.getString("Code"))) {
                        // The countdown starts only once the server accepts, so a failed request
                        // leaves the button enabled for another try.
                        startCountdown();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                toast("code_get_fail");
            }
        });
    }

    private void requestLogin(String code) {
        // The wheel is shown before posting and hidden in both callbacks, so it never stays
        // spinning after a reply.
        showProgress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("Ugameid", UgameUtil.getInstance().GAME_ID);
        params.put("Ugamekey", UgameUtil.getInstance().CLIENT_SECRET);
        params.put("phone", phone);
        params.put("sign", MD5Utils.createSign(phone, "YOUR_PHONE_SIGN_KEY"));
        params.put("type", "1");
        params.put("Code", code);
        params.put("version", UgameUtil.getVersionName(activity));
        // Uuid is the device's Android id.
        params.put("Uuid", UgameUtil.getAndroidId(activity));
        UhttpUtil.post(UgameUtil.getInstance().PHONE_LOGIN, params, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                hideProgress();
                LogUtil.d("login error :" + e);
                toast("network_error");
            }

            @Override
            public void onResponse(String response, int id) {
                hideProgress();
                handleLoginResponse(response);
            }
        });
    }

    private void handleLoginResponse(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            // A missing Code or Status throws JSONException and shows the contactcustomservice
            // toast.
            String code = obj.getString("Code");
            if ("1".equals(obj.getString("Status")) && "100".equals(code)) {
                loginWithPhone(phone);
            } else if ("170".equals(code)) {
                Toast.makeText(activity, "您输入的验证码不正确", Toast.LENGTH_SHORT).show();
            } else if ("171".equals(code)) {
                Toast.makeText(activity, "验证码失效", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, obj.optString("msg"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            toast("contactcustomservice");
        }
    }

    // 记住手机号，由手机登录完成登录
    private void loginWithPhone(String phone) {
        // commit writes synchronously, so MY_PHONE already holds the number when PhoneLoginDialog
        // and a later LoginDialog read it.
        activity.getSharedPreferences("MY_PHONE", Context.MODE_PRIVATE).edit().putString("phone", phone).commit();
        // Stopped before dismissing, so the timer does not keep updating the button of a closed
        // dialog.
        stopCountdown();
        dialog.dismiss();
        new PhoneLoginDialog(activity, loginListener, floatListener, backListener, floatService, floatView);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == MResource.getIdByName(activity, "id", "btn_get_code")) {
            // Only the trimmed length is checked: "13800138000" passes, while "1380013800" gets
            // the hint_phone_format toast.
            phone = phoneEdit.getText().toString().trim();
            if (phone.length() != 11) {
                toast("hint_phone_format");
                return;
            }
            requestCode();
        } else if (v.getId() == MResource.getIdByName(activity, "id", "btn_login")) {
            phone = phoneEdit.getText().toString().trim();
            String code = codeEdit.getText().toString().trim();
            if (phone.length() != 11) {
                toast("hint_phone_format");
                return;
            }
            // A blank code is refused before any request is sent.
            if (code.isEmpty()) {
                Toast.makeText(activity, "请输入手机验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            requestLogin(code);
        } else if (v.getId() == MResource.getIdByName(activity, "id", "btn_register")) {
            // The dialog is only hidden, so PhoneRegisterDialog's onBack can show it again with
            // its fields and any running countdown kept.
            dialog.dismiss();
            new PhoneRegisterDialog(activity, new PhoneRegisterDialog.RegisterListener() {
                @Override
                public void onRegistSuccess(String username, String password, String SDKUID, String ifAuth, String realname_open) {
                    // A successful registration logs in with the registered username as the phone,
                    // through the same loginWithPhone path; the other arguments are ignored.
                    loginWithPhone(username);
                }

                @Override
                public void onBack() {
                    dialog.show();
                }
            });
        } else if (v.getId() == MResource.getIdByName(activity, "id", "btn_back")) {
            // backListener must be non-null here; LoginDialog's handler turns this into
            // onLoginFailed.
            stopCountdown();
            dialog.dismiss();
            backListener.onBack();
        }
    }
}
