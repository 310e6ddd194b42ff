package com.gensee.player;

// Stand-in for the GenSee live SDK's player. The vendor SDK is not served by any package
// registry, so this is a plain stand-in written from its only caller, RTPlayerFragment: only the
// members it calls. It connects to nothing and renders nothing: join answers joined at once and
// leave answers left, both on the calling thread.

import android.content.Context;

import com.gensee.view.GSVideoView;

/**
 * 直播播放器（替身）
 */
public class Player {

    private OnPlayListener listener;
    private boolean joined;

    /**
     * 设置直播画面显示控件
     */
    public void setGSVideoView(GSVideoView videoView) {
    }

    /**
     * 加入直播
     */
    public void join(Context context, String url, OnPlayListener listener) {
        this.listener = listener;
        joined = true;
        listener.onJoin(true);
    }

    /**
     * 离开直播
     */
    public void leave() {
        if (joined) {
            joined = false;
            listener.onLeave();
        }
    }

    public boolean isJoined() {
        return joined;
    }
}
