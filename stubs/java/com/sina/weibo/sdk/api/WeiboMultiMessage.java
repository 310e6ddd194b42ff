package com.sina.weibo.sdk.api;

// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api). The vendor SDK is not served by any
// package registry, so this is a plain stand-in written from its only caller, ShareMenu: only
// the members it uses.

/**
 * 微博多内容消息
 */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject mediaObject;
}
