package com.tencent.mm.sdk.openapi;

// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi). The vendor SDK is not served by
// any package registry, so this is a plain stand-in written from its only caller, ShareMenu:
// only the members it uses.

/**
 * 微信接口
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(SendMessageToWX.Req req);
}
