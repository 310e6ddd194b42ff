/*
 * Shows a list of pictures in a swipeable pager, one full-page ImageView per picture, with a title
 * giving the current position out of the total. showPictureViewActivity copies the list into an
 * ArrayList so it travels as one serializable extra, together with a start position counted from
 * 1. onCreate reads both, builds the pager, jumps to the start page and sets the title. After
 * that, every page change rewrites the title.
 */
package com.obletec.cmlearning.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.Pic;
import com.obletec.cmlearning.util.CMImageLoadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览：左右滑动查看话题或评论的图片，服务器图片和本地图片都可显示
 */
public class PictureViewerActivity extends AbstractActivity {

    private ImageButton mIbtnBack;
    private TextView mTvTitle;
    private ViewPager mViewPager;

    private List<Pic> mPics;

    /**
     * 跳转到图片浏览Activity
     *
     * @param context
     * @param pics     图片列表
     * @param position 点击的图片位置，从1开始
     */
    public static void showPictureViewActivity(Context context, List<Pic> pics, int position) {
        Intent intent = new Intent(context, PictureViewerActivity.class);
        // The list is copied into an ArrayList because the intent extra needs a Serializable
        // value. The key is the class's simple name, which onCreate reads back.
        intent.putExtra(Pic.class.getSimpleName(), new ArrayList<Pic>(pics));
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_viewer);
        // This has to be read before initUI, because the adapter's getCount uses mPics once it is
        // set on the pager.
        mPics = (List<Pic>) getIntent().getSerializableExtra(Pic.class.getSimpleName());
        initUI();
        // The position extra counts from 1, the pager from 0.
        mViewPager.setCurrentItem(getIntent().getIntExtra("position", 1) - 1);
        // The title is set here as well, because a start position of 1 selects item 0, which is
        // already current, and no page-change callback follows. With a start position of 3 among 5
        // pictures, the pager goes to item 2 and the title reads "3/5".
        showTitle();
    }

    private void initUI() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new PictureAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle();
            }
        });
    }

    /**
     * 标题显示当前位置，例如"2/5"
     */
    private void showTitle() {
        // For example, item 1 of 5 pictures gives "2/5".
        mTvTitle.setText((mViewPager.getCurrentItem() + 1) + "/" + mPics.size());
    }

    class PictureAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPics.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String url = mPics.get(position).getUrl();
            // A local picture (a topic not yet posted) holds a file path, a server picture a URL.
            if (url != null && url.startsWith("/")) {
                url = "file://" + url;
            }
            CMImageLoadUtil.displayImage(url, imageView);
            // MATCH_PARENT in both directions lets FIT_CENTER scale the picture within the whole
            // page.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
