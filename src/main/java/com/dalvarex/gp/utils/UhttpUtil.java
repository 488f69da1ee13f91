/*
 * Sends form-encoded POST requests through one shared OkHttpClient and hands the outcome to a
 * UcallBack on the main thread. post enqueues the call and returns at once. An OkHttp worker
 * thread then reads the answer, and a main-looper Handler runs either onResponse with the body
 * text or onError with the failure.
 */
package com.dalvarex.gp.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 表单POST请求，回调切回主线程
 */
public class UhttpUtil {

    /**
     * One client serves every request, so its connection and thread pools are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void post(String url, Map<String, String> params, final UcallBack callBack) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values become empty strings, so a map of {"a": null} posts a=.
            body.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url).post(body.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onError(call, e, 0);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // A non-2xx status becomes an IOException and so takes the same onError path
                    // as a network failure; HTTP 500 reaches the callback as "HTTP 500".
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The body is read here on the worker thread, and only the resulting string
                    // crosses to the main thread.
                    final String text = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onResponse(text, 0);
                        }
                    });
                } catch (IOException e) {
                    // Reuses the failure path, which posts onError to the main thread.
                    onFailure(call, e);
                } finally {
                    // Closing in finally releases the response on every path, errors included.
                    response.close();
                }
            }
        });
    }
}
