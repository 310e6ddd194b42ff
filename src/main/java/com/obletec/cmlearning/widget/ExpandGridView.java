/*
 * Makes the grid as tall as all of its rows by measuring it against an almost unlimited AT_MOST
 * height instead of the parent's height.
 */
package com.obletec.cmlearning.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 在ScrollView等滚动容器中展开全部内容的GridView（高度为全部行的高度，自身不滚动）
 */
public class ExpandGridView extends GridView {

    public ExpandGridView(Context context) {
        super(context);
    }

    public ExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifted right by two because a MeasureSpec keeps its mode in the top two bits of the
        // int.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
