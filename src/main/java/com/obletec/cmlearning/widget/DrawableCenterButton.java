/*
 * Centres the left drawable and the text as one block. The text is laid out from the left edge,
 * and onDraw then shifts the whole canvas right by half of the unused content width.
 */
package com.obletec.cmlearning.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

/**
 * 左侧图标（drawableLeft）和文字作为一个整体在按钮中居中显示的Button（普通Button的图标贴在左边）
 */
public class DrawableCenterButton extends Button {

    public DrawableCenterButton(Context context) {
        super(context);
        init();
    }

    public DrawableCenterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 从左边开始排，绘制时整体平移到中间
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The block width is the text width plus the icon width plus the drawable padding. For
        // example, a 240px button with 20px padding on each side has 200px of content. A text of
        // 88px, an icon of 24px and 8px of padding make a 120px block. That leaves 80px, so the
        // drawing is shifted by 40px.
        float bodyWidth = getPaint().measureText(getText().toString());
        Drawable left = getCompoundDrawables()[0];
        if (left != null) {
            bodyWidth += left.getBounds().width() + getCompoundDrawablePadding();
        }
        float space = getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth;
        canvas.save();
        // Clamped at 0 so that a block wider than the content area is drawn from the left padding
        // instead of being shifted left.
        canvas.translate(Math.max(0, space / 2), 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
