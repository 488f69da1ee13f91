/*
 * Robolectric tests of the phone login flows against a local PlatformServer on port 18080, driving
 * dialogs through SdkTestBase helpers. They cover SMS-code login and what it stores in
 * preferences, the returning-player tips dialog with its countdown and cancel button,
 * registration, the auto-login switch, wrong codes, invalid numbers and a stopped server. A test
 * that stops the server starts a new one on the same port before it ends, so later tests can still
 * reach it.
 */
package com.dalvarex.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

public class LoginTest extends SdkTestBase {

    /**
     * Fits the pattern UgameUtil.isMoble accepts: 1, then 3 to 9, then nine more digits.
     */
    private static final String PHONE = "13800138000";

    /**
     * Reads a string from one of the activity's preferences files; null when the key is absent.
     */
    private String pref(String file, String key) {
        return activity.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void newPlayerLogsInBySmsCode() {
        initSdk().login(activity, loginListener);
        Dialog sms = latestDialog();
        String code = sendCode(sms, PHONE);
        // The button is disabled while the resend countdown runs, and its label starts at 60
        // seconds.
        waitFor(() -> !sms.findViewById(R.id.btn_get_code).isEnabled());
        assertEquals("60秒", ((Button) sms.findViewById(R.id.btn_get_code)).getText().toString());
        type(sms, R.id.edt_import_code, code);
        click(sms, R.id.btn_login);
        // Login finishes asynchronously, so the test waits until the listener records a uid.
        waitFor(() -> loggedIn != null);

        String uid = loggedIn;
        // The same uid must be stored under Login_Info/userId and under LoginCount/sdkUid, the key
        // UgameUtil.checkFuction and checkAuthentication read.
        assertEquals(uid, pref("Login_Info", "userId"));
        assertEquals(uid, pref("LoginCount", "sdkUid"));
        assertEquals(PHONE, pref("MY_PHONE", "phone"));
        assertEquals("5", pref("LoginCount", "key"));
        // The login event reaches the server asynchronously, and exactly one is expected.
        waitFor(() -> server.eventCount("login") == 1);
        assertTrue(floatShown());
    }

    @Test
    public void returningPlayerConfirmsByCountdown() throws Exception {
        initSdk().login(activity, loginListener);
        String uid = smsLogin(PHONE);

        // Cleared so that the wait below detects the second login, not the first.
        loggedIn = null;
        sdk.login(activity, loginListener);
        Dialog tips = latestDialog();
        // The tips dialog names the login method and the remembered account.
        assertEquals("登录方式：手机登录", ((TextView) tips.findViewById(R.id.tv_text)).getText().toString());
        assertEquals("登录账号：" + PHONE, ((TextView) tips.findViewById(R.id.tv_text1)).getText().toString());
        // nobody taps: the 6-second countdown confirms
        waitFor(() -> loggedIn != null);
        assertEquals(uid, loggedIn);
        // The countdown also closes the tips dialog as it confirms.
        assertFalse(tips.isShowing());
    }

    @Test
    public void returningPlayerCancelOpensSmsLogin() {
        initSdk().login(activity, loginListener);
        smsLogin(PHONE);
        sdk.login(activity, loginListener);
        // btn_false cancels the tips. The next dialog must be the SMS login one, which is
        // recognized by its btn_login.
        click(latestDialog(), R.id.btn_false);
        assertNotNull(latestDialog().findViewById(R.id.btn_login));
    }

    @Test
    public void oneClickAndRoleLoginWithoutFloatService() {
        // OneClickLogin goes through the SMS dialog here. RoleLogin then shows a confirm dialog,
        // and its btn_true finishes with the same uid.
        initSdk().OneClickLogin(activity, loginListener);
        String uid = smsLogin(PHONE);
        loggedIn = null;
        sdk.RoleLogin(activity, "role-1", loginListener);
        click(latestDialog(), R.id.btn_true);
        waitFor(() -> loggedIn != null);
        assertEquals(uid, loggedIn);
    }

    @Test
    public void registerByPhoneThenLogsIn() {
        initSdk().login(activity, loginListener);
        Dialog sms = latestDialog();
        // Backing out of registration returns to the SMS dialog, which is still showing.
        click(sms, R.id.btn_register);
        click(latestDialog(), R.id.btn_back);
        assertTrue(sms.isShowing());

        click(sms, R.id.btn_register);
        Dialog register = latestDialog();
        // Opening registration hides the SMS dialog.
        assertFalse(sms.isShowing());
        String code = sendCode(register, PHONE);
        type(register, R.id.edt_reg_psw, "secret12");
        type(register, R.id.edt_import_code, code);
        click(register, R.id.btn_regist);
        waitFor(() -> loggedIn != null);
        assertEquals(loggedIn, pref("Login_Info", "userId"));
        // The stored registpassword must differ from the plain text that was typed.
        assertNotEquals("secret12", pref("LoginCount", "registpassword"));
        waitFor(() -> server.eventCount("register") == 1);
    }

    @Test
    public void autoLoginOffSkipsTips() {
        initSdk().login(activity, loginListener);
        smsLogin(PHONE);
        // With auto-login off, a returning player skips the tips and goes straight to SMS login,
        // so that dialog has no btn_true.
        sdk.setAutoLoginStauts(activity, false);
        sdk.login(activity, loginListener);
        assertNotNull(latestDialog().findViewById(R.id.btn_login));
        assertNull(latestDialog().findViewById(R.id.btn_true));
    }

    @Test
    public void wrongCodeOnLoginAndRegister() {
        initSdk().login(activity, loginListener);
        Dialog sms = latestDialog();
        sendCode(sms, PHONE);
        // A code other than the one issued, which login must reject with a toast.
        type(sms, R.id.edt_import_code, "12345");
        click(sms, R.id.btn_login);
        waitFor(() -> "您输入的验证码不正确".equals(ShadowToast.getTextOfLatestToast()));

        click(sms, R.id.btn_register);
        Dialog register = latestDialog();
        type(register, R.id.edt_phone_num, PHONE);
        type(register, R.id.edt_import_code, "12345");
        // Reset so that the toast from the login attempt cannot satisfy the wait below.
        ShadowToast.reset();
        click(register, R.id.btn_regist);
        waitFor(() -> "您输入的验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(loggedIn);
    }

    @Test
    public void rememberedPhoneUnknownOrServerDown() throws Exception {
        // A remembered phone with no account on the server: confirming the tips shows the
        // phone-code login hint.
        activity.getSharedPreferences("MY_PHONE", Context.MODE_PRIVATE).edit().putString("phone", PHONE).commit();
        initSdk().login(activity, loginListener);
        click(latestDialog(), R.id.btn_true);
        waitFor(() -> activity.getString(R.string.hint_phone_code_login).equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, confirming shows the network error toast and offers the SMS
        // dialog instead.
        server.stop();
        sdk.login(activity, loginListener);
        click(latestDialog(), R.id.btn_true);
        waitFor(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(latestDialog().findViewById(R.id.btn_login));
        // A new server on the same port keeps the later tests working.
        server = new PlatformServer(18080);
        server.start();
    }

    @Test
    public void registerChecksPhoneBeforeSending() {
        initSdk().login(activity, loginListener);
        click(latestDialog(), R.id.btn_register);
        Dialog register = latestDialog();
        // An empty phone is rejected before any code is sent. "12345678901" then fails the format
        // check because its second digit is 2.
        click(register, R.id.btn_regist);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(register, R.id.edt_phone_num, "12345678901");
        click(register, R.id.btn_regist);
        assertEquals("手机号码格式不对", ShadowToast.getTextOfLatestToast());
    }
}
