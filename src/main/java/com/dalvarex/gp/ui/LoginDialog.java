/*
 * Chooses the login path when constructed. If a phone number is saved under MY_PHONE and autoLogin
 * is not "0", a LoginTipsDialog asks first: confirming goes straight to PhoneLoginDialog, and
 * declining opens the SMS login. Otherwise the SMS login (LoginTypeDialog) opens directly. Both
 * paths receive the same listeners, float service and float view, and backing out becomes
 * onLoginFailed("取消登录").
 */
package com.dalvarex.gp.ui;

import android.app.Activity;
import android.content.Context;

import com.dalvarex.gp.floatview.FloatView;
import com.dalvarex.gp.listener.OnFloatLintener;
import com.dalvarex.gp.listener.OnLoginListener;
import com.dalvarex.gp.service.FloatViewService;
import com.dalvarex.gp.utils.LogUtil;

/**
 * 登录入口：记住的手机号且开启自动登录时先提示确认，否则打开短信登录
 */
public class LoginDialog {

    private Activity activity;
    private OnLoginListener loginListener;
    private OnFloatLintener floatListener;
    private FloatViewService floatService;
    private FloatView floatView;

    /**
     * Shared back handler: whichever login dialog the user leaves, the game receives a login
     * failure.
     */
    private final PhoneLoginDialog.BackListener backListener = new PhoneLoginDialog.BackListener() {
        @Override
        public void onBack() {
            loginListener.onLoginFailed("取消登录");
        }
    };

    public LoginDialog(Activity activity, OnLoginListener listener) {
        this(activity, listener, null, null, null);
    }

    /**
     * roleId is not used; this behaves exactly like the two-argument constructor.
     */
    public LoginDialog(Activity activity, String roleId, OnLoginListener listener) {
        this(activity, listener, null, null, null);
    }

    public LoginDialog(Activity activity, OnLoginListener listener, OnFloatLintener floatListener, FloatViewService floatService, FloatView floatView) {
        this.activity = activity;
        this.loginListener = listener;
        this.floatListener = floatListener;
        this.floatService = floatService;
        this.floatView = floatView;

        String phone = activity.getSharedPreferences("MY_PHONE", Context.MODE_PRIVATE).getString("phone", null);
        // The empty default means a missing setting counts as enabled; only the exact string "0"
        // turns auto login off.
        String autoLogin = activity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE).getString("autoLogin", "");
        LogUtil.k("LoginDialog phone=" + phone + " autoLogin=" + autoLogin);
        if (phone != null && !"0".equals(autoLogin)) {
            new LoginTipsDialog(activity, new LoginTipsDialog.ChoiceListener() {
                @Override
                public void onChoice(boolean confirmed) {
                    if (confirmed) {
                        new PhoneLoginDialog(LoginDialog.this.activity, loginListener, LoginDialog.this.floatListener, backListener,
                                LoginDialog.this.floatService, LoginDialog.this.floatView);
                    } else {
                        openSmsLogin();
                    }
                }
            });
        } else {
            openSmsLogin();
        }
    }

    private void openSmsLogin() {
        new LoginTypeDialog(activity, floatListener, loginListener, backListener, floatService, floatView);
    }
}
