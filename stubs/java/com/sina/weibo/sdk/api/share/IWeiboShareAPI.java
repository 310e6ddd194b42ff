package com.sina.weibo.sdk.api.share;

// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api). The vendor SDK is not served by any
// package registry, so this is a plain stand-in written from its only caller, ShareMenu: only
// the members it uses.

import android.app.Activity;

/**
 * 微博分享接口
 */
public interface IWeiboShareAPI {

    boolean registerApp();

    boolean isWeiboAppInstalled();

    boolean isWeiboAppSupportAPI();

    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);
}
