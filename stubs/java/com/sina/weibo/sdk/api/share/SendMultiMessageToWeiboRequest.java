package com.sina.weibo.sdk.api.share;

// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api). The vendor SDK is not served by any
// package registry, so this is a plain stand-in written from its only caller, ShareMenu: only
// the members it uses.

import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * 微博多内容分享请求
 */
public class SendMultiMessageToWeiboRequest {
    public String transaction;
    public WeiboMultiMessage multiMessage;
}
