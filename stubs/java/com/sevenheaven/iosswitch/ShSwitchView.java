/*
 * Draws a rounded track, grey when off and green when on, with a white knob at the matching end,
 * and asks for 52 by 32 dp. A tap flips the state and then calls the listener; setOn only sets the
 * state and redraws, and ignores animated.
 */
package com.sevenheaven.iosswitch;

// Stand-in for the outside iOS-style switch view com.sevenheaven.iosswitch.ShSwitchView, which no
// package registry serves. Written from its callers (SettingActivity and activity_setting.xml):
// only the members they call. A tap toggles it and tells the listener; setOn does not.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关控件：关时灰色轨道，开时绿色轨道，白色圆钮在左（关）或右（开）
 */
public class ShSwitchView extends View {

    /**
     * 用户点击改变开关状态时回调
     */
    public interface OnSwitchStateChangeListener {
        void onSwitchStateChange(boolean isOn);
    }

    private static final int COLOR_TRACK_OFF = 0xFFBDBDBD;
    private static final int COLOR_TRACK_ON = 0xFF4CAF50;
    private static final int COLOR_KNOB = 0xFFFFFFFF;

    private boolean mOn;
    private OnSwitchStateChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public ShSwitchView(Context context) {
        this(context, null);
    }

    public ShSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
        mListener = listener;
    }

    public void setOn(boolean on) {
        setOn(on, false);
    }

    /**
     * 设置状态，不回调监听；animated 在此处不做动画
     */
    public void setOn(boolean on, boolean animated) {
        mOn = on;
        invalidate();
    }

    @Override
    public boolean performClick() {
        mOn = !mOn;
        invalidate();
        boolean handled = super.performClick();
        if (mListener != null) {
            mListener.onSwitchStateChange(mOn);
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (32 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float radius = h / 2;
        mPaint.setColor(mOn ? COLOR_TRACK_ON : COLOR_TRACK_OFF);
        mRect.set(0, 0, w, h);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        mPaint.setColor(COLOR_KNOB);
        float knobX = mOn ? w - radius : radius;
        canvas.drawCircle(knobX, radius, radius - 3, mPaint);
    }
}
