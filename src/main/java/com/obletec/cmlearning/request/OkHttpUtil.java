/*
 * Routes every request through one shared OkHttp client, so all calls reuse its connection pool
 * and dispatcher. Requests run asynchronously and can be cancelled together by the tag set on
 * them.
 */
package com.obletec.cmlearning.request;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

/**
 * 全局共用一个OkHttpClient
 */
public class OkHttpUtil {
    private static final OkHttpClient mOkHttpClient = new OkHttpClient();

    /**
     * 异步发送请求，callback在OkHttp的线程回调
     */
    public static void enqueue(Request request, Callback callback) {
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * 取消tag相同的请求
     */
    public static void cancel(Object tag) {
        mOkHttpClient.cancel(tag);
    }
}
