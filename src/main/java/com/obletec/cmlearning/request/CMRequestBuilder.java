/*
 * Request.Builder whose addToken stamps the client, device, network, channel and session headers.
 * Its url and post return this subclass, so addToken can be chained after them.
 */
package com.obletec.cmlearning.request;

import android.text.TextUtils;

import com.obletec.cmlearning.util.DeviceUtil;
import com.obletec.cmlearning.util.NetworkUtil;
import com.obletec.cmlearning.util.PackageUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class CMRequestBuilder extends Request.Builder {
    public static final String API_VERSION = "1.5";

    public CMRequestBuilder addToken() {
        addHeader("Client-Agent", DeviceUtil.getClientAgent());
        addHeader("APIVersion", API_VERSION);
        addHeader("ClientHash", DeviceUtil.getClientHash());
        addHeader("CMLearningApplication", DeviceUtil.getDeviceId());
        // The bearer header is WLAN when Wi-Fi is available and UNKNOWN in every other case.
        if (NetworkUtil.isWifiAvailable()) {
            addHeader("x-up-bear-typ", "WLAN");
        } else {
            addHeader("x-up-bear-typ", "UNKNOWN");
        }
        addHeader("sub_version", "Young");
        if (!TextUtils.isEmpty(PackageUtil.getUmengChannelFromManifest())) {
            addHeader("X-Channel-Code", PackageUtil.getUmengChannelFromManifest());
        }

        // Session headers follow UserManager: each is sent only when its value is set, so none
        // appear before login, and userid is sent only for a user id above 0.
        if (!TextUtils.isEmpty(UserManager.getInstance().getTokenId())) {
            addHeader("tokenId", UserManager.getInstance().getTokenId());
        }
        if (!TextUtils.isEmpty(UserManager.getInstance().gettId())) {
            addHeader("tId", UserManager.getInstance().gettId());
        }
        if (UserManager.getInstance().getUser() != null &&
                0 < UserManager.getInstance().getUser().getId()) {
            addHeader("userid", "" + UserManager.getInstance().getUser().getId());
        }
        return this;
    }

    /**
     * Overridden only to narrow the return type. Because addHeader appends, calling addToken twice
     * repeats each header.
     */
    public CMRequestBuilder url(String url) {
        super.url(url);
        return this;
    }

    public CMRequestBuilder post(RequestBody requestBody) {
        super.post(requestBody);

        return this;
    }

}
