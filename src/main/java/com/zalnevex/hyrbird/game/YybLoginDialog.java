/*
 * Shows a consent dialog that loads a bundled HTML page in a WebView and waits for the user to
 * accept or refuse. Accepting stores a true flag in shared preferences, calls the listener's
 * onSuccess and closes the dialog, while refusing closes it and ends the process. The theme,
 * layout and view ids are looked up by name at runtime, and show() sizes the window relative to
 * the display.
 */
package com.zalnevex.hyrbird.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class YybLoginDialog extends Dialog {

	LoginListener loginListener;
	WebView webView;
	Context context; 
	public YybLoginDialog(final Context context,LoginListener loginListener) {
		// The style is resolved by name through getIdentifier, so no compiled R class is needed; a
		// missing name yields id 0.
		super(context, context.getResources().getIdentifier("PYWTheme_Widget_Dialog", "style", context.getPackageName()));
		this.context = context;
		this.loginListener = loginListener;
		setContentView(context.getResources().getIdentifier("dialog_commit", "layout", context.getPackageName()));
		webView = findViewById(context.getResources().getIdentifier("web", "id", context.getPackageName()));
		webView.loadUrl("file:///android_asset/px.html");
		// Returning true after loading the URL into the same view keeps followed links inside this
		// dialog.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		findViewById(context.getResources().getIdentifier("dialog_sure", "id", context.getPackageName())).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The same name serves as both preferences file and key; apply() writes
				// asynchronously, and the listener runs before the dismissal.
				SharedPreferences preferences = context.getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = preferences.edit();
				edit.putBoolean("userAgreementResult", true);
				edit.apply();
				loginListener.onSuccess();
				dismiss();
			}
		});
		findViewById(context.getResources().getIdentifier("dialog_refuse", "id", context.getPackageName())).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
				// Refusal terminates the whole process with status 0 instead of returning to the
				// caller.
				System.exit(0);
			}
		});
		
		//如果打开多层网页，通过返回键返回。
		this.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back presses with repeat count 0 step back through the page history, so holding
				// the key steps only once; returning true consumes back even with no history, so
				// back never cancels the dialog.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					if(webView.canGoBack()) {
						webView.goBack();
					}
					return true;
				}
				return false;
			}
		});
		setCanceledOnTouchOutside(false);
	}
	
	/**
	 * 回调接口
	 */
	public interface LoginListener{
		void onSuccess();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void show() {
		super.show();
		// The context is cast to Activity, so the dialog must be built with an Activity context.
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();  
	    WindowManager.LayoutParams params =   getWindow().getAttributes();
        params.width=WindowManager.LayoutParams.MATCH_PARENT;
        params.height=WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().getDecorView().setPadding(0, 0, 0, 0);
	    getWindow().setGravity(Gravity.CENTER);
	    getWindow().setAttributes(params);
	    // Integer division runs first and replaces the MATCH_PARENT size, e.g. a 1920x1080 display
	    // gives 1920/5*3 = 1152 by 1080/4*3 = 810.
	    getWindow().setLayout(display.getWidth()/5*3, display.getHeight()/4*3);  //设置dialog宽高
	}
}
