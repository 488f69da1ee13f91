/*
 * Runs a full-screen phone-number registration dialog. The user first requests an SMS code, then
 * submits the phone number, password and code to the registration endpoint. Clicks arrive in
 * onClick, which validates the input and posts it through UhttpUtil. A code-request reply starts a
 * 60-second countdown thread, and a registration reply goes to handleRegistResponse. Both
 * background paths report to the shared handler by message code, and the handler shows toasts,
 * drives the code button and, on code 400, notifies the RegisterListener.
 */
package com.dalvarex.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvarex.gp.utils.AESEncode;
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

/**
 * 手机注册
 * 
 */
public class PhoneRegisterDialog implements View.OnClickListener {

	/**
	 * Host activity, used for resource ids, toasts and preferences; it stays unset when the
	 * constructor gets a null listener.
	 */
	private Activity activity;
	private RegisterListener listener;
	private Dialog dialog;

	private ProgressWheel progressWheel;
	private Button registButton;
	private ImageView backButton;

	private EditText phoneEdit;
	private EditText passwordEdit;
	private EditText codeEdit;
	private Button getCodeButton;

	/**
	 * Filled by loadGameConfig and sent as Ugameid and Ugamekey with each registration request.
	 */
	private String gameId;
	private String clientSecret;

	/**
	 * phone and password hold the trimmed input from the last click; handleRegistResponse stores
	 * them in preferences, and the 400 case passes them to the listener.
	 */
	private String phone;
	private String password;
	private String importCode;
	/**
	 * Set from a successful reply just before message 400 is sent, so the handler reads the values
	 * of that same reply.
	 */
	private String sdkUid;
	private String ifAuth;
	private String realnameOpen;
	/**
	 * Rebuilt for each server reply, since a Message that is already queued cannot be sent again.
	 */
	private Message message;
	private boolean passwordVisible = false;
	/**
	 * Non-null only while a countdown runs; stopCountdown uses it as the flag that decides whether
	 * to reset the code button.
	 */
	private Thread countdownThread;

	/**
	 * Dispatches by msg.what: 2 and 3 drive the countdown button, 400 completes registration, 999
	 * shows the server's own text, and 1 does nothing. Any code without a case, such as the 203
	 * sent for an empty or unparsable reply, falls to the contact-customer-service toast. Built
	 * with no Looper argument, it delivers on the thread that constructs the dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 111:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "invaliduname"), Toast.LENGTH_SHORT)
						.show();
				break;

			case 400:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "successful_registration"),
						Toast.LENGTH_SHORT).show();
				LanucherMonitor.getInstance().registrationTrack(activity, sdkUid, "Ugame");
				// sdkUid, ifAuth and realnameOpen are already set here, because
				// handleRegistResponse assigns them before it sends 400.
				listener.onRegistSuccess(phone, password, sdkUid, ifAuth, realnameOpen);
				break;

			case 2:
				getCodeButton.setEnabled(false);
				// msg.obj carries the remaining seconds, boxed by obtainMessage(2, time); for
				// example, 60 shows as 60秒.
				Integer time = (Integer) msg.obj;
				getCodeButton.setText(time + "秒");
				break;

			case 3:
				// Sent once the countdown reaches zero; countdownThread is still set at that
				// point, so stopCountdown restores the button text and enables the button.
				stopCountdown();
				break;

			case 101:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "exsituname"), Toast.LENGTH_SHORT)
						.show();
				break;

			case 102:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "incorrectpw"), Toast.LENGTH_SHORT)
						.show();
				break;

			case 103:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "notexsituname"), Toast.LENGTH_SHORT)
						.show();
				break;

			case 104:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "vistornotexsit"), Toast.LENGTH_SHORT)
						.show();
				break;

			case 105:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "vistorhadbind"), Toast.LENGTH_SHORT)
						.show();
				break;

			case 106:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "emailhadbind"), Toast.LENGTH_SHORT)
						.show();
				break;

			case 107:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "acchadbindemail"),
						Toast.LENGTH_SHORT).show();
				break;

			case 108:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "emailnotbind"), Toast.LENGTH_SHORT)
						.show();
				break;

			case 109:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "sendemailfail"), Toast.LENGTH_SHORT)
						.show();
				break;
			case 999:
				String content = msg.getData().getString("msgText");
				Toast.makeText(activity, content, Toast.LENGTH_LONG).show();
				break;
			case 1:
				break;

			case 116:
				Toast.makeText(activity, "手机格式不正确", Toast.LENGTH_SHORT).show();
				break;

			case 114:
				Toast.makeText(activity, "您输入的验证码不正确", Toast.LENGTH_SHORT).show();
				break;

			case 115:
				Toast.makeText(activity, "验证码失效", Toast.LENGTH_SHORT).show();
				break;

			case 4:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "code_get_fail"), Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "contactcustomservice"),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public PhoneRegisterDialog(Activity activity, final RegisterListener listener) {
		this.listener = listener;
		// With no listener the dialog is never shown and no game config is loaded.
		if (listener == null) {
			LogUtil.d("onRegistListener 监听失败");
			return;
		}
		this.activity = activity;
		showDialog();
		loadGameConfig();
	}

	private String encryptPassword(String password) {
		try {
			// On any encryption failure the result is an empty string, and that value is what gets
			// stored or sent.
			return new AESEncode().encrypt(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	// 隐藏进度条
	private void hideProgress() {
		if (progressWheel != null) {
			progressWheel.stopSpinning();
			progressWheel.setVisibility(View.GONE);
		}
	}

	private void handleRegistResponse(String response) {
		// An empty reply hides the spinner and sends 203, which has no handler case and so shows
		// the default toast.
		if (TextUtils.isEmpty(response)) {
			hideProgress();
			handler.sendEmptyMessage(203);
			return;
		}

		message = new Message();
		try {
			JSONObject jsonObject = new JSONObject(response);
			// getString throws JSONException when Status or Code is missing, which routes to the
			// catch and the 203 toast.
			String Status = jsonObject.getString("Status");
			String Code = jsonObject.getString("Code");
			String ifAuth = "";
			String realname_open = "";
			String msgText = "";

			// Optional fields default to empty strings when the reply omits them.
			if (jsonObject.has("IfAuth")) {
				ifAuth = jsonObject.getString("IfAuth");
			}
			if (jsonObject.has("LoginOpenRealname")) {
				realname_open = jsonObject.getString("LoginOpenRealname");
			}
			if (jsonObject.has("msg")) {
				msgText = jsonObject.getString("msg");
			}

			// Only Status 1 with Code 100 counts as success. A Status other than 0 or 1 sends no
			// message at all, and neither does Status 1 with another code; for example, Status 1
			// with Code 101 only hides the spinner in finally.
			if ("1".equals(Status) && "100".equals(Code)) {
				// Stores the phone number and the encrypted password under LoginCount with key set
				// to 2; commit writes synchronously before the listener is notified.
				SharedPreferences sharedPreferences = activity.getSharedPreferences("LoginCount", Activity.MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putString("registname", phone);
				edit.putString("registpassword", encryptPassword(password));
				edit.putString("key", "2");
				edit.commit();
				stopCountdown();
				this.sdkUid = jsonObject.optString("Sdkuid");
				this.realnameOpen = realname_open;
				this.ifAuth = ifAuth;
				message.what = 400;
				handler.sendMessage(message);
				// The dialog is dismissed after message 400 is queued; the handler still reaches
				// the listener and the reply fields afterwards.
				dialog.dismiss();
			} else if ("0".equals(Status)) {
				// Maps server codes to handler cases, with some codes sharing one toast; for
				// example, Code 148 becomes 103 and shows notexsituname. Unknown codes carry the
				// server's msg in a Bundle under msgText for case 999.
				if ("104".equals(Code)) {
					message.what = 101;
				} else if ("110".equals(Code)) {
					message.what = 102;
				} else if ("111".equals(Code) || "148".equals(Code)) {
					message.what = 103;
				} else if ("151".equals(Code)) {
					message.what = 104;
				} else if ("153".equals(Code)) {
					message.what = 105;
				} else if ("155".equals(Code)) {
					message.what = 106;
				} else if ("156".equals(Code) || "163".equals(Code)) {
					message.what = 107;
				} else if ("157".equals(Code)) {
					message.what = 108;
				} else if ("158".equals(Code)) {
					message.what = 109;
				} else if ("161".equals(Code)) {
					message.what = 111;
				} else if ("170".equals(Code)) {
					message.what = 114;
				} else if ("171".equals(Code)) {
					message.what = 115;
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("msgText", msgText);
					message.setData(bundle);
					message.what = 999;
				}
				handler.sendMessage(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(203);
		} finally {
			// Runs on every parsed path, success included, so the spinner is hidden after each
			// non-empty reply.
			hideProgress();
		}
	}

	// 显示进度条
	private void showProgress() {
		if (progressWheel != null) {
			progressWheel.setVisibility(View.VISIBLE);
			progressWheel.spin();
		}
	}

	// 60s倒計時
	private void startCountdown() {
		// Posts the remaining seconds once per second, from 60 down to 1, then sends message 3.
		// The button is changed only through the handler, because this code runs off the UI
		// thread.
		countdownThread = new Thread() {
			@Override
			public void run() {
				super.run();
				int time = 60;
				try {
					while (time > 0) {
						handler.obtainMessage(2, time).sendToTarget();
						Thread.sleep(1000);
						time--;
					}
					handler.obtainMessage(3).sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		countdownThread.start();
	}

	// 取消倒計時
	private void stopCountdown() {
		// When no countdown is running, the code button is left untouched; for example, pressing
		// back before any code request does not change its text.
		if (countdownThread != null) {
			countdownThread.interrupt();
			countdownThread = null;
			getCodeButton.setText(
					MResource.getIdByName(activity, "string", "get_phone_code"));
			getCodeButton.setEnabled(true);
		}
	}

	public void loadGameConfig() {
		// Reads the values held by the UgameUtil singleton at call time; the constructor calls
		// this after showDialog and before any click can reach the registration path.
		gameId = UgameUtil.getInstance().GAME_ID;
		clientSecret = UgameUtil.getInstance().CLIENT_SECRET;

		LogUtil.d("GAME_ID:" + gameId);

	}

	/**
	 * Callbacks to the host: onRegistSuccess after a reply with Status 1 and Code 100, and onBack
	 * when the user leaves through the back button.
	 */
	public interface RegisterListener {
		void onRegistSuccess(String username, String password, String SDKUID, String ifAuth, String realname_open);

		void onBack();
	}

	public void showDialog() {
		dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
		dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style",
				"dialogAnim");
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// isVer true picks dialog_register, otherwise dialog_register_ver; whichever layout is
		// picked must define every id looked up below.
		if (UgameUtil.getInstance().isVer(activity)) {
			dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_register"));
		} else {
			dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_register_ver"));
		}

		// The system back key does not close the dialog; it closes only through btn_back or a
		// successful registration.
		dialog.setCancelable(false);

		progressWheel = dialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel"));

		registButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_regist"));
		backButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_back"));
		phoneEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_phone_num"));
		passwordEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_reg_psw"));
		codeEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_import_code"));
		getCodeButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_get_code"));

		LinearLayout layout = dialog.findViewById(MResource.getIdByName(activity, "id", "layout_res"));

		backButton.setOnClickListener(this);
		registButton.setOnClickListener(this);
		phoneEdit.setOnClickListener(this);
		passwordEdit.setOnClickListener(this);
		getCodeButton.setOnClickListener(this);

		// Needs passwordEdit to be bound and to have a right-side compound drawable in the layout.
		setPasswordToggle();

		dialog.show();
	}

	public void setPasswordToggle() {
		// Index 2 is the right-side drawable. Its bounds set the width of the tap zone and are
		// copied onto both replacement icons, so swapping icons keeps the same size.
		final Drawable[] compoundDrawables = passwordEdit.getCompoundDrawables();
		final Drawable eyeDrawable = activity.getResources()
				.getDrawable(MResource.getIdByName(activity, "drawable", "eye"));
		final int iconWidth = compoundDrawables[2].getBounds().width();

		final Drawable hideDrawable = activity.getResources()
				.getDrawable(MResource.getIdByName(activity, "drawable", "zhenyan"));
		hideDrawable.setBounds(compoundDrawables[2].getBounds());
		eyeDrawable.setBounds(compoundDrawables[2].getBounds());

		passwordEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// 可见区域右边距
					float eye_s = v.getWidth() - iconWidth - passwordEdit.getPaddingRight();
					// 可见区域右边
					float eye_e = v.getWidth();
					// 可见区域底部
					float eye_y_e = v.getHeight();

					float touch_x = event.getX();
					float touch_y = event.getY();

					// Hit test for the right icon: x must lie between the width minus icon width
					// minus right padding and the full width. For example, width 600, icon 48 and
					// padding 20 give a range of 532 to 600.
					if (touch_x < eye_e && touch_x > eye_s && touch_y > 0 && touch_y < eye_y_e) {
						passwordVisible = !passwordVisible;
						LogUtil.k(passwordVisible + "");
						// When hidden, the field shows the eye icon and masked text; when visible,
						// it shows the zhenyan icon and plain text.
						if (!passwordVisible) {
							passwordEdit.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1],
									eyeDrawable, compoundDrawables[3]);
							passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
						} else {
							passwordEdit.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1],
									hideDrawable, compoundDrawables[3]);
							passwordEdit
									.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						}
						// Consuming the release stops a tap on the icon from also reaching the
						// field's default touch handling.
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == MResource.getIdByName(activity, "id", "btn_get_code")) {// 获取验证码
			phone = phoneEdit.getText().toString().trim();
			LogUtil.e("点击了获取验证码");
			// Only the length is checked before requesting a code; the registration path also runs
			// isMoble.
			if (phone.length() != 11) {
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "hint_phone_format"), Toast.LENGTH_SHORT).show();
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("phone", phone);
			params.put("sign", MD5Utils.createSign(phone, "YOUR_PHONE_SIGN_KEY"));
			LogUtil.e("手机号码是" + phone);
			// On Status 1 with Code 100 the countdown starts; any other reply or a parse error
			// sends message 4, the code_get_fail toast.
			UhttpUtil.post(UgameUtil.getInstance().PHONE_CODE, params, new UcallBack() {

				@Override
				public void onError(Call call, Exception e, int id) {
					hideProgress();
					LogUtil.d("Reset error :" + e);
					Toast.makeText(activity,
							MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onResponse(String response, int id) {
					LogUtil.k("url=" + UgameUtil.getInstance().PHONE_CODE + params);

					if (TextUtils.isEmpty(response)) {
						hideProgress();
						handler.sendEmptyMessage(203);
						return;
					}

					message = new Message();
					try {
						JSONObject jsonObject = new JSONObject(response);
						String status = jsonObject.getString("Status");
						String code = jsonObject.getString("Code");

						if ("1".equals(status) && "100".equals(code)) {
							startCountdown();
						} else {
							handler.obtainMessage(4).sendToTarget();
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.obtainMessage(4).sendToTarget();
					}
				}
			});

		} else if (v.getId() == MResource.getIdByName(activity, "id", "btn_regist")) { // 注册按钮
			phone = phoneEdit.getText().toString().trim();
			password = passwordEdit.getText().toString().trim();
			importCode = codeEdit.getText().toString().trim();

			if (TextUtils.isEmpty(phone)) {
				Toast.makeText(activity, "请输入手机号码", Toast.LENGTH_SHORT).show();
				return;
			}

			// Checks run in this order, each with its own toast: empty phone number, isMoble, then
			// empty code.
			if (!UgameUtil.getInstance().isMoble(phone)) {
				Toast.makeText(activity, "手机号码格式不对", Toast.LENGTH_SHORT).show();
				return;
			}

			if (TextUtils.isEmpty(importCode)) {
				Toast.makeText(activity, "请输入手机验证码", Toast.LENGTH_SHORT).show();
				return;
			}

			// After those checks, input fails silently when the phone number is not 11 characters
			// or the code is a single character; for example, code 5 returns with no toast and no
			// request.
			if (phone.length() != 11 || importCode.length() <= 1) {
				return;
			}

			// The spinner starts only after validation passes; handleRegistResponse or onError
			// hides it again.
			showProgress();

			Map<String, String> params = new HashMap<String, String>();
			params.put("Ugameid", gameId);
			params.put("Ugamekey", clientSecret);
			// The password is sent encrypted by encryptPassword, the same form that is stored on
			// success.
			params.put("Password", encryptPassword(password));
			params.put("Phone", phone);
			params.put("Code", importCode);
			params.put("Sdktype", "0");
			params.put("version", UgameUtil.getInstance().getVersionName(activity));
			params.put("Uuid", UgameUtil.getInstance().getAndroidId(activity));
			params.put("IMEI", UgameUtil.getInstance().getIMEI(activity));
			params.put("UA", UgameUtil.getInstance().getUA());
			params.put("SystemVersion", UgameUtil.getInstance().getSystemVersion());
			params.put("SystemModel", UgameUtil.getInstance().getSystemModel());
			params.put("DeviceBrand", UgameUtil.getInstance().getDeviceBrand());
			UhttpUtil.post(UgameUtil.getInstance().REGURL_PHONE, params, new UcallBack() {

				@Override
				public void onError(Call call, Exception e, int id) {
					hideProgress();
					LogUtil.d("Regist error :" + e);
					Toast.makeText(activity,
							MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onResponse(String response, int id) {
					LogUtil.k("url=" + UgameUtil.getInstance().REGURL_PHONE);
					handleRegistResponse(response);
				}
			});

		} else if (v.getId() == MResource.getIdByName(activity, "id", "edt_reg_psw") ||
				v.getId() == MResource.getIdByName(activity, "id", "edt_phone_num")) {

		} else if (v.getId() == MResource.getIdByName(activity, "id", "btn_back")) { // 回到登录
			// Stops the countdown before dismissing, so the thread does not keep posting seconds
			// to the handler after the dialog is closed.
			stopCountdown();
			dialog.dismiss();
			listener.onBack();
		}
	}
}
