/*
 * Opens a full-screen WebView on the MOREPAY address, with serverId and sPcText from the starting
 * intent and the saved userId added as query parameters.
 */
package com.dalvarex.gp;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvarex.gp.utils.UgameUtil;

/**
 * 表单支付页面
 */
public class MorePay extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps link navigation inside this WebView rather than passing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // appendQueryParameter encodes each value; userId falls back to an empty string when
        // Login_Info has none.
        String url = Uri.parse(UgameUtil.getInstance().MOREPAY).buildUpon()
                .appendQueryParameter("serverId", getIntent().getStringExtra("serverId"))
                .appendQueryParameter("sPcText", getIntent().getStringExtra("sPcText"))
                .appendQueryParameter("userId", getSharedPreferences("Login_Info", MODE_PRIVATE).getString("userId", ""))
                .build().toString();
        webView.loadUrl(url);
    }
}
