package com.gensee.view;

// Stand-in for the GenSee live SDK's video view com.gensee.view.GSVideoView. The vendor SDK is
// not served by any package registry, so this is a plain stand-in written from its callers
// (AbstractPlayerFragment, RTPlayerFragment and the player layout): a View that renders nothing.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 直播视频显示控件（替身：不绘制任何内容）
 */
public class GSVideoView extends View {

    public GSVideoView(Context context) {
        super(context);
    }

    public GSVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
