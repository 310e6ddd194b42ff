package com.tencent.mm.sdk.openapi;

// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi). The vendor SDK is not served by
// any package registry, so this is a plain stand-in written from its only caller, ShareMenu:
// only the members it uses.

/**
 * 发送消息到微信
 */
public class SendMessageToWX {

    /**
     * 发送请求
     */
    public static class Req {
        /**
         * 分享到会话
         */
        public static final int WXSceneSession = 0;
        /**
         * 分享到朋友圈
         */
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
