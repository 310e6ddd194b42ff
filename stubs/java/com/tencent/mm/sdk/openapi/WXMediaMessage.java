package com.tencent.mm.sdk.openapi;

// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi). The vendor SDK is not served by
// any package registry, so this is a plain stand-in written from its only caller, ShareMenu:
// only the members it uses.

/**
 * 微信多媒体消息
 */
public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public WXWebpageObject mediaObject;
}
