/*
 * Base OkHttp callback that routes each response to a server-error hook, a relogin, or the
 * subclass's onResponse(String). Non-200 codes raise a toast and call onServerError. For a 200
 * response, the JSON is checked, first as a Result and then as a bare ResultInfo, for a verify
 * failure. onVerifyFail parks the request and its callback in a static map shared by all instances
 * and may start one login with the stored credentials. After that login succeeds, each parked
 * request is rebuilt with fresh tId and tokenId headers and enqueued again.
 */
package com.obletec.cmlearning.request;

import android.text.TextUtils;

import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.util.GsonUtil;
import com.obletec.cmlearning.util.LogUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用Callback
 */
public abstract class CMCallback implements Callback {
    public final static String TAG = CMCallback.class.getSimpleName();
    /**
     * 正在重新登录时，需要拦截所有请求，重新登录之后，再发送请求。
     */
    private static HashMap<Request, Callback> cachedRequests = new HashMap<>();
    /**
     * Time of the last successful relogin. It starts at 0, so the first verify failure always
     * passes the 60-second check in onVerifyFail.
     */
    private static long lastLoginMillis;

    @Override
    public void onFailure(final Request request, final IOException e) {
        LogUtil.e(request.urlString(), e);
    }

    @Override
    public void onResponse(final Response response) throws IOException {
        String resBody = response.body().string();

        LogUtil.d(response.request().urlString(), resBody);

        if (response.code() != 200) {
            UIUtils.showLongToast(response.request().urlString() + ":" + response.code());
            onServerError();
        } else {
            // Set by either parse when the server reports a verify failure. It keeps that body
            // from reaching the subclass, because the request is replayed after relogin instead.
            boolean verifyFail = false;
            try {
                Type type = new TypeToken<Result<?>>() {
                }.getType();
                Result<?> res = GsonUtil.fromJson(resBody, type);
                // If the body is not a Result, or has no resultInfo, the parse or this call
                // throws, and the catch tries the bare ResultInfo shape.
                if (res.getResultInfo().isVerifyFail()) {
                    onVerifyFail(response.request());
                    verifyFail = true;
                }
            } catch (Exception e) {
                try {
                    Type type = new TypeToken<Result.ResultInfo>() {
                    }.getType();
                    Result.ResultInfo res = GsonUtil.fromJson(resBody, type);
                    if (res.isVerifyFail()) {
                        onVerifyFail(response.request());
                        verifyFail = true;
                    }
                } catch (Exception notResultInfo) {
                    // 既不是Result也不是ResultInfo，交给onResponse处理
                }
            } finally {
                // Runs for every 200 response whichever parse succeeded, so bodies of neither
                // shape still reach onResponse(String).
                if (!verifyFail) onResponse(resBody);
            }
        }
    }

    /**
     * 仅出现状态码不是200的情况（LoginCallback在登录回答无法解析时也调用）
     */
    public void onServerError() {
    }

    public abstract void onResponse(String res);

    /**
     * 当服务器返回verifyFail状态，需要用户重新登录.
     */
    public void onVerifyFail(Request request) {
        LogUtil.e(TAG, "verify fail");

        // 拦截所有请求
        synchronized (CMCallback.class) {
            // The request is parked before the login check, so when no login starts it stays
            // parked until some later relogin succeeds.
            cachedRequests.put(request, this);
        }

        // 已登录
        if (UserManager.getInstance().getLoginState() == UserManager.LoginState.LOGIN &&
                !TextUtils.isEmpty(CMPreferenceManager.getInstance().getUsername()) &&
                !TextUtils.isEmpty(CMPreferenceManager.getInstance().getPassword()) &&
                System.currentTimeMillis() - lastLoginMillis >= 60 * 1000) {
            // A relogin starts only if the state is LOGIN, a username and password are stored, and
            // 60000 ms have passed. For example, a verify failure 30 s after the last relogin just
            // waits in the map.
            CMRequestManager.login(CMPreferenceManager.getInstance().getUsername(),
                    CMPreferenceManager.getInstance().getPassword(),
                    new CMRequestManager.LoginCallback() {
                        @Override
                        public void onResult() {
                            lastLoginMillis = System.currentTimeMillis();
                            HashMap<Request, Callback> requests;
                            synchronized (CMCallback.class) {
                                requests = cachedRequests;
                                // Swapping in a new map under the lock lets the loop walk the old
                                // one while new failures park in the fresh map.
                                cachedRequests = new HashMap<>();
                            }
                            // 重新发送拦截的请求
                            for (Map.Entry<Request, Callback> entry : requests.entrySet()) {
                                // Each header is removed before being added again, so the replay
                                // carries only the current values.
                                Request request = entry.getKey();

                                // 带上新的tId和tokenId
                                Request newRq = request.newBuilder()
                                        .removeHeader("tId")
                                        .addHeader("tId", UserManager.getInstance().gettId())
                                        .removeHeader("tokenId")
                                        .addHeader("tokenId", UserManager.getInstance().getTokenId())
                                        .build();
                                OkHttpUtil.enqueue(newRq, entry.getValue());
                            }
                        }

                        @Override
                        public void onResultError(Result.ResultInfo resultInfo) {
                        }

                    });
        }
    }
}
