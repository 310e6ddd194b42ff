/*
 * Shows a swipeable series of text pages, one centered TextView per entry of a string array
 * resource, with a start button on the last page. Callers open it through
 * showIntroductionActivity, which stores the showHome flag in the intent, and onCreate reads that
 * flag back before building the pager. Both the start button and the back key end in finish, which
 * records the introduction as read and, when the flag is set, opens the home screen before
 * closing.
 */
package com.obletec.cmlearning.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.util.UIUtils;

/**
 * 功能介绍，左右滑动翻页，最后一页点击开始使用结束
 */
public class IntroductionActivity extends AbstractActivity {

    ViewPager mViewPager;
    Button mBtnStart;

    String[] mPages;

    /**
     * 结束后是否进入主页
     */
    boolean mShowHome;

    /**
     * 看完介绍后进入主页
     */
    public static void showIntroductionActivity(Activity activity) {
        // The one-argument form always asks for the home screen once the introduction is closed.
        showIntroductionActivity(activity, true);
    }

    /**
     * @param showHome true时看完介绍后进入主页，false时回到原来的页面
     */
    public static void showIntroductionActivity(Activity activity, boolean showHome) {
        Intent intent = new Intent(activity, IntroductionActivity.class);
        intent.putExtra("showHome", showHome);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        // The default is false, so an intent started without this extra just closes and returns to
        // whatever screen started it.
        mShowHome = getIntent().getBooleanExtra("showHome", false);
        initUI();
    }

    private void initUI() {
        // The array is loaded before the adapter is attached, because getCount and instantiateItem
        // both index into it.
        mPages = getResources().getStringArray(R.array.introduction_pages);

        mBtnStart = (Button) findViewById(R.id.btn_start);
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.vp_introduction);
        mViewPager.setAdapter(new IntroductionAdapter());
        // Visibility changes only when a page is selected, so before any swipe the button keeps
        // whatever visibility the layout gives it. With 5 pages, only position 4 shows it.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // 开始按钮只在最后一页显示
                mBtnStart.setVisibility(position == mPages.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * 开始按钮和返回键都会结束介绍：标记已读，需要时进入主页
     */
    @Override
    public void finish() {
        // The flag is written before the optional home screen opens and before super.finish, so
        // every way out of this screen records it.
        CMPreferenceManager.getInstance().setIntroductionRead(true);
        if (mShowHome) {
            HomeActivity.showHomeActivity(mContext);
        }
        super.finish();
    }

    class IntroductionAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the TextView itself, so identity comparison is enough to match a
            // page to its view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView textView = new TextView(mContext);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(UIUtils.getColor(R.color.dark_gray));
            textView.setTextSize(20);
            textView.setText(mPages[position]);
            container.addView(textView);
            return textView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // This pairs with instantiateItem: the view added there is removed when the pager
            // drops that page.
            container.removeView((View) object);
        }
    }
}
