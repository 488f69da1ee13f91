/*
 * Acts as the game-facing singleton that sets up the SDK and routes calls to its login dialogs,
 * payment screens, TapTap moments and floating window. sdkInitialize stores the activity and
 * builds the instance. Its constructor starts and binds FloatViewService, initialises TapTap login
 * and moments, seeds default switches in the "LoginCount" preferences, and starts analytics plus a
 * background thread that retries the upgrade check up to three times. The service connection fills
 * in the float service, float listener and FloatView later, so login and checkFailBill pass nulls
 * if called before it connects. The host forwards onResume, onPause and onDestroy, and onDestroy
 * clears the singleton and unbinds the service.
 */
package com.dalvarex.gp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.InitConfig;
import com.dalvarex.gp.floatview.FloatView;
import com.dalvarex.gp.listener.IFuntionCheck;
import com.dalvarex.gp.listener.OnChangeListener;
import com.dalvarex.gp.listener.OnFloatLintener;
import com.dalvarex.gp.listener.OnLoginListener;
import com.dalvarex.gp.listener.OnUpGradeListener;
import com.dalvarex.gp.listener.PayListener;
import com.dalvarex.gp.listener.RealNameListener;
import com.dalvarex.gp.service.FloatViewService;
import com.dalvarex.gp.ui.HealthTipsDialog;
import com.dalvarex.gp.ui.LoginDialog;
import com.dalvarex.gp.ui.RealNameDialog;
import com.dalvarex.gp.utils.ButtonUtil;
import com.dalvarex.gp.utils.LanucherMonitor;
import com.dalvarex.gp.utils.LogUtil;
import com.dalvarex.gp.utils.MResource;
import com.dalvarex.gp.utils.UgameUtil;
import com.tapsdk.moment.TapMoment;
import com.taptap.sdk.TapLoginHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * @Class: UgameSDK
 */
public class UgameSDK {

    /**
     * @NAME onFloatLintener
     * @TYPE OnFloatLintener
     * @DESC 悬浮窗监听
     */

    public OnFloatLintener onFloatLintener;
    /**
     * Assigned only in initSDK and read again in onResume for the float status, so onResume needs
     * an instance that was built from a non-null activity.
     */
    private SharedPreferences preferences;
    /**
     * Read from the ugame_client_id string resource in Tap_init and shared by TapTap login and
     * moments.
     */
    private String Client_ID;

    /**
     * @NAME onRealNameListener
     * @TYPE RealNameListener
     * @DESC 游客实名认证监听
     */

    public RealNameListener onRealNameListener;
    /**
     * Checked twice in getInstance and sdkInitialize; onDestroy sets it to null so the next
     * sdkInitialize builds a fresh instance.
     */
    private static UgameSDK instance;//SDK单例
    public Context context = null;
    /**
     * Static so it outlives instance replacement; sdkInitialize writes it before constructing
     * because Tap_init, initSDK, FloatView, morePay, the health dialogs and the AppLog lifecycle
     * calls all use it rather than context.
     */
    private static Activity mActivity; // 全局上下文
    private static OnChangeListener onChangeListener;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; each float show,
     * hide or destroy call checks it first.
     */
    private FloatViewService mFloatViewService; // 悬浮窗口注册服务
    private FloatView floatView; // 悬浮窗口

    /**
     * A null context returns at once and leaves context null, which sdkInitialize treats as an
     * unbuilt instance and replaces.
     */
    public UgameSDK(Context context) {

        if (context == null) {
            return;
        }

        this.context = context;

        // The service is both started and bound, so it keeps running after unbind until destroy
        // calls stopService; any failure here is ignored and the SDK runs without a float window.
        try {
            //绑定服务
            Intent it = new Intent(context, FloatViewService.class);
            context.startService(it);
            context.bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }

        // Tap_init runs before initSDK; its resource lookup sits outside both try blocks, so a
        // missing ugame_client_id string propagates out of the constructor.
        Tap_init();

        initSDK(context);
    }

    /*
     * 获取实例
     */
    public static UgameSDK getInstance() {

        // If sdkInitialize was never called, mActivity is null here, so this builds an instance
        // whose constructor returned at once: context stays null and no service, TapTap or initSDK
        // setup runs. A later sdkInitialize replaces it.
        if (instance == null) {

            synchronized (UgameSDK.class) {
                if (instance == null) {
                    sdkInitialize(mActivity);
                }
            }
        }
        return instance;
    }

    /*
     * 初始化
     */
    public static UgameSDK sdkInitialize(Activity activity) {

        // Stored before the check so that a call which reuses the existing instance still updates
        // the activity used by later calls.
        mActivity = activity;
        // A rebuild also happens when the existing instance has a null context, as getInstance
        // produces before any activity is known; the inner test repeats the check under the class
        // lock so two threads cannot both construct.
        if (instance == null || instance.context == null) {

            synchronized (UgameSDK.class) {

                if (instance == null || instance.context == null) {
                    instance = new UgameSDK(activity);

                    LogUtil.k("20180124,Version=1.0.4");
                }
            }
        }
        return instance;
    }

    private int type = 0;

    /**
     * @methodName:Dynamic
     * @describe: (动态)
     */
    public void Dynamic(int orientation) {

        // 1 selects landscape; any other value, including 0, opens portrait.
        if (orientation == 1) {
            TapMoment.open(TapMoment.ORIENTATION_LANDSCAPE);
        } else {
            TapMoment.open(TapMoment.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * @methodName:OneClickLogin
     * @describe: (一键登录)
     */
    public void OneClickLogin(Activity activity, OnLoginListener listener) {

        // Play-time tracking stops before the dialog opens, as in RoleLogin and login.
        UgameUtil.getInstance().stopPlayGameTime();
        LogUtil.e("OneClickLogin ");
        new LoginDialog(activity, listener);
    }

    /**
     * @methodName:RoleLogin
     * @describe: (角色登录)
     */
    public void RoleLogin(Activity activity, String roleId, OnLoginListener listener) {

        UgameUtil.getInstance().stopPlayGameTime();
        LogUtil.e("RoleLogin ");
        new LoginDialog(activity, roleId, listener);
    }

    public void Tap_init() {
        Client_ID = context.getResources().getString(MResource.getIdByName(context, "string", "ugame_client_id"));
        try {
            TapLoginHelper.init(context, Client_ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("taptap", "taptapInitOnly: Exception:" + e);
        }
        // Kept in its own try so a TapTap login failure does not skip moment setup; moments get
        // mActivity rather than context.
        try {
            TapMoment.init(mActivity, Client_ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("iiu_kong", "异常" + e.toString());
        }
    }

    public void one_pulish(String content, String[] tags, int orientation) {
        try {
            // Same mapping as Dynamic, 1 for landscape and anything else portrait; publish
            // failures are only printed.
            if (orientation == 1) {
                TapMoment.publish(TapMoment.ORIENTATION_LANDSCAPE, tags, content);
            } else {
                TapMoment.publish(TapMoment.ORIENTATION_PORTRAIT, tags, content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showFloatView(Activity activity, String str) {

        ButtonUtil.isFastDoubleClick();
    }

    /**
     * @describe: (定义服务连接对象)
     */
    public boolean isChoolse = false;
    /**
     * These callbacks arrive after bindService completes; until then the service, listener and
     * view fields stay null.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        /**
         * 该函数在Service连接成功后被调用，若为TRUE则成功
         * @param name      Service组件名称
         * @param service   onBind()方法返回的IBinder
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.k("init,成功连接服务");
            // 获取实例化后的服务对象
            FloatViewService.FloatViewServiceBinder mFloatViewServiceBinder = (FloatViewService.FloatViewServiceBinder) service;
            mFloatViewService = mFloatViewServiceBinder.getService();
            onFloatLintener = (OnFloatLintener) service;
            LogUtil.k("init,成功连接服务" + onFloatLintener);
            LogUtil.k("UgameSDK mFloatViewService==" + mFloatViewService);
            // Built with the static activity, so the float view belongs to whichever activity was
            // last passed to sdkInitialize.
            floatView = new FloatView(mActivity, mFloatViewService);
            LogUtil.k("UgameSDK floatView==" + floatView);
        }

        /**
         * 该函数在Service连接失败后被调用，可能该Service已经崩溃或被杀。注意，当取消绑定时该函数不会被调用
         * @param name 组件名
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {

            LogUtil.k("init,连接服务失败");
            // Only the service reference is cleared; onFloatLintener and floatView keep their old
            // objects.
            mFloatViewService = null;
        }
    };

    /**
     * @methodName: initSDK
     * @describe: (初始化)
     */
    public void initSDK(Context context) {

        Log.i("iiu_kong", "init == 2022-7-4 17:09:32");
        Log.i("iiu_kong", "initSDK context=" + context.toString());
        Log.i("iiu_kong", "initSDK context PackageName=" + context.getPackageName());
        // Reads the activity's preferences rather than the passed context's, which is why
        // sdkInitialize must set mActivity first.
        preferences = mActivity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);

        // Each switch below is written only when absent, so a value stored earlier survives
        // restarts; commit writes synchronously, so the read just after sees the new default. On a
        // first run ifDebug becomes "1" and debug logging turns on.
        if ("".equals(preferences.getString("ifDebug", ""))) {

            Log.i("iiu_kong", "初始化安卓日志设置");
            preferences.edit().putString("ifDebug", "1").commit();
        }

        //日志可开关
        if ("1".equals(preferences.getString("ifDebug", ""))) {

            //初始化日志设置
            LogUtil.isDebug = true;
            Log.i("iiu_kong", "调试状态：开启");
        } else {
            LogUtil.isDebug = false;
            Log.i("iiu_kong", "调试状态：关闭");
        }

        if ("".equals(preferences.getString("ifOneClickLogin", ""))) {

            Log.i("iiu_kong", "初始化一键登录默认设置");
            preferences.edit().putString("ifOneClickLogin", "0").commit();
        }

        if ("".equals(preferences.getString("ifPhoneLogin", ""))) {

            Log.i("iiu_kong", "初始化强制手机登录默认设置");
            preferences.edit().putString("ifPhoneLogin", "1").commit();
        }

        if ("".equals(preferences.getString("IfAuth", ""))) {

            Log.i("iiu_kong", "初始化防沉迷默认设置");
            preferences.edit().putString("IfAuth", "1").commit();
        }

        if ("".equals(preferences.getString("ifJifenPay", ""))) {

            Log.i("iiu_kong", "初始化积分默认设置");
            preferences.edit().putString("ifJifenPay", "0").commit();
        }

        if ("".equals(preferences.getString("showPrivacy", ""))) {

            Log.i("iiu_kong", "初始化是否显示隐私政策设置");
            preferences.edit().putString("showPrivacy", "0").commit();
        }
        if ("".equals(preferences.getString("if_taptap", ""))) {

            Log.i("iiu_kong", "初始化是否开启taptap登录功能");
            preferences.edit().putString("if_taptap", "0").commit();
        }
        if ("".equals(preferences.getString("if_newlogin", ""))) {

            Log.i("iiu_kong", "初始化注册方式");
            preferences.edit().putString("if_newlogin", "1").commit();
        }
        // The device details logged below come from UgameUtil after uInitialize has run.
        UgameUtil.uInitialize(context);
        Log.i("iiu_kong", "IMEI =" + UgameUtil.getIMEI(context));
        Log.i("iiu_kong", "Android Id =" + UgameUtil.getAndroidId(context));
        Log.i("iiu_kong", "UA =" + UgameUtil.getUA());
        Log.i("iiu_kong", "SystemVersion =" + UgameUtil.getSystemVersion());
        Log.i("iiu_kong", "SystemModel =" + UgameUtil.getSystemModel());
        Log.i("iiu_kong", "DeviceBrand =" + UgameUtil.getDeviceBrand());

        //广告相关
        initUData(context);
        LogUtil.w("___init iiuData 之后");
    }

    /**
     * The context must be an Activity because of the cast for LanucherMonitor; from the
     * constructor it is the activity passed to sdkInitialize.
     */
    public void initUData(Context context) {
        LogUtil.d("initUData");

        //活跃度监控
        LanucherMonitor.LanucherInitialize((Activity) context);

        //巨量引擎注册激活事件统计
        try {
            LogUtil.d("检测是否开启巨量引擎收集数据");
            String AppId = context.getResources().getString(MResource.getIdByName(context, "string", "ugame_tt_id"));
            // An empty app id skips AppLog setup and never sets RangersAppLogStatus, so onResume
            // and onPause make no AppLog calls.
            if (AppId.isEmpty()) {
                LogUtil.d("无需开启巨量引擎收集数据");
            } else {
                LogUtil.d("巨量引擎初始化开始");
                LogUtil.d("巨量引擎App Id : " + AppId);
                InitConfig config = new InitConfig(AppId, "hiGame");
                config.setUriConfig(0);
                config.setLogger(new ILogger() {//自定义Logger
                    public void log(String msg, Throwable throwable) {

                    }
                });
                config.setEnablePlay(true);
                config.setAbEnable(false);
                config.setAutoStart(true);

                // An exception from the resource lookup or AppLog setup falls to the catch below
                // and likewise leaves the flag unset.
                AppLog.init(context, config);
                LogUtil.d("巨量引擎初始化结束");

                final Map header = new HashMap();
                header.put("level", 8);
                header.put("gender", "female");
                AppLog.setHeaderInfo(header);
                // Set only after AppLog init returns; onResume and onPause test it before calling
                // AppLog.
                UgameUtil.getInstance().RangersAppLogStatus = true;
            }
        } catch (Exception e) {
            LogUtil.d("发生异常,无需开启巨量引擎收集数据");
        }

        //切换语言
        UgameUtil.getInstance().changeLang(context);
        UgameUtil.getInstance().getKeyhash(context);
        // Runs off the main thread so the polling wait below does not block the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //初始化3次
                for (int i = 1; i <= 3; i++) {
                    // Flags are reset before each attempt: status 0 means waiting, 1 is set by
                    // success and 2 by failure. For example, a failure then a success gives 2 on
                    // pass one (i is 1, not 3, so the loop continues) and 1 on pass two, which
                    // breaks out.
                    UgameUtil.getInstance().ifSdkInitialize = false;
                    UgameUtil.getInstance().sdkInitializeStatus = 0;
                    UgameUtil.getInstance().getUpGradeGame(context, new OnUpGradeListener() {

                        @Override
                        public void success() {

                            LogUtil.k("UgameSDK-initEd更新");
                            UgameUtil.getInstance().ifSdkInitialize = true;
                            UgameUtil.getInstance().sdkInitializeStatus = 1;
                        }

                        @Override
                        public void faile() {

                            LogUtil.k("UgameSDK-initEd失败");
                            UgameUtil.getInstance().ifSdkInitialize = false;
                            UgameUtil.getInstance().sdkInitializeStatus = 2;
                        }
                    });

                    // Polls every 200 ms until a callback changes the status; if neither callback
                    // fires, this thread keeps waiting.
                    while (true) {

                        if (UgameUtil.getInstance().sdkInitializeStatus == 0) {

                            //等待回调
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                            }
                        } else {
                            break;
                        }
                    }

                    // Success ends the retries at once. A failure on the third try needs a Looper
                    // to show a Toast off the main thread. Looper.loop runs until the toast has
                    // had its time, then the thread ends.
                    if (UgameUtil.getInstance().ifSdkInitialize) {
                        break;
                    } else if (i == 3) {

                        //3次都初始化失败
                        Looper.prepare();
                        Toast.makeText(context, "UgameSdk初始化失败", Toast.LENGTH_LONG).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Looper.myLooper().quitSafely();
                            }
                        }, 4000);
                        Looper.loop();
                    }
                }
            }
        }).start();
    }

    /**
     * @methodName:login
     * @describe: (登录)
     */
    public void login(Activity activity, OnLoginListener listener) {

        // Passes the float listener, service and view captured by the service connection, which
        // are null if it has not connected yet.
        UgameUtil.getInstance().stopPlayGameTime();
        LogUtil.e("login activity=" + activity.toString());
        LogUtil.k("login floatView ==" + floatView);
        LogUtil.k("login mFloatViewService ==" + mFloatViewService);
        new LoginDialog(activity, listener, onFloatLintener, mFloatViewService, floatView);
    }

    /**
     * @methodName:goMorepay
     * @describe: 表单方式支付
     */
    public void goMorepay(Activity activity, String OrderId, String roleId, String ic, String priceId, PayListener listener) {

        // A second tap inside ButtonUtil's interval drops the call without notifying the listener.
        if (ButtonUtil.isFastDoubleClick()) {
            return;//防重复提交
        }

        new PayDialog(activity, OrderId, roleId, ic, priceId, listener);
    }

    /**
     * @methodName:morePay
     * @describe: (打开MorePay页面)
     */
    public void morePay(String curlev, String sPcText) {

        if (ButtonUtil.isFastDoubleClick()) {
            return;//防重复提交
        }
        // Uses the stored activity rather than a parameter; curlev travels under the "serverId"
        // extra.
        Intent it = new Intent(mActivity, MorePay.class);
        it.putExtra("serverId", curlev);
        it.putExtra("sPcText", sPcText);
        mActivity.startActivity(it);
    }

    /**
     * @methodName:getRealResult
     * @describe: (游客实名认证结果获取)
     */
    public void getRealResult(Activity activity, RealNameListener listener) {
        // Reads the user id saved under Login_Info; with no stored login the dialog receives an
        // empty id.
        SharedPreferences pre = activity.getSharedPreferences("Login_Info", Context.MODE_PRIVATE);
        String userId = pre.getString("userId", "");
        LogUtil.e("平台的用户ID:" + userId);
        new RealNameDialog(activity, userId, listener, "login");
    }

    public void openHealthTisp() {
        new HealthTipsDialog(mActivity);
    }

    public void openHealthTisp(Boolean showTips) {
        new HealthTipsDialog(mActivity, showTips);
    }

    /**
     * @methodName:onActivityResult
     * @describe: (生命周期回调)
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onResume() {

        LogUtil.k("sdk onResume");
        if (UgameUtil.getInstance().RangersAppLogStatus) {
            AppLog.onResume(mActivity);
        }

        // The float window is restored only when floatStatus is "0" and checkFailBill has set
        // isChoolse.
        String floatStatus = preferences.getString("floatStatus", "");
        preferences.getString("floatgiftStatus", "");

        if ("0".equals(floatStatus) && isChoolse) {

            //初始恢复是显示悬浮窗
            showFloatingView();
        }
    }

    /**
     * The static field is updated, but the callback forwards to the parameter it captured; with a
     * null listener the callback only logs.
     */
    public void setChangeListener(OnChangeListener changeListener) {
        onChangeListener = changeListener;
        try {
            // 获取最新推送信息
            TapMoment.fetchNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
        TapMoment.setCallback(new TapMoment.TapMomentCallback() {
            @Override
            public void onCallback(int state, String msg) {
                Log.d("iiu_kong", "Dynamic_onCallback: " + state);
                Log.d("iiu_kong", "Dynamic_onCallback_msg: " + msg);
                if (changeListener != null) {
                    changeListener.OnListener(state, msg);
                }
            }
        });
    }

    public void onPause() {
        if (UgameUtil.getInstance().RangersAppLogStatus) {
            AppLog.onPause(mActivity);
        }
    }

    public void onStop() {
        LogUtil.k("sdk onStop() onFloatLintener==" + onFloatLintener);
    }

    public void destroy() {
        try {
            // stopService runs only if the service connected, while unbindService is always
            // attempted; an exception from either, such as unbinding a service that was never
            // bound, is swallowed and skips the hideFloatingView inside this try.
            if (mFloatViewService != null) {
                mActivity.stopService(new Intent(mActivity, FloatViewService.class));
            }
            context.unbindService(mServiceConnection);
            //离开游戏时隐藏悬浮窗
            hideFloatingView();
        } catch (Exception e) {
        }
    }

    public void onDestroy() {
        LogUtil.k("onDestroy");
        // Clearing the singleton means the next getInstance or sdkInitialize builds a new
        // instance, while this object still runs its own cleanup below.
        if (null != instance) {
            instance = null;
        }
        UgameUtil.getInstance().clean();
        //离开游戏时隐藏悬浮窗
        hideFloatingView();
        // hideFloatingView has already run above, since destroy's own call comes after unbind
        // inside a try that may bail out early.
        destroy();
    }

    /**
     * @methodName: destroyFloatingView
     * @describe: (销毁)
     */
    public void destroyFloatingView() {

        LogUtil.k("mFloatViewService hide====" + mFloatViewService);
        //销毁悬浮窗
        if (mFloatViewService != null) {
            mFloatViewService.destroyFloat();
        }
    }

    //自动登录状态设置
    public void setAutoLoginStauts(Context context, boolean aBoolean) {
        UgameUtil.getInstance().setAutoLoginStauts(context, aBoolean);
    }

    public void checkFailBill(Activity activity, String productCode, String amount, String roleId, String callbackInfo, IFuntionCheck iFuntionCheck) {
        UgameUtil.getInstance().checkFuction(productCode, amount, roleId, callbackInfo, iFuntionCheck, mFloatViewService, floatView);
        // Lets onResume show the float window again when the stored floatStatus is "0".
        isChoolse = true;
    }

    /**
     * @methodName: hideFloatingView
     * @describe: (隐藏)
     */
    public void hideFloatingView() {

        LogUtil.k("mFloatViewService hide====" + mFloatViewService);
        //隐藏悬浮窗
        if (mFloatViewService != null) {
            mFloatViewService.hideFloat();
        }
    }

    /**
     * @methodName: showFloatingView
     * @describe: (显示)
     */
    public void showFloatingView() {

        LogUtil.k("mFloatViewService====" + mFloatViewService);
        //显示悬浮窗
        if (mFloatViewService != null) {
            mFloatViewService.showFloat();
        }
    }

}
