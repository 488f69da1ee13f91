/*
 * Adapts the plugin executor's channel calls to UgameSDK, reporting each result through the
 * executeCallback passed in. init only stores the context and reports success at once, login maps
 * the SDK uid into UserParams, and pay forwards order fields and wraps success in a
 * PluginPayResult. The instance fields carry state between calls: uid comes from login, serverid
 * from getRoleMessage, and context from init or login. So login should precede getRoleMessage,
 * which should precede pay, or those values are still null. Lifecycle hooks do nothing.
 */
package com.zalnevex.plugin.muzi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.dalvarex.gp.UgameSDK;
import com.dalvarex.gp.listener.IFuntionCheck;
import com.dalvarex.gp.listener.OnLoginListener;
import com.dalvarex.gp.listener.PayListener;
import com.pengyouwan.sdk.e.g;
import com.pengyouwan.sdk.open.FloatViewTool;
import com.pengyouwan.sdk.open.PYWPlatform;
import com.zalnevex.entity.PluginPayResult;
import com.zalnevex.entity.UserParams;
import com.zalnevex.open.PayResult;
import com.zalnevex.plugin.PYWPlugin;
import com.zalnevex.plugin.PYWPluginExecutor;

import java.util.HashMap;

/**
 * Muzi渠道SDK接入插件
 *
 */
public class MuziChannel extends PYWPlugin{
	
	/**
	 * Callbacks are kept in fields so asynchronous SDK listeners can report back after the method
	 * returns.
	 */
	private PYWPluginExecutor.executeCallback initcallback;
	private PYWPluginExecutor.executeCallback gameExitcallback;
	private PYWPluginExecutor.executeCallback paycallback;
	private PYWPluginExecutor.executeCallback logincallback;
	private PYWPluginExecutor.executeCallback logoutcallback;
	private Context context;
	private String uid;
	private String mOrderID;
	/**
	 * Written only by the first getRoleMessage call that finds it empty, then passed to every pay
	 * call.
	 */
	private String serverid;
	private PYWPluginExecutor.Callback sdklogoutcallback;
	@Override
	public String getCategory(Context arg0) {
		return "channel";
	}

	@Override
	public int getVersion(Context arg0) {
		return 0;
	}

	@Override
	public String getName(Context context) {
		return "muzi";
	}
	
	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {

	}

	@Override
	public void onConfigurationChanged(Configuration arg0) {

	}

	@Override
	public void onCreate(Context arg0) {

	}

	@Override
	public void onDestroy(Context arg0) {

	}

	@Override
	public void onNewIntent(Intent arg0) {

	}

	@Override
	public void onPause(Context arg0) {

	}

	@Override
	public void onRestart(Context arg0) {

	}

	@Override
	public void onResume(Context arg0) {

	}

	@Override
	public void onStart(Context arg0) {

	}

	@Override
	public void onStop(Context arg0) {

	}

	public void init(Context context, HashMap config, PYWPluginExecutor.executeCallback initcallback) {
		this.initcallback=initcallback;
		this.context = context;
		// Success is reported synchronously with a null result; no SDK setup happens here.
		initcallback.onExecutionSuccess(null);
	}

	public void login(Context context, HashMap<String, Object> config, PYWPluginExecutor.executeCallback logincallback) {
		this.logincallback = logincallback;
		this.context = context;
		UgameSDK.getInstance().login((Activity)context, new OnLoginListener(){
			@Override
			public void onLoginSuccessful(String uid) {
				MuziChannel.this.uid=uid;
				UserParams userParams = new UserParams();
				userParams.setSdkUserID(MuziChannel.this.uid);
				// The SDK uid serves as both the user id and the token.
				userParams.setToken(MuziChannel.this.uid);
				MuziChannel.this.logincallback.onExecutionSuccess(userParams);
			}
			@Override
			public void onLoginFailed(String msg) {
				// Every failure reports code 0 and a fixed message; the SDK's msg is dropped.
				MuziChannel.this.logincallback.onExecutionFailure(0, "denglushibai");
			}
			
		});
	}

	public void pay(Context context, HashMap parameters, PYWPluginExecutor.executeCallback callback) {
		this.paycallback = callback;
		// Appending "" turns a missing key into the string "null" rather than null.
		mOrderID = parameters.get("orderID") + "";
		String cp_order_sn = parameters.get("channel_order_sn") + "";
		String productid = parameters.get("productId")+"";
		String productname = parameters.get("channel_order_info")+"";
		UgameSDK.getInstance().goMorepay((Activity)context, productid, serverid, cp_order_sn, productname, 
				new PayListener() {
					
					@Override
					public void success(String arg0) {
						PayResult payResult = new PayResult();
						payResult.setExtension("支付成功");
						payResult.setOrderID(mOrderID);
						payResult.setPayResult(true);
						PluginPayResult result = new PluginPayResult();
						// Result mode 1 and the payResult flag true are set only on the success
						// path.
						result.setResultMode((short) 1);
						result.setPayResult(payResult);
						paycallback.onExecutionSuccess(result);
					}
					
					@Override
					public void error(String arg0) {
						// Failures report code -1 and drop the SDK's message.
						paycallback.onExecutionFailure(-1, "渠道支付失败");
					}
				});
	}

	public void getRoleMessage(Context context, HashMap config, PYWPluginExecutor.executeCallback callback) {
		// Once serverid holds text, later calls return without contacting the SDK, so only the
		// first server area and role are sent.
		if(!TextUtils.isEmpty(serverid)){
			return;
		}
		// A missing serverArea key still stores "null", which is non-empty and also blocks later
		// calls.
		serverid = config.get("serverArea")+"";
		String roleId = config.get("roleid")+"";
		// Uses the uid from login (null if login has not succeeded) and an empty string for the
		// fifth argument.
		UgameSDK.getInstance().checkFailBill((Activity)context, serverid,roleId, uid ,"" , new IFuntionCheck() {
			
			@Override
			public void checkFunctionOpen(String type, String arg1, String arg2) {
			}
		});
	}

	public void setExitGame(Context context, HashMap parameters, PYWPluginExecutor.executeCallback callback) {
		gameExitcallback = callback;
	}

	public void gameExit(Context context, HashMap config, PYWPluginExecutor.executeCallback callback) {
		gameExitcallback = callback;
		// Exit is reported as successful immediately with result 0.
		callback.onExecutionSuccess(0);
	}

	public void setCallback(Context context, PYWPluginExecutor.Callback callback) {
		sdklogoutcallback = callback;
		
	}
	

	public void logout(Context context, HashMap config, PYWPluginExecutor.executeCallback callback) {
		logoutcallback = callback;
		g.a().a(0xa002);
		g.a().h();
		g.a().j();
		// Success is reported right after the three calls, without waiting for any further result.
		logoutcallback.onExecutionSuccess(0);
	}
	/**
	 * 显示浮标
	 */
	public void showFloatView() {
		// The float view appears only while PYWPlatform reports a current user; context is the one
		// last stored by init or login.
		if(PYWPlatform.getCurrentUser()!=null) {
			FloatViewTool.instance((Activity)context).showFloatView();
		}
	}
	/**
	 * 隐藏浮标
	 */
	public void hideFloatView() {
		// Hiding has no user check, so it runs even when nobody is logged in.
		FloatViewTool.instance((Activity)context).hideFloatView();
	}
}
