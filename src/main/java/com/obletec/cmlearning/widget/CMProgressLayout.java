/*
 * Centered vertical panel with a spinner above a white message line, built in code by init from
 * both constructors. setMessage changes only the text.
 */
package com.obletec.cmlearning.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obletec.cmlearning.R;

/**
 * 小的进度提示：半透明深色底上一个转圈和一行提示文字（setMessage）
 */
public class CMProgressLayout extends LinearLayout {
    /**
     * Created in init, so setMessage works right after construction.
     */
    private TextView mTvMessage;

    public CMProgressLayout(Context context) {
        super(context);
        init();
    }

    public CMProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The margin dimension serves as both the inner padding and the gap between the spinner
        // and the text.
        int padding = getResources().getDimensionPixelSize(R.dimen.margin);
        // 布局中没有指定背景时用半透明深色底
        if (getBackground() == null) {
            setBackgroundResource(R.color.progress_layout_bg);
            // Padding is set only together with the default background, so a layout that sets its
            // own background keeps its own padding.
            setPadding(padding, padding, padding, padding);
        }

        ProgressBar progressBar = new ProgressBar(getContext());
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mTvMessage = new TextView(getContext());
        mTvMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        // Uses COMPLEX_UNIT_PX because getDimension already returns pixels; the default sp unit
        // would scale the size a second time.
        mTvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Spaces the text below the spinner by the same margin.
        params.topMargin = padding;
        addView(mTvMessage, params);
    }

    /**
     * 设置提示文字
     */
    public void setMessage(int resId) {
        mTvMessage.setText(resId);
    }
}
