package com.tencent.mm.sdk.openapi;

// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi). The vendor SDK is not served by
// any package registry, so this is a plain stand-in written from its only caller, ShareMenu:
// only the members it uses.
// WeChat is not installed here, so the API answers not installed and sends nothing.

import android.content.Context;

/**
 * 微信接口工厂
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {

            @Override
            public boolean registerApp(String appId) {
                return false;
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return false;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                return false;
            }
        };
    }
}
