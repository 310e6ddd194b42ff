/*
 * Hosts a CMWebView that loads one of two pages chosen by the "type" argument, and sets the title
 * to match. Pulling the swipe layout reloads the page, and the progress bar follows load progress
 * until 100. The search button opens LessonSearchActivity. In chosen mode, every view creation
 * also launches SplashActivity or IntroductionActivity, depending on whether the introduction has
 * been read.
 */
package com.obletec.cmlearning.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractFragment;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.ui.lesson.LessonSearchActivity;
import com.obletec.cmlearning.widget.CMWebView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

public class YoungContentFragment extends AbstractFragment {
    public static final String TAG = YoungContentFragment.class.getSimpleName();
    /**
     * Argument key. Its value must be TYPE_CATEGORY or TYPE_CHOSEN. Any other value loads nothing
     * and keeps the layout's title. initData needs an arguments bundle to be set.
     */
    public static final String TYPE = "type";
    public static final String TYPE_CATEGORY = "category";
    public static final String TYPE_CHOSEN = "chosen";

    public final String CHOSEN_URL = "http://wap.learning.example/client/p/mgqc.jsp";
    public final String CATEGORY_URL = "http://wap.learning.example/client/t/zt_kcfl.jsp";

    SwipyRefreshLayout mSwipyRefreshLayout;
    ProgressBar        mProgressBar;
    CMWebView          mCMWebView;
    TextView           mTvTitle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_young_content, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUI(view);
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the web view when the fragment is destroyed.
        mCMWebView.destroy();
    }

    private void initUI(View view) {
        view.findViewById(R.id.ibtn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LessonSearchActivity.showLessonSearchActivity(getActivity());
            }
        });

        mTvTitle = (TextView) view.findViewById(R.id.tv_title);

        mSwipyRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
                // Stops the pull spinner at once. The progress bar then shows the reload instead.
                mSwipyRefreshLayout.setRefreshing(false);
                mCMWebView.reload();
            }
        });

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        mCMWebView = (CMWebView) view.findViewById(R.id.webview);
        mCMWebView.setOpenInNewActivity(true);
        mCMWebView.setSwipyRefreshLayout(mSwipyRefreshLayout);
        mCMWebView.setICMWebView(new CMWebView.ICMWebView() {
            @Override
            public void onReceiveTitle(String title) {

            }

            @Override
            public void onReceiveProgress(int progress) {
                // Progress 100 hides the bar. Any other value shows it at that level, for example
                // 40 shows it at 40.
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                }
            }
        });
    }

    private void initData() {
        if (TYPE_CATEGORY.equals(getArguments().getString(TYPE))) {
            mCMWebView.loadUrl(CATEGORY_URL);
            mTvTitle.setText(R.string.lesson_category);
        } else  if (TYPE_CHOSEN.equals(getArguments().getString(TYPE))) {
            mCMWebView.loadUrl(CHOSEN_URL);
            mTvTitle.setText(R.string.chosen_class);

            // Runs on each initData call in chosen mode, so a recreated view launches one of these
            // screens again.
            if (CMPreferenceManager.getInstance().getIntroductionRead()) {
                SplashActivity.showSplashActivity(getActivity());
            } else {
                IntroductionActivity.showIntroductionActivity(getActivity(), false);
            }
        }
    }
}
