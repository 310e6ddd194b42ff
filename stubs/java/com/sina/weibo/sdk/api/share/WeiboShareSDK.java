package com.sina.weibo.sdk.api.share;

// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api). The vendor SDK is not served by any
// package registry, so this is a plain stand-in written from its only caller, ShareMenu: only
// the members it uses.
// Weibo is not installed here, so the API answers not installed and sends nothing.

import android.app.Activity;
import android.content.Context;

/**
 * 微博分享接口工厂
 */
public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {

            @Override
            public boolean registerApp() {
                return false;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                return false;
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                return false;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                return false;
            }
        };
    }
}
