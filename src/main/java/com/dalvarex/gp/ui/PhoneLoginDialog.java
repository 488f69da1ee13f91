/*
 * Logs a user in with a saved phone number. If MY_PHONE holds a number longer than ten characters,
 * the constructor builds the phone dialog, fills in that number and posts it to PHONE_LOGIN at
 * once; otherwise it opens LoginTypeDialog. handleLoginResponse parses the JSON reply, stores the
 * user id in several preference files, and turns the result into a Message for the Handler. The
 * Handler shows a toast for each outcome and, on success, opens RealNameDialog, whose fail and
 * LoginSuccess callbacks report onLoginSuccessful.
 */
package com.dalvarex.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvarex.gp.floatview.FloatView;
import com.dalvarex.gp.listener.OnFloatLintener;
import com.dalvarex.gp.listener.OnLoginListener;
import com.dalvarex.gp.listener.RealNameListener;
import com.dalvarex.gp.sdk.SdkInitializer;
import com.dalvarex.gp.service.FloatViewService;
import com.dalvarex.gp.utils.LanucherMonitor;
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

public class PhoneLoginDialog implements View.OnClickListener {

    /**
     * Static, so handleLoginResponse and the Handler dismiss whichever dialog the most recent
     * initDialog call created.
     */
    private static Dialog dialog;
    /**
     * Also static: the RealNameDialog callbacks report to the listener that the most recent
     * constructor stored.
     */
    private static OnLoginListener loginListener;
    private TextView phoneText;
    private BackListener backListener;
    private Activity activity;

    private String gameId;
    private String clientSecret;
    private String phone;
    private String userId;
    /**
     * A new Message is built for each server reply in handleLoginResponse and then handed to the
     * Handler.
     */
    private Message message;
    private ProgressWheel progressWheel;
    private OnFloatLintener floatListener;
    private FloatViewService floatService;
    private FloatView floatConfig;

    /**
     * Created with the no-argument Handler constructor, so it delivers messages on the Looper of
     * the thread that constructs this object. msg.what is the case chosen in handleLoginResponse,
     * or 203 for an empty reply; 203 falls to the default contact-support toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Toast toast;
            switch (msg.what) {
                case 1:
                    // On success it records the login for tracking, closes the dialog, saves the
                    // user id under Login_Info, and opens the real-name check. The login listener
                    // is told of the login only from that check's fail or LoginSuccess callback.
                    LanucherMonitor.getInstance().loginTrack(activity.getApplicationContext(), userId, "Ugame");
                    dialog.dismiss();

                    onUserLogin(userId);


                    SharedPreferences.Editor editor = activity.getSharedPreferences("Login_Info", Activity.MODE_PRIVATE).edit();
                    editor.putString("userId", userId).commit();
                    new RealNameDialog(activity,userId, new RealNameListener() {
                        @Override
                        public void gameSuccess(Boolean realNameStatus, int age) {

                        }

                        @Override
                        public void userSuccess() {

                        }

                        @Override
                        public void fail() {
                            loginListener.onLoginSuccessful(userId);
                        }

                        @Override
                        public void LoginSuccess() {
                            loginListener.onLoginSuccessful(userId);
                        }
                    });

                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "login_success"), Toast.LENGTH_SHORT);
                    break;
                case 101:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "exsituname"), Toast.LENGTH_SHORT);
                    break;
                case 102:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "incorrectpw"), Toast.LENGTH_SHORT);
                    break;
                case 103: //111  148
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "hint_phone_code_login"), Toast.LENGTH_SHORT);
                    break;
                case 104: //151
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "vistornotexsit"), Toast.LENGTH_SHORT);
                    break;
                case 105: //153
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "vistorhadbind"), Toast.LENGTH_SHORT);
                    break;
                case 106: //155
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "emailhadbind"), Toast.LENGTH_SHORT);
                    break;
                case 107: //156  163
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "acchadbindemail"), Toast.LENGTH_SHORT);
                    break;
                case 108: //157
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "emailnotbind"), Toast.LENGTH_SHORT);
                    break;
                case 109: //158
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "sendemailfail"), Toast.LENGTH_SHORT);
                    break;
                // Server code 161 maps to this case, which returns before toast.show, so this
                // outcome shows nothing.
                case 111: //161
                    return;
                case 400:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "send_to_email"), Toast.LENGTH_SHORT);
                    break;
                // Failure codes that handleLoginResponse does not map arrive here with the
                // server's msg text in the Bundle and are shown for the longer duration. A reply
                // without msg gives an empty toast.
                case 999:
                    Bundle b = msg.getData();
                    toast = Toast.makeText(activity, b.getString("msgText"), Toast.LENGTH_LONG);
                    break;
                default:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "contactcustomservice"), Toast.LENGTH_SHORT);
            }

            toast.show();
        }
    };

    /**
     * This form never sets floatService or floatConfig, so they stay null: the success path shows
     * no float view, and the fallback passes nulls to LoginTypeDialog. A null login listener stops
     * construction after the fields are set, before the SDK is initialised.
     */
    public PhoneLoginDialog(Activity mainActivity, OnLoginListener mLoginListener, OnFloatLintener mFloatLintener, BackListener backListener) {

        this.backListener = backListener;
        loginListener = mLoginListener;
        activity = mainActivity;
        floatListener = mFloatLintener;
        if (mLoginListener == null) {
            LogUtil.d("mOnLoginListener 监听失败");
            return;
        }

        SdkInitializer.init(activity);//初始化SDK


        SharedPreferences phonePreferences = activity.getSharedPreferences("MY_PHONE", Context.MODE_PRIVATE);
        String myPhone = phonePreferences.getString("phone", null);
        LogUtil.k("myhone:" + myPhone);

        // The saved number must be longer than ten characters: an 11-character number logs in
        // automatically, while a missing or shorter one goes to LoginTypeDialog. initDialog must
        // run first because it sets phoneText and progressWheel, and loadGameConfig must run
        // before requestLogin so that the game id and key go into the request.
        if (myPhone != null && myPhone.length() > 10) {
            LogUtil.d("手机二次登陆");
            initDialog();
            loadGameConfig();
            phoneText.setText(myPhone);

            requestLogin();
        } else {
            LogUtil.d("未登录过");

            openSmsLogin(mainActivity, loginListener, floatService, floatConfig);
        }
    }

    /**
     * Same flow as the other constructor, but it keeps the float service and its config, which the
     * success path uses to show the float view.
     */
    public PhoneLoginDialog(Activity mainActivity, OnLoginListener mLoginListener, OnFloatLintener mFloatLintener, BackListener backListener, FloatViewService floatService, FloatView floatConfig) {

        this.backListener = backListener;
        loginListener = mLoginListener;
        activity = mainActivity;
        floatListener = mFloatLintener;
        this.floatService = floatService;
        this.floatConfig = floatConfig;

        if (mLoginListener == null) {
            LogUtil.d("mOnLoginListener 监听失败");
            return;
        }

        SdkInitializer.init(activity);//初始化SDK


        SharedPreferences phonePreferences = activity.getSharedPreferences("MY_PHONE", Context.MODE_PRIVATE);
        String myPhone = phonePreferences.getString("phone", null);


        if (myPhone != null && myPhone.length() > 10) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Records phone login as the last method used. LoginTipsDialog reads this key and, for
            // 5, takes the number it shows from MY_PHONE.
            editor.putString("key", "5").commit();


            LogUtil.k("myhone:" + myPhone);
            LogUtil.d("手机二次登陆111");
            initDialog();
            loadGameConfig();
            phoneText.setText(myPhone);

            requestLogin();

            // On this path the guest flag is cleared whatever the outcome of the login request.
            UgameUtil.getInstance().setIsGuestLogin("0");

        } else {
            LogUtil.d("未登录过111");

            openSmsLogin(mainActivity, loginListener, floatService, floatConfig);
        }
    }


    /**
     * An empty or null reply hides the progress wheel and sends 203, which the Handler shows as
     * the default toast. Status and Code are required: if either is missing, getString throws, the
     * catch only prints the error, and no message is sent, so no toast appears. The finally block
     * hides the progress wheel in every case.
     */
    private void handleLoginResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            hideProgress();
            handler.sendEmptyMessage(203);
            return;
        } else {
            message = new Message();
            try {
                JSONObject obj = new JSONObject(response);

                String status = obj.getString("Status");
                String code = obj.getString("Code");
                String ifAuth;
                // A reply without IfAuth is treated as not needing real-name authentication.
                if (obj.has("IfAuth")) {//是否需要去实名认证
                    ifAuth = obj.getString("IfAuth");
                } else {
                    ifAuth = "0";
                }
                String msg = "";
                if (obj.has("msg")) {
                    msg = obj.getString("msg");
                }
                // Success needs both Status 1 and Code 100. Any Status other than 0, or Status 1
                // with a different code, sends no message at all.
                if ("1".equals(status) && "100".equals(code)) {
                    // optString returns an empty string instead of throwing when Sdkuid is absent,
                    // and that empty id is then stored and reported like any other.
                    userId = obj.optString("Sdkuid");
                    message.what = 1;
                    handler.sendMessage(message);

                    dialog.dismiss();

                    if (floatService != null) {
                        floatService.showFloat(floatConfig);
                    }


                    SharedPreferences sharedPreferences = activity.getSharedPreferences("Login_Info", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("userId", userId).commit();

                    // The same id is stored under both paysdkUid and sdkUid in LoginCount,
                    // together with the IfAuth flag.
                    SharedPreferences sharedPreferences2 = activity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor2 = sharedPreferences2.edit();
                    editor2.putString("paysdkUid", userId).commit();
                    editor2.putString("sdkUid", userId).commit();
                    editor2.putString("IfAuth", ifAuth).commit();

                    // Real-name status and age are kept in a separate file per user, named
                    // isRealName followed by the id. isRealName is read with getString, so a reply
                    // without it throws here. The catch then skips the rest: this file stays
                    // unwritten and checkAuthentication is not called, even though the success
                    // message was already sent. optInt stores 0 when age is absent.
                    SharedPreferences auth = activity.getSharedPreferences("isRealName" + userId, Context.MODE_PRIVATE);
                    SharedPreferences.Editor auth_editor = auth.edit();
                    auth_editor.putString("isRealName", obj.getString("isRealName"));
                    auth_editor.putString("age", obj.optInt("age") + "");
                    auth_editor.commit();


                    if (ifAuth.equals("1")){ //去实名认证
                        UgameUtil.getInstance().checkAuthentication();
                    }
                } else if ("0".equals(status)) {
                    // Failure codes fold into Handler cases, and several share one: 111 and 148
                    // give 103, 156 and 163 give 107, and 161 gives the silent case 111.
                    if ("104".equals(code)) {
                        message.what = 101;
                    } else if ("110".equals(code)) {
                        message.what = 102;
                    } else if ("111".equals(code)||"148".equals(code)) {
                        message.what = 103;
                    } else if ("151".equals(code)) {
                        message.what = 104;
                    } else if ("153".equals(code)) {
                        message.what = 105;
                    } else if ("155".equals(code)) {
                        message.what = 106;
                    } else if ("156".equals(code) || "163".equals(code)) {
                        message.what = 107;
                    } else if ("157".equals(code)) {
                        message.what = 108;
                    } else if ("158".equals(code)) {
                        message.what = 109;
                    } else if ("161".equals(code)) {
                        message.what = 111;
                    } else {
                        Bundle b = new Bundle();
                        b.putString("msgText", msg);
                        message.setData(b);
                        message.what = 999;
                    }
                    handler.sendMessage(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                hideProgress();
            }
        }
    }

    /**
     * Both progress helpers check for null because progressWheel is only set by initDialog, which
     * the LoginTypeDialog path never calls.
     */
    private void hideProgress() {
        if (progressWheel != null) {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (progressWheel != null) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.spin();
        }
    }


    public void openSmsLogin(Activity mainActivity, OnLoginListener mLoginListener, FloatViewService floatService, FloatView floatConfig) {
        // Passes this object's float listener and back listener along with the given login
        // listener and float values.
        new LoginTypeDialog(mainActivity, floatListener, mLoginListener, backListener, floatService, floatConfig);
    }

    public void onUserLogin(String sdkUid) {

    }

    /**
     * 获取游戏配置
     */
    public void loadGameConfig() {
        // Copies the game id and secret from the UgameUtil singleton. Both request builders put
        // these fields into every request, as null values if this method has not run yet.
        gameId = UgameUtil.getInstance().GAME_ID;
        clientSecret = UgameUtil.getInstance().CLIENT_SECRET;
        LogUtil.d("GAME_ID:" + gameId);
    }

    /**
     * 初始化弹框
     */
    public void initDialog() {

        // Sets phoneText and progressWheel, which the constructors and requestLogin use
        // afterwards. isVer chooses between the two phone layouts.
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        //当输入框可见时，软键盘不会遮挡该对话框
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //自动获取当前屏幕的方向，使用对应的布局
        if (UgameUtil.getInstance().isVer(activity)) {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_phone"));
        } else {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_phone_ver"));
        }
        dialog.setCancelable(false);
        progressWheel = dialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel"));
        ImageView back = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_back"));

        phoneText = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_phone_num"));
        Button sure = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_commit"));
        Button smsLogin = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_sms_login"));

    }

    /**
     * 手机登录请求
     */
    public void requestLogin() {
        LogUtil.e("点击了登录按钮");

        // The number is read back from phoneText, so the constructor must have filled it in first.
        phone = phoneText.getText().toString().trim();

        showProgress();

        Map<String, String> params = new HashMap<String, String>();
        params.put("Ugameid", gameId);//申请的游戏id
        params.put("Ugamekey", clientSecret);//秘钥
        params.put("phone", phone);


        // The sign comes from MD5Utils.createSign over the phone number and a fixed key string
        // only. None of the other parameters go into it.
        String signStr = MD5Utils.createSign(phone, "YOUR_PHONE_SIGN_KEY");
        params.put("sign", signStr);


        // type 0 and the device details go with every request; onClick builds exactly the same
        // parameter set.
        params.put("type", "0");
        params.put("version", UgameUtil.getInstance().getVersionName(activity));//游戏版本
        params.put("Uuid", UgameUtil.getInstance().getAndroidId(activity));//设备id
        params.put("IMEI", UgameUtil.getInstance().getIMEI(activity));//IMEI码
        params.put("UA", UgameUtil.getInstance().getUA());
        params.put("SystemVersion", UgameUtil.getInstance().getSystemVersion());//Android版本
        params.put("SystemModel", UgameUtil.getInstance().getSystemModel());//手机型号
        params.put("DeviceBrand", UgameUtil.getInstance().getDeviceBrand());//手机品牌

        LogUtil.e("手机号码是" + phone);

        UhttpUtil.post(UgameUtil.getInstance().PHONE_LOGIN, params, new UcallBack() {

            @Override
            public void onError(Call call, Exception e, int id) {
                hideProgress();
                LogUtil.d("Reset error :" + e);
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();

                // A network error during the automatic login falls back to LoginTypeDialog,
                // whereas the button path in onClick only shows the toast.
                openSmsLogin(activity, loginListener, floatService, floatConfig);

            }

            @Override
            public void onResponse(String response, int id) {
                LogUtil.k("url=" + UgameUtil.getInstance().PHONE_LOGIN);
                hideProgress();
                handleLoginResponse(response);
            }
        });


    }

    //点击事件
    @Override
    public void onClick(View v) {
        //登录按钮点击事件
        if (v.getId() == MResource.getIdByName(activity, "id", "btn_commit")) {
            LogUtil.e("点击了登录按钮");
            // Views are told apart by comparing their id with ids looked up by name, in this
            // order: commit, SMS login, back.
            phone = phoneText.getText().toString().trim();//获取文本框里面的内容
            LogUtil.e("获取到的文本框里面的内容" + phone);
            // Text equal to the literal 未登录过 counts as no number: a hint toast appears and no
            // request is sent. Any other text, including an empty string, is posted as it is.
            if (phone.equals("未登录过")) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "hint_phone_code_login"), Toast.LENGTH_SHORT).show();
                return;
            }
            showProgress();

            Map<String, String> params = new HashMap<String, String>();
            params.put("Ugameid", gameId);//申请的游戏id
            params.put("Ugamekey", clientSecret);//秘钥
            params.put("phone", phone);


            String signStr = MD5Utils.createSign(phone, "YOUR_PHONE_SIGN_KEY");
            params.put("sign", signStr);


            params.put("type", "0");
            params.put("version", UgameUtil.getInstance().getVersionName(activity));//游戏版本
            params.put("Uuid", UgameUtil.getInstance().getAndroidId(activity));//设备id
            params.put("IMEI", UgameUtil.getInstance().getIMEI(activity));//IMEI码
            params.put("UA", UgameUtil.getInstance().getUA());
            params.put("SystemVersion", UgameUtil.getInstance().getSystemVersion());//Android版本
            params.put("SystemModel", UgameUtil.getInstance().getSystemModel());//手机型号
            params.put("DeviceBrand", UgameUtil.getInstance().getDeviceBrand());//手机品牌

            LogUtil.e("手机号码是" + phone);

            UhttpUtil.post(UgameUtil.getInstance().PHONE_LOGIN, params, new UcallBack() {

                @Override
                public void onError(Call call, Exception e, int id) {
                    // Here a network error only hides the progress wheel and shows a toast,
                    // leaving the dialog open for another try.
                    hideProgress();
                    LogUtil.d("Reset error :" + e);
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(String response, int id) {
                    LogUtil.k("url=" + UgameUtil.getInstance().PHONE_LOGIN);
                    hideProgress();
                    handleLoginResponse(response);
                }
            });


        }
        //短信登录点击事件
        else if (v.getId() == MResource.getIdByName(activity, "id", "btn_sms_login")) {
            LogUtil.e("点击了短信登录按钮");

            // The phone dialog is dismissed before LoginTypeDialog opens, so the two are not shown
            // at the same time.
            dialog.dismiss();

            openSmsLogin(activity, loginListener, floatService, floatConfig);
        }
        //返回按钮点击事件
        else if (v.getId() == MResource.getIdByName(activity, "id", "btn_back")) {
            // The dialog is closed before the caller's onBack runs.
            dialog.dismiss();
            backListener.onBack();
        }
    }

    /**
     * Implemented by the caller to react when the user leaves this dialog with the back button.
     */
    public interface BackListener {
        void onBack();
    }


}
