/*
 * Makes the list as tall as all of its items by measuring it against an almost unlimited AT_MOST
 * height instead of the parent's height.
 */
package com.obletec.cmlearning.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 在ScrollView等滚动容器中展开全部内容的ListView（高度为全部条目的高度，自身不滚动）
 */
public class ExpandListView extends ListView {

    public ExpandListView(Context context) {
        super(context);
    }

    public ExpandListView(Context context, AttributeSet attrs) {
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
