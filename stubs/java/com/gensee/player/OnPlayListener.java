package com.gensee.player;

// Stand-in for the GenSee live SDK's player callbacks. The vendor SDK is not served by any
// package registry, so this is a plain stand-in written from its only caller, RTPlayerFragment:
// only the callbacks it handles.

/**
 * 直播播放回调
 */
public interface OnPlayListener {

    /**
     * 加入直播的结果
     */
    void onJoin(boolean success);

    /**
     * 已离开直播
     */
    void onLeave();
}
