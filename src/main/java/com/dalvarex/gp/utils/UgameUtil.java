/*
 * A process-wide singleton that holds SDK configuration and helpers. uInitialize must run first:
 * it stores the context and builds each endpoint URL by appending a fixed path to the ugame_url
 * string resource. getUpGradeGame, checkFuction and checkAuthentication then read those fields and
 * the stored context. Server calls go through UhttpUtil.post and answer on the main thread, and
 * several methods share the "LoginCount" preferences file, where sdkUid is kept.
 * checkAuthentication starts a one-hour play timer for unverified or under-18 players, and
 * stopPlayGameTime and clean cancel it.
 */
package com.dalvarex.gp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.dalvarex.gp.floatview.FloatView;
import com.dalvarex.gp.listener.IFuntionCheck;
import com.dalvarex.gp.listener.OnUpGradeListener;
import com.dalvarex.gp.listener.RealNameListener;
import com.dalvarex.gp.service.FloatViewService;
import com.dalvarex.gp.ui.HealthTipsDialog;
import com.dalvarex.gp.ui.RealNameDialog;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK公共工具：配置、接口地址、设备信息、防沉迷计时
 */
public class UgameUtil {

    /**
     * Created lazily by getInstance; the same object then serves every caller in the process.
     */
    private static UgameUtil instance;
    /**
     * Null until uInitialize runs. setIsGuestLogin, checkFuction and checkAuthentication read it,
     * and checkAuthentication casts it to Activity.
     */
    private Context context;

    /**
     * GAME_ID and CLIENT_SECRET come from string resources and are sent by getUpGradeGame as
     * Ugameid and Ugamekey.
     */
    public String GAME_ID;
    public String CLIENT_SECRET;
    /**
     * These endpoint URLs are the base string plus a fixed path with no separator added, so the
     * base must end in "/": a base ending in "/v1/" gives INIT ending in "/v1/init".
     */
    public String INIT;
    public String PHONE_LOGIN;
    public String PHONE_CODE;
    public String REGURL_PHONE;
    public String REALNAME;
    public String GETRELNAMEINFO;
    public String BINDURL;
    public String PAY;
    public String MOREPAY;
    public String FUNCTION;
    public String TRACK;

    public boolean RangersAppLogStatus = false;
    /**
     * These fields are volatile so that a write on one thread is seen by readers on other threads,
     * such as code on the main thread waiting for initialization.
     */
    public volatile boolean ifSdkInitialize = false;
    public volatile int sdkInitializeStatus = 0;

    // 未实名或未成年玩家每次可玩时长
    public static final long PLAY_TIME_LIMIT = 60 * 60 * 1000L;
    /**
     * The handler and task for the pending play-time alarm. playTimeTask is non-null exactly while
     * an alarm is scheduled, and stopPlayGameTime relies on that.
     */
    private Handler playTimeHandler;
    private Runnable playTimeTask;

    /**
     * Double-checked creation: the first check skips the lock once the instance exists. The second
     * check, inside the lock, stops two threads that both passed the first check from each
     * creating an instance.
     */
    public static UgameUtil getInstance() {
        if (instance == null) {
            synchronized (UgameUtil.class) {
                if (instance == null) {
                    instance = new UgameUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Must be called before any URL field or the context is used. A later call overwrites every
     * field, including the stored context.
     */
    public static void uInitialize(Context context) {
        UgameUtil util = getInstance();
        util.context = context;
        util.GAME_ID = getString(context, "ugame_game_id");
        util.CLIENT_SECRET = getString(context, "ugame_client_secret");
        String url = getString(context, "ugame_url");
        util.INIT = url + "init";
        util.PHONE_CODE = url + "phone/code";
        util.REGURL_PHONE = url + "phone/register";
        util.PHONE_LOGIN = url + "phone/login";
        util.REALNAME = url + "realname/submit";
        util.GETRELNAMEINFO = url + "realname/info";
        util.BINDURL = url + "bind";
        util.PAY = url + "pay";
        util.MOREPAY = url + "morepay";
        util.FUNCTION = url + "function";
        util.TRACK = url + "track";
    }

    /**
     * Throws Resources.NotFoundException when the name is absent, because getIdentifier then
     * yields 0.
     */
    private static String getString(Context context, String name) {
        return context.getResources().getString(MResource.getIdByName(context, "string", name));
    }

    /**
     * Always returns a string, never null, so callers can send the value without checks.
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            // 无READ_PHONE_STATE权限或Android 10以上不再提供
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        return RealNameDialog.getAndroidId(context);
    }

    /**
     * Reads the platform's default HTTP user-agent system property; System.getProperty gives null
     * when it is unset.
     */
    public static String getUA() {
        return System.getProperty("http.agent");
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Returns an empty string when the package lookup fails. getUpGradeGame sends this value as
     * version.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 横屏时为true
     */
    public boolean isVer(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Accepts exactly 11 digits where the first is 1 and the second is 3 to 9. "13800138000"
     * passes, while "12345678901" fails on its second digit.
     */
    public boolean isMoble(String phone) {
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    /**
     * Whitespace counts as empty, so "  " gives true.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 初始化检查：校验游戏id与秘钥
     */
    public void getUpGradeGame(Context context, final OnUpGradeListener listener) {
        // Sends the id, the secret and the app version to INIT. Each outcome calls exactly one
        // listener method: success only for Status "1" with Code "100", and faile for a network
        // error, unparsable JSON, a missing key or other values.
        Map<String, String> params = new HashMap<String, String>();
        params.put("Ugameid", GAME_ID);
        params.put("Ugamekey", CLIENT_SECRET);
        params.put("version", getVersionName(context));
        UhttpUtil.post(INIT, params, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.e("init error :" + e);
                listener.faile();
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // Putting the literals first avoids null checks. getString throws
                    // JSONException for a missing key, and that case falls through to faile below.
                    if ("1".equals(obj.getString("Status")) && "100".equals(obj.getString("Code"))) {
                        listener.success();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after a mismatch or a parse error, because the success path returns
                // early.
                listener.faile();
            }
        });
    }

    /**
     * 跟随系统语言
     */
    public void changeLang(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // The configuration is changed in place and pushed back with updateConfiguration, so
        // resources loaded afterwards resolve for the device's default locale.
        config.setLocale(Locale.getDefault());
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * 打印签名的KeyHash
     */
    public void getKeyhash(Context context) {
        try {
            // Each signing certificate is hashed with SHA-1 (the "SHA" algorithm) and logged as
            // Base64. The output appears only while LogUtil.isDebug is true.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return;
            }
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                LogUtil.k("KeyHash:" + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            LogUtil.e("KeyHash error :" + e);
        }
    }

    /**
     * Cancels any pending play-time alarm.
     */
    public void clean() {
        stopPlayGameTime();
    }

    /**
     * Stores the flag as the string "1" or "0" in LoginCount. commit writes synchronously, so a
     * read right after sees the new value.
     */
    public void setAutoLoginStauts(Context context, boolean aBoolean) {
        context.getSharedPreferences("LoginCount", Context.MODE_PRIVATE).edit()
                .putString("autoLogin", aBoolean ? "1" : "0").commit();
    }

    /**
     * Uses the context stored by uInitialize rather than one passed in, so that call must come
     * first.
     */
    public void setIsGuestLogin(String isGuestLogin) {
        context.getSharedPreferences("LoginCount", Context.MODE_PRIVATE).edit()
                .putString("isGuestLogin", isGuestLogin).commit();
    }

    /**
     * 检查未完成订单与功能开关
     */
    public void checkFuction(String productCode, String amount, String roleId, String callbackInfo, final IFuntionCheck iFuntionCheck,
                             final FloatViewService floatService, final FloatView floatView) {
        // Sends the purchase details plus the stored sdkUid, which is "" before login, to
        // FUNCTION. A network error only logs, so in that case iFuntionCheck is never called.
        final SharedPreferences preferences = context.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("productCode", productCode);
        params.put("amount", amount);
        params.put("roleId", roleId);
        params.put("callbackInfo", callbackInfo);
        params.put("userId", preferences.getString("sdkUid", ""));
        UhttpUtil.post(FUNCTION, params, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.e("function error :" + e);
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String floatStatus = obj.optString("floatStatus");
                    // floatStatus is saved even when absent, as "". Only "0" shows the floating
                    // view, and only when a service was passed.
                    preferences.edit().putString("floatStatus", floatStatus).commit();
                    if ("0".equals(floatStatus) && floatService != null) {
                        floatService.showFloat(floatView);
                    }
                    // optString gives "" for an absent OrderId or priceId, so an answer with no
                    // pending order reaches the checker as ("0", "", "").
                    iFuntionCheck.checkFunctionOpen(obj.optString("type", "0"), obj.optString("OrderId"), obj.optString("priceId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 登录后实名认证，未实名或未成年开始计时
     */
    public void checkAuthentication() {
        // Precondition: the context stored by uInitialize must be an Activity, or this cast throws
        // ClassCastException.
        final Activity activity = (Activity) context;
        String sdkUid = activity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE).getString("sdkUid", "");
        // Only gameSuccess reacts. realNameStatus false or an age under 18 starts the timer, so
        // (true, 17) starts it and (true, 18) does not. The other callbacks do nothing.
        new RealNameDialog(activity, sdkUid, new RealNameListener() {
            @Override
            public void gameSuccess(Boolean realNameStatus, int age) {
                if (!realNameStatus || age < 18) {
                    startPlayGameTime(activity);
                }
            }

            @Override
            public void userSuccess() {
            }

            @Override
            public void fail() {
            }

            @Override
            public void LoginSuccess() {
            }
        }, "login");
    }

    /**
     * Stopping first keeps at most one alarm pending, so a repeated check restarts the full hour
     * instead of stacking dialogs. The main looper makes the dialog get built on the UI thread
     * whichever thread calls this.
     */
    private void startPlayGameTime(final Activity activity) {
        stopPlayGameTime();
        playTimeHandler = new Handler(Looper.getMainLooper());
        playTimeTask = new Runnable() {
            @Override
            public void run() {
                // Cleared before the dialog is shown, so a later stopPlayGameTime does not try to
                // remove a task that has already run.
                playTimeTask = null;
                new HealthTipsDialog(activity, true);
            }
        };
        playTimeHandler.postDelayed(playTimeTask, PLAY_TIME_LIMIT);
    }

    /**
     * Does nothing when no alarm is pending. playTimeHandler is touched only when playTimeTask is
     * set, and startPlayGameTime sets both together.
     */
    public void stopPlayGameTime() {
        if (playTimeTask != null) {
            playTimeHandler.removeCallbacks(playTimeTask);
            playTimeTask = null;
        }
    }
}
