/*
 * Callback contract for UhttpUtil.post. It calls one of these methods per request, on the main
 * thread, and passes 0 as id.
 */
package com.dalvarex.gp.utils;

import okhttp3.Call;

/**
 * 网络请求回调，在主线程执行
 */
public abstract class UcallBack {

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
