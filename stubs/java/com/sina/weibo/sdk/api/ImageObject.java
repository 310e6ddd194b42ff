package com.sina.weibo.sdk.api;

// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api). The vendor SDK is not served by any
// package registry, so this is a plain stand-in written from its only caller, ShareMenu: only
// the members it uses.

import android.graphics.Bitmap;

/**
 * 微博图片
 */
public class ImageObject {
    private Bitmap bitmap;

    public void setImageObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
