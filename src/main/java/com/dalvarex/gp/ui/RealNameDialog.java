/*
 * Shows a full-screen, non-cancelable dialog that collects a name and ID-card number, posts them
 * to the real-name endpoint with the ID card AES-encrypted, and reports the outcome through
 * RealNameListener. The constructor used picks one of three setup methods, and each one wires the
 * same views to a different follow-up after a successful submit. The server endpoint
 * GETRELNAMEINFO is queried to prefill the form as read-only, and results are cached in per-user
 * SharedPreferences files named "isRealName"+userId and "LoginCount"+userId. Submit replies go
 * through handleLoginResponse, which turns server codes into messageHandler codes that become
 * toasts.
 */
package com.dalvarex.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvarex.gp.listener.RealNameListener;
import com.dalvarex.gp.utils.AESEncode;
import com.dalvarex.gp.utils.LogUtil;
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
 * Implements View.OnClickListener so that onClick can route clicks by resource id: password
 * toggle, account bind and back.
 */
public class RealNameDialog implements View.OnClickListener {

    private Dialog dialog;
    private EditText usernameEdit, passwordEdit, emailEdit;
    private Button submitButton;
    private ImageView backButton;
    /**
     * Flipped on each tap of the right-hand icon in togglePasswordVisibility. When true, the
     * password is masked and the "eye" drawable is shown.
     */
    private boolean passwordVisible = false;
    private Activity activity;
    private String username, password, email;
    private BackListener backListener;
    /**
     * gameId and clientSecret are copied from UgameUtil by loadGameConfig. Only the bind request
     * in onClick reads them.
     */
    private String gameId, clientSecret, userId;
    private RealNameListener listener;
    private String deviceId;
    private ProgressWheel progressWheel;
    /**
     * Holds the Message most recently built by handleLoginResponse. A new instance is created on
     * each non-empty reply, so it is never re-sent after being posted.
     */
    private Message message;

    /**
     * Reads Settings.Secure.ANDROID_ID through the application context. onClick sends it as "Uuid"
     * in the bind request.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The two-argument form builds the "unbound" dialog. In this mode a successful submit only
     * dismisses the dialog, and no listener is attached. The UI is set up before loadGameConfig
     * runs, so gameId is still null during setup; the submit handlers read GAME_ID straight from
     * UgameUtil instead.
     */
    public RealNameDialog(Activity activity, String userId) {
        this.activity = activity;
        this.userId = userId;
        setupDialogUnbound();
        loadGameConfig();
    }

    /**
     * The listener form builds the auto-login dialog. Its setup reports LoginSuccess right away
     * from cached state, and a later successful submit reports it again.
     */
    public RealNameDialog(Activity activity, String userId, RealNameListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.userId = userId;
        setupDialogAutoLogin();
        loadGameConfig();
    }

    /**
     * The extra type argument only serves to select this overload, which builds the verify-mode
     * dialog. The setup it calls may report gameSuccess before this constructor returns.
     */
    public RealNameDialog(Activity activity, String userId, RealNameListener listener, String type) {
        this.activity = activity;
        this.listener = listener;
        this.userId = userId;
        setupDialogVerify();
        loadGameConfig();
    }

    /**
     * Returns the AESEncode ciphertext of the input, or an empty string if encryption throws. In
     * that case the request still goes out with an empty value.
     */
    private String encryptPassword(String password) {
        try {
            return new AESEncode().encrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Null-guarded because progressWheel comes from findViewById, and a layout may lack the view.
     */
    private void hideProgress() {
        if (progressWheel != null) {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
        }
    }

    /**
     * Parses a submit reply of the form {"Status","Code","msg"?} and posts a message code to
     * messageHandler. loginType tells the callers apart: "1" is auto-login, "2" is unbound and "3"
     * is verify. It picks what happens after a "Status":"1","Code":"100" success. A Status "1"
     * reply with any other Code sends no message and only hides the progress wheel.
     */
    private void handleLoginResponse(String response, String loginType) {
        // An empty or null body posts code 203. The handler has no case of its own for 203, so it
        // falls to default.
        if (TextUtils.isEmpty(response)) {
            hideProgress();
            messageHandler.sendEmptyMessage(203);
        } else {
            message = new Message();

            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("Status");
                String code = jsonObject.getString("Code");
                String msg = "";
                if (jsonObject.has("msg")) {
                    msg = jsonObject.getString("msg");
                }

                // A success is the pair Status "1" and Code "100". It posts 400, which shows the
                // "bindsucess" toast, and dismisses the dialog before the mode-specific step runs.
                if ("1".equals(status)) {
                    if ("100".equals(code)) {
                        message.what = 400;
                        messageHandler.sendMessage(message);
                        dialog.dismiss();

                        // This prefs file is the one setupDialogAutoLogin reads, under the key
                        // "userId". A stored "1" there makes later auto-login constructions skip
                        // straight to LoginSuccess.
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("LoginCount" + userId, Context.MODE_PRIVATE);
                        // In auto-login mode the listener is notified before the "1" flag is
                        // committed. With no listener, the method returns early and nothing is
                        // stored.
                        if ("1".equals(loginType)) {
                            if (listener == null) {
                                return;
                            }
                            listener.LoginSuccess();
                            sharedPreferences.edit().putString("userId", "1").commit();
                            dialog.dismiss();
                        } else if ("2".equals(loginType)) {
                            dialog.dismiss();
                        } else if ("3".equals(loginType)) {
                            // In verify mode the record is fetched again with flag "2". If no
                            // record comes back, the dialog is not re-shown. If one does,
                            // queryRealNameInfo caches isRealName and age and reports gameSuccess.
                            queryRealNameInfo("2");
                            dialog.dismiss();
                        }

                    }
                } else if ("0".equals(status)) {
                    // server error codes mapped to the message codes handled by messageHandler
                    if ("104".equals(code)) {
                        message.what = 101;
                    } else if ("110".equals(code)) {
                        message.what = 102;
                    } else if ("111".equals(code) || "148".equals(code)) {
                        // Example: a reply with Status "0" and Code "148" sets what to 103, and
                        // the handler shows the "notexsituname" string. Codes "153" and "166" both
                        // become 105.
                        message.what = 103;
                    } else if ("151".equals(code)) {
                        message.what = 104;
                    } else if ("153".equals(code)) {
                        message.what = 105;
                    } else if ("166".equals(code)) {
                        message.what = 105;
                    } else if ("155".equals(code)) {
                        message.what = 106;
                    } else if ("156".equals(code) || "163".equals(code)) {
                        message.what = 107;
                    } else if ("157".equals(code)) {
                        message.what = 108;
                    } else if ("158".equals(code)) {
                        message.what = 109;
                    } else if ("160".equals(code)) {
                        message.what = 110;
                    } else if ("161".equals(code)) {
                        message.what = 111;
                    } else if ("162".equals(code)) {
                        message.what = 112;
                    } else if ("181".equals(code)) {
                        message.what = 113;
                    } else if ("182".equals(code)) {
                        message.what = 114;
                    } else if ("183".equals(code)) {
                        message.what = 115;
                    } else if ("184".equals(code)) {
                        message.what = 116;
                    } else if ("185".equals(code)) {
                        message.what = 117;
                    } else if ("186".equals(code)) {
                        message.what = 118;
                    } else if ("187".equals(code)) {
                        message.what = 119;
                    } else if ("188".equals(code)) {
                        message.what = 120;
                    }else {
                        Bundle bundle = new Bundle();
                        bundle.putString("msgText", msg);
                        message.setData(bundle);
                        message.what = 999;
                    }
                    // Only Status "0" replies reach this send. Replies whose Status is neither "0"
                    // nor "1" produce no toast.
                    messageHandler.sendMessage(message);
                }

            } catch (JSONException e) {
                // A malformed body or a missing "Status" or "Code" key ends here with no toast.
                // The finally block still hides the progress wheel.
                e.printStackTrace();
            } finally {
                hideProgress();
            }
        }
    }

    /**
     * Counterpart of hideProgress. In the code shown, only the bind request in onClick calls it.
     */
    private void showProgress() {
        if (progressWheel != null) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.spin();
        }
    }

    /**
     * Public, so it can be called again to refresh the cached game id and secret from the
     * UgameUtil singleton.
     */
    public void loadGameConfig() {

        gameId = UgameUtil.getInstance().GAME_ID;
        clientSecret = UgameUtil.getInstance().CLIENT_SECRET;
        LogUtil.d("GAME_ID:" + gameId);
    }

    public boolean isValidEmail(String email) {
        String emailReg = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        return email.matches(emailReg);
    }

    /**
     * Verify mode. It builds the dialog, then either reports a cached verified state at once or
     * asks the server through checkRealNameAndNotify. That call decides whether the dialog is
     * shown.
     */
    public void setupDialogVerify() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // isVer chooses between the "dialog_realname" and "dialog_realname_ver" layouts. Both must
        // contain every id looked up below, or the listener setup will hit a null view.
        if (UgameUtil.getInstance().isVer(activity)) {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_realname"));
        } else {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_realname_ver"));
        }
        // Not cancelable, so the back key cannot close it. It leaves only through btn_back or a
        // code path that dismisses it.
        dialog.setCancelable(false);
        progressWheel = dialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel"));

        backButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_back"));
        usernameEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_motify_username"));
        passwordEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_motify_psw"));
        emailEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_email"));

        submitButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_motify"));
        // Validates locally first: an empty name, then an empty ID card, each gets its own toast.
        // Only then is the request posted, so the server never sees blank fields from this form.
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = usernameEdit.getText().toString().trim();
                String idCard = passwordEdit.getText().toString().trim();

                if (UgameUtil.isNullOrEmpty(name)) {
                    Toast.makeText(activity, "姓名不能为空", Toast.LENGTH_LONG).show();
                    return;
                } else if (UgameUtil.isNullOrEmpty(idCard)) {
                    Toast.makeText(activity, "身份证号码不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("Ugameid", UgameUtil.getInstance().GAME_ID);
                params.put("name", name);
                // The ID card travels under "idCard" in the same encrypted form as passwords. If
                // encryption fails, an empty string is sent.
                params.put("idCard", encryptPassword(idCard));
                params.put("userId", userId);
                UhttpUtil.post(UgameUtil.getInstance().REALNAME, params, new UcallBack() {

                    @Override
                    public void onError(Call call, Exception e, int i) {
                        Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        // Mode "3" in handleLoginResponse makes a success re-query the record with
                        // queryRealNameInfo("2").
                        handleLoginResponse(response, "3");
                    }

                });
            }
        });

        // Leaving reports "not verified" with age 0 to the listener, so the caller can treat a
        // back press as a refusal.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.gameSuccess(false, 0);
                }
            }
        });

        // A cached "1" skips the network entirely. In that case the dialog is built but never
        // shown, and the stored age is passed through. Example: cached isRealName "1" and age "20"
        // gives gameSuccess(true, 20).
        SharedPreferences sharedPreferences = activity.getSharedPreferences("isRealName" + userId, Context.MODE_PRIVATE);
        String isRealName = sharedPreferences.getString("isRealName", "");
        // Defaults to "0" when nothing was cached. queryRealNameInfo stores age as an int plus "",
        // so a value written there always parses.
        int age = Integer.parseInt(sharedPreferences.getString("age", "0"));
        if ("1".equals(isRealName)) {
            listener.gameSuccess(true, age);
            dialog.dismiss();
        } else {
            checkRealNameAndNotify();

        }

    }

    /**
     * The Handler is created with no Looper argument while the fields are initialized, so it binds
     * to the looper of the thread that constructs the dialog. Each code it handles becomes one
     * toast, built from either a literal or a string resource found by name.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
            Toast toast = null;
            switch (message.what) {
                case 999:
                    toast = Toast.makeText(activity, message.getData().getString("msgText"), Toast.LENGTH_LONG);
                    toast.show();
                    break;
                case 103:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "notexsituname"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 116:
                    toast = Toast.makeText(activity, "实名验证不同过,请检查身份证信息", Toast.LENGTH_LONG);
                    toast.show();
                    break;
                // The placement of default among the cases does not change matching. Only values
                // with no case of their own reach it, and of the codes sent in this class that is
                // only 203.
                default:
                    toast = Toast.makeText(activity, message.getData().getString("msgText"), Toast.LENGTH_LONG);
                    toast.show();
                break;
                case 117:
                    toast = Toast.makeText(activity, "验证次数过多,请联系客服", Toast.LENGTH_LONG);
                    toast.show();
                break;
                case 118:
                    toast = Toast.makeText(activity, "该用户已经实名验证了", Toast.LENGTH_LONG);
                    toast.show();
                break;
                case 119:
                    toast = Toast.makeText(activity, "实名验证太过于频繁,请联系客服", Toast.LENGTH_LONG);
                    toast.show();
                break;
                case 120:
                    toast = Toast.makeText(activity, "请联系客服", Toast.LENGTH_LONG);
                    toast.show();
                break;
                case 101:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "exsituname"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 102:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "incorrectpw"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 104:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "vistornotexsit"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 105:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "vistorhadbind"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 106:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "emailhadbind"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 107:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "acchadbindemail"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 108:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "emailnotbind"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 109:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "sendemailfail"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 110:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "invalidpw"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 111:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "invaliduname"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 112:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "unameinvalid"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 113:
                    toast = Toast.makeText(activity, "身份证号码为空", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 114:
                    toast = Toast.makeText(activity, "姓名为空", Toast.LENGTH_LONG);
                    toast.show();
                    break;
                case 115:
                    toast = Toast.makeText(activity, "身份证格式不对,请检查", Toast.LENGTH_LONG);
                    toast.show();
                    break;
                // 400 is posted on every Status "1" / Code "100" submit reply, before the dialog
                // is dismissed.
                case 400:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "bindsucess"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 100:
                    toast = Toast.makeText(activity, MResource.getIdByName(activity, "string", "login_success"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
            }

        }

    };

    /**
     * Fetches the user's stored record. When the record holds an ID card of 5 or more characters,
     * it locks the form, caches isRealName and age, and reports them. flag "1" shows the dialog
     * when no such record exists. Any other flag leaves the dialog hidden.
     */
    public void queryRealNameInfo(final String flag) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        UhttpUtil.post(UgameUtil.getInstance().GETRELNAMEINFO, params, new UcallBack() {

            // A network error is ignored here. Neither the dialog nor the listener hears of it.
            @Override
            public void onError(Call call, Exception e, int i) {

            }

            @Override
            public void onResponse(String response, int i) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("Status");
                    String code = json.getString("Code");
                    // Both Status "1" and Code "100" are required. Either missing key throws
                    // JSONException, which the catch below logs.
                    if (status.equals("1") && code.equals("100")) {
                        String name = json.getString("name");
                        String idCard = json.getString("idCard");
                        // An ID card shorter than 5 characters counts as no record. Nothing is
                        // cached or reported, and the flag branch below is not taken either.
                        if (idCard.length() >= 5) {
                            submitButton.setVisibility(View.GONE);
                            usernameEdit.setText(name);
                            passwordEdit.setText(idCard);
                            passwordEdit.setFocusable(false);
                            usernameEdit.setFocusable(false);
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("isRealName" + userId, Context.MODE_PRIVATE);
                            // Caches the server's isRealName for this record. setupDialogVerify
                            // trusts a cached "1" later without asking the server.
                            sharedPreferences.edit().putString("isRealName", json.getString("isRealName")).commit();


                            if (listener != null) {
                                String isReal = json.getString("isRealName");
                                int age = json.optInt("age");
                                // optInt yields 0 when "age" is absent. The cached string is then
                                // "0", which setupDialogVerify parses on a later run.
                                sharedPreferences.edit().putString("age",age+"").commit();
                                if (isReal.equals("0")) {
                                    listener.gameSuccess(false, age);
                                } else {
                                    listener.gameSuccess(true, age);
                                }
                            }
                        }
                    } else {
                        // The dialog is shown only when the caller passed "1". The verify success
                        // path passes "2", so it stays dismissed.
                        if (flag.equals("1")) {
                            dialog.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Auto-login mode. The submit button reports to handleLoginResponse with "1", and back always
     * reports LoginSuccess. The cache checks at the end mean the dialog is never shown by this
     * method itself.
     */
    public void setupDialogAutoLogin() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (UgameUtil.getInstance().isVer(activity)) {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_realname"));
        } else {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_realname_ver"));
        }
        dialog.setCancelable(false);
        progressWheel = dialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel"));

        backButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_back"));
        usernameEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_motify_username"));
        passwordEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_motify_psw"));
        emailEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_email"));

        submitButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_motify"));
        activity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = usernameEdit.getText().toString().trim();
                String idCard = passwordEdit.getText().toString().trim();
                if (UgameUtil.isNullOrEmpty(name)) {
                    Toast.makeText(activity, "姓名不能为空", Toast.LENGTH_LONG).show();
                    return;
                } else if (UgameUtil.isNullOrEmpty(idCard)) {
                    Toast.makeText(activity, "身份证号码不能为空", Toast.LENGTH_LONG).show();
                    return;
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("Ugameid", UgameUtil.getInstance().GAME_ID);
                params.put("name", name);
                params.put("idCard", encryptPassword(idCard));
                params.put("userId", userId);
                UhttpUtil.post(UgameUtil.getInstance().REALNAME, params, new UcallBack() {

                    @Override
                    public void onError(Call call, Exception e, int i) {
                        Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        // Mode "1" stores the "userId" flag after LoginSuccess, so the next
                        // construction for this user takes the early-exit branch below.
                        handleLoginResponse(response, "1");
                    }

                });
            }
        });

        // Backing out still counts as LoginSuccess for the listener, so closing the dialog does
        // not block the caller's login flow.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.LoginSuccess();
                }
            }
        });
        // Reads the flag written by handleLoginResponse in mode "1". It is kept per user because
        // the file name includes userId.
        String initUser = activity.getSharedPreferences("LoginCount" + userId, Context.MODE_PRIVATE).getString("userId", "");
        LogUtil.e("initUser:" + initUser);
        if ("1".equals(initUser)) {
            if (listener != null) {
                listener.LoginSuccess();
                dialog.dismiss();
            }

        } else {
            String isRealName = activity.getSharedPreferences("isRealName" + userId, Context.MODE_PRIVATE).getString("isRealName", "");
            LogUtil.e("isRealName:" + isRealName);
            if ("0".equals(isRealName)) {

            }
            // Reached whenever the flag is not "1". LoginSuccess is reported whatever the cached
            // isRealName holds, and listener is not null-checked on this path.
            listener.LoginSuccess();
        }

    }

    /**
     * Unbound mode. There is no listener, a successful submit just dismisses, and back just
     * dismisses. The dialog is shown only once loadRealNameInfo's request finishes.
     */
    public void setupDialogUnbound() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (UgameUtil.getInstance().isVer(activity)) {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_realname"));
        } else {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_realname_ver"));
        }
        dialog.setCancelable(false);
        progressWheel = dialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel"));

        backButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_back"));
        usernameEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_motify_username"));
        passwordEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_motify_psw"));
        emailEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_email"));

        submitButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_motify"));
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = usernameEdit.getText().toString().trim();
                String idCard = passwordEdit.getText().toString().trim();
                if (UgameUtil.isNullOrEmpty(name)) {
                    Toast.makeText(activity, "姓名不能为空", Toast.LENGTH_LONG).show();
                    return;
                } else if (UgameUtil.isNullOrEmpty(idCard)) {
                    Toast.makeText(activity, "身份证号码不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("Ugameid", UgameUtil.getInstance().GAME_ID);
                params.put("name", name);
                params.put("idCard", encryptPassword(idCard));
                params.put("userId", userId);
                UhttpUtil.post(UgameUtil.getInstance().REALNAME, params, new UcallBack() {

                    @Override
                    public void onError(Call call, Exception e, int i) {
                        Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        // Mode "2" in handleLoginResponse only dismisses the dialog after a
                        // success. No callback or cache write follows.
                        handleLoginResponse(response, "2");
                    }

                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Started last, so that submitButton and the edit fields it fills are already bound when
        // the reply arrives.
        loadRealNameInfo();
    }

    /**
     * 填充内容
     */
    public void loadRealNameInfo() {
        // Unlike queryRealNameInfo, nothing is cached and no listener is called. The reply only
        // decides whether the fields arrive prefilled and locked.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        UhttpUtil.post(UgameUtil.getInstance().GETRELNAMEINFO, params, new UcallBack() {

            @Override
            public void onError(Call call, Exception e, int i) {
                // A network failure still shows the dialog, leaving an empty form the user can
                // submit.
                dialog.show();
            }

            @Override
            public void onResponse(String response, int i) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("Status");
                    String code = json.getString("Code");
                    if (status.equals("1") && code.equals("100")) {
                        String name = json.getString("name");
                        String idCard = json.getString("idCard");
                        if (idCard.length() >= 5) {
                            submitButton.setVisibility(View.GONE);
                            usernameEdit.setText(name);
                            passwordEdit.setText(idCard);
                            passwordEdit.setFocusable(false);
                            usernameEdit.setFocusable(false);
                        }
                    }
                    // Shown for any parsed reply, whether or not a record was found. Only a
                    // JSONException skips showing it.
                    dialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 启动游戏
     */
    public void checkRealNameAndNotify() {
        // Verify-mode check when nothing verified is cached yet. A found record locks the form and
        // reports through the listener without showing the dialog. Any other result shows the
        // dialog so the user can submit.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        UhttpUtil.post(UgameUtil.getInstance().GETRELNAMEINFO, params, new UcallBack() {

            @Override
            public void onError(Call call, Exception e, int i) {
                // A network error falls back to showing the form rather than reporting anything to
                // the listener.
                dialog.show();
            }

            @Override
            public void onResponse(final String response, int i) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("Status");
                    String code = json.getString("Code");
                    if (status.equals("1") && code.equals("100")) {
                        String name = json.getString("name");
                        String idCard = json.getString("idCard");
                        if (idCard.length() >= 5) {
                            submitButton.setVisibility(View.GONE);
                            usernameEdit.setText(name);
                            passwordEdit.setText(idCard);
                            passwordEdit.setFocusable(false);
                            usernameEdit.setFocusable(false);
                            if (listener != null) {
                                String isReal = json.getString("isRealName");
                                int age = json.optInt("age");
                                if (isReal.equals("0")) {
                                    // The unverified branch reports age 0 whatever the server
                                    // sent, and it writes nothing to the cache.
                                    listener.gameSuccess(false, 0);
                                } else {
                                    SharedPreferences sharedPreferences = activity.getSharedPreferences("isRealName" + userId, Context.MODE_PRIVATE);
                                    // Only "1" and no age is cached here. On the next run
                                    // setupDialogVerify therefore takes the cached path and passes
                                    // the default age 0, unless queryRealNameInfo has stored one.
                                    sharedPreferences.edit().putString("isRealName", "1").commit();
                                    listener.gameSuccess(true, age);
                                }
                            }
                            // Returning here keeps the dialog hidden once a record exists, even
                            // with no listener. Every other outcome, including a JSON error or a
                            // network error, shows it.
                            return;
                        }
                    }
                    dialog.show();
                } catch (JSONException e) {
                    // A malformed reply is treated like a missing record, and the form is shown.
                    dialog.show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Callback for onClick's btn_back branch. It is only invoked when backListener is non-null.
     */
    public interface BackListener {
        void onBack();
    }

    /**
     * Installs a touch listener on passwordEdit. Each ACTION_UP inside the right-hand icon strip
     * flips passwordVisible, and the icon and masking are swapped to match. It requires
     * passwordEdit to already have a right compound drawable, because its bounds size the hit area
     * and both replacement icons.
     */
    public void togglePasswordVisibility() {
        final Drawable[] drawables = passwordEdit.getCompoundDrawables();
        final Drawable drawable = activity.getResources().getDrawable(MResource.getIdByName(activity, "drawable", "eye"));
        // Index 2 of getCompoundDrawables is the right drawable, as in Android's left, top, right,
        // bottom order.
        final int iconWidth = drawables[2].getBounds().width();
        final Drawable hideDrawable = activity.getResources().getDrawable(MResource.getIdByName(activity, "drawable", "zhenyan"));
        hideDrawable.setBounds(drawables[2].getBounds());
        drawable.setBounds(drawables[2].getBounds());
        passwordEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Example: with view width 600, icon width 48 and right padding 16, startX is
                    // 536, so a release at x = 550 toggles and one at x = 500 does not.
                    float startX = v.getWidth() - iconWidth - passwordEdit.getPaddingRight();
                    float endX = v.getWidth();
                    float height = v.getHeight();

                    float x = event.getX();
                    float y = event.getY();

                    if (x < endX && x > startX && y > 0 && y < height) {
                        passwordVisible = !passwordVisible;
                        LogUtil.k("" + passwordVisible);
                        // When passwordVisible is true the text is masked and the "eye" icon is
                        // shown. When false, the "zhenyan" icon is shown and
                        // HideReturnsTransformationMethod leaves the text plain.
                        if (passwordVisible) {
                            passwordEdit.setCompoundDrawables(drawables[0], drawables[1], drawable, drawables[3]);
                            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        } else {
                            passwordEdit.setCompoundDrawables(drawables[0], drawables[1], hideDrawable, drawables[3]);
                            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        }
                    }

                }
                // Returning false lets the EditText handle the touch as well, so focus and cursor
                // placement still work over the icon.
                return false;
            }


        });
    }

    /**
     * Ids are resolved by name at click time. This works for any view that registers this object
     * as its click listener, and does nothing for ids not listed.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == MResource.getIdByName(activity, "id", "edt_psw")) {
            togglePasswordVisibility();
        } else if (v.getId() == MResource.getIdByName(activity, "id", "btn_bind")) {

            username = usernameEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            email = emailEdit.getText().toString().trim();
            deviceId = getAndroidId(activity);
            // Checks run in order: a non-empty email must match isValidEmail, then username and
            // password must be present, then the username must be 4–20 characters, then the
            // password 6–12. The first failure toasts and stops.
            if (!"".equals(email) && !isValidEmail(email)) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "invalidemail"), Toast.LENGTH_SHORT).show();
                return;
            } else if (UgameUtil.isNullOrEmpty(username) || UgameUtil.isNullOrEmpty(password)) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "content_can_not_be_empty"), Toast.LENGTH_SHORT).show();
                return;
            } else if (username.length() < 4 || username.length() > 20) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "unameinvalid"), Toast.LENGTH_SHORT).show();
                return;
            } else if (password.length() < 6 || password.length() > 12) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "invalidpw"), Toast.LENGTH_SHORT).show();
                return;
            }

            // The spinner started here is stopped by both callbacks below, so every request path
            // ends with it hidden.
            showProgress();
            final Map<String, String> params = new HashMap<String, String>();
            params.put("Ugameid", gameId);
            params.put("Ugamekey", clientSecret);
            // The password is sent encrypted. Username, email, device id and app version go as
            // plain form fields, along with the cached game id and secret.
            params.put("Password", encryptPassword(password));
            params.put("Username", username);
            params.put("Uuid", deviceId);
            params.put("Email", email);
            params.put("version", UgameUtil.getInstance().getVersionName(activity));
            UhttpUtil.post(UgameUtil.getInstance().BINDURL, params, new UcallBack() {
                @Override
                public void onError(Call call, Exception e, int i) {
                    hideProgress();
                    LogUtil.d("Reset error :" + e);
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(String response, int i) {
                    Log.d("url", UgameUtil.getInstance().BINDURL);
                    // The reply body is not parsed on this path. Success and server-side errors
                    // alike only hide the progress wheel.
                    hideProgress();

                }
            });
        } else if (v.getId() == MResource.getIdByName(activity, "id", "btn_back")) {
            // Dismisses first and then notifies backListener, so the callback runs with the dialog
            // already closed.
            dialog.dismiss();
            if (backListener != null) {
                backListener.onBack();
            }
        }

    }


}
