/*
 * Tab host that keeps one fragment per tab in a given container and switches by hiding the old
 * fragment and showing the new one. setup must run before addTab; after that, onTabChanged
 * receives every tab switch and forwards it to the caller's listener. Fragment switching runs only
 * while attached. onAttachedToWindow shows the current tab's fragment, creating it on first use,
 * and mLastTab records which fragment is showing.
 */
package com.obletec.cmlearning.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * 与support包FragmentTabHost用法相同（setup、addTab、setCurrentTabByTag……），
 * 但切换tab时只hide/show fragment，不detach/attach，各tab的fragment及其view一直保留，
 * 不会重复执行onCreateView/onViewCreated。
 * 布局中须有android:id/tabs的TabWidget和android:id/tabcontent的FrameLayout，
 * fragment放在setup传入的containerId中。
 */
public class CMFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
    /**
     * One entry per added tab, in the order added, matched to tab ids by tag.
     */
    private final ArrayList<TabInfo> mTabs = new ArrayList<>();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    /**
     * The caller's listener; the TabHost itself keeps this object as its own listener.
     */
    private TabHost.OnTabChangeListener mOnTabChangeListener;
    /**
     * The tab whose fragment is currently shown, null before the first switch; doTabChanged hides
     * its fragment on the next switch.
     */
    private TabInfo mLastTab;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; switches made while it is false
     * only reach the listener.
     */
    private boolean mAttached;

    private static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        /**
         * Set when found by tag in addTab, or created on first display; never cleared afterwards.
         */
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    /**
     * tab的内容由fragment显示，TabHost自己的内容区只放空view
     */
    private static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // A zero-size placeholder, since the fragment in the container draws the tab's
            // content.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public CMFragmentTabHost(Context context) {
        super(context);
    }

    public CMFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 须在addTab之前调用
     */
    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        mContext = context;
        mFragmentManager = manager;
        mContainerId = containerId;
        // Calls super directly, because the override below only stores the caller's listener.
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(TabHost.OnTabChangeListener l) {
        mOnTabChangeListener = l;
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // Set before addTab(tabSpec), which requires the spec to have content.
        tabSpec.setContent(new DummyTabFactory(mContext));
        String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, clss, args);

        // 恢复状态时fragment已由FragmentManager重建：先隐藏，由当前tab决定显示哪个
        info.fragment = mFragmentManager.findFragmentByTag(tag);
        if (info.fragment != null && !info.fragment.isHidden()) {
            // Commits right away so a restored fragment is hidden before doTabChanged decides
            // which one to show.
            mFragmentManager.beginTransaction().hide(info.fragment).commit();
        }

        mTabs.add(info);
        // Adding the first tab makes it the current tab, which fires onTabChanged.
        addTab(tabSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        // 显示当前tab的fragment（第一次显示时才创建）
        FragmentTransaction ft = doTabChanged(getCurrentTabTag());
        if (ft != null) {
            ft.commit();
            // Runs the commit now, so the current fragment exists as soon as the host is attached.
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Before attachment, the fragment change is left to onAttachedToWindow, which reads the
        // current tab at that point.
        if (mAttached) {
            FragmentTransaction ft = doTabChanged(tabId);
            if (ft != null) {
                ft.commit();
            }
        }
        if (mOnTabChangeListener != null) {
            mOnTabChangeListener.onTabChanged(tabId);
        }
    }

    /**
     * 隐藏上一个tab的fragment，显示（或创建）tabId的fragment；tab未变时返回null
     */
    private FragmentTransaction doTabChanged(String tabId) {
        TabInfo newTab = null;
        for (TabInfo tab : mTabs) {
            // There is no break, so with repeated tags the last match wins; an unknown id leaves
            // newTab null.
            if (tab.tag.equals(tabId)) {
                newTab = tab;
            }
        }
        // Selecting the same tab again, or still having no tab, needs no transaction.
        if (mLastTab == newTab) {
            return null;
        }
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (mLastTab != null && mLastTab.fragment != null) {
            ft.hide(mLastTab.fragment);
        }
        if (newTab != null) {
            if (newTab.fragment == null) {
                // On first display, creates the fragment from its class name and args and adds it
                // under the tab tag, which is how addTab finds it again after a restore.
                newTab.fragment = Fragment.instantiate(mContext, newTab.clss.getName(), newTab.args);
                ft.add(mContainerId, newTab.fragment, newTab.tag);
            } else {
                ft.show(newTab.fragment);
            }
        }
        mLastTab = newTab;
        return ft;
    }
}
