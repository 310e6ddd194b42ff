/*
 * Shows one web page for the lesson category saved in CMPreferenceManager and lets the user switch
 * category from the title. When the view is created it loads the category id and name arrays,
 * binds the widgets and their listeners, then picks the URL, title and home-button visibility from
 * the saved category. Index i of the id array, index i of the name array and the i-th URL constant
 * describe the same category, with index 0 the one shown with no home button. The current URL is
 * kept in mUrl so pull-to-refresh reloads whatever page the category chose.
 */
package com.obletec.cmlearning.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractFragment;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.ui.lesson.LessonSearchActivity;
import com.obletec.cmlearning.widget.CMWebView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

/**
 * 优选课程碎片
 * <p>
 * Shows a web page for the lesson category stored in preferences; the stored category picks
 * the URL, the title text and whether the home button is shown.
 */
public class ChosenLessonFragment extends AbstractFragment {

    public final static String TAG = ChosenLessonFragment.class.getSimpleName();

    // 综合、英语、中小学、职业、少儿
    public final static String SYNTHETIC_URL = CMRequestManager.DEBUG ? "http://203.0.113.10:9100/client/p/test_ios.jsp" : "http://wap.portal.example/client/p/hp_new.jsp#";
    /**
     * Each category URL is fixed once, when the class is loaded, by CMRequestManager.DEBUG; the
     * category ids come instead from the preference read in initCategory, so the two switches are
     * independent.
     */
    public final static String ENGLISH_URL = CMRequestManager.DEBUG ? "http://203.0.113.10:9100/client/p/test_yywy.jsp" : "http://wap.portal.example/client/p/channel_yy_new.jsp#";
    public final static String SCHOOL_URL = CMRequestManager.DEBUG ? "http://203.0.113.10:9100/client/p/test_zxx.jsp" : "http://wap.portal.example/client/p/channel_mp_new.jsp#";
    public final static String CAREER_URL = CMRequestManager.DEBUG ? "http://203.0.113.10:9100/client/p/test_zyjy.jsp" : "http://wap.portal.example/client/p/channel_zyts.jsp#";
    public final static String KID_URL = CMRequestManager.DEBUG ? "http://203.0.113.10:9100/client/p/test_yejy.jsp" : "http://wap.portal.example/client/p/channel_ce1.jsp#";

    public final static String DEBUG_SYNTHETIC_URL = "http://203.0.113.10:9100/client/p/test_ios.jsp";
    public final static String DEBUG_ENGLISH_URL = "http://203.0.113.10:9100/client/p/test_yywy.jsp";
    public final static String DEBUG_SCHOOL_URL = "http://203.0.113.10:9100/client/p/test_zxx.jsp";
    public final static String DEBUG_CAREER_URL = "http://203.0.113.10:9100/client/p/test_zyjy.jsp";
    public final static String DEBUG_KID_URL = "http://203.0.113.10:9100/client/p/test_yejy.jsp";

    public final static String RELEASE_SYNTHETIC_URL = "http://wap.portal.example/client/p/hp_new.jsp#";
    public final static String RELEASE_ENGLISH_URL = "http://wap.portal.example/client/p/channel_yy_new.jsp#";
    public final static String RELEASE_SCHOOL_URL = "http://wap.portal.example/client/p/channel_mp_new.jsp#";
    public final static String RELEASE_CAREER_URL = "http://wap.portal.example/client/p/channel_zyts.jsp#";
    public final static String RELEASE_KID_URL = "http://wap.portal.example/client/p/channel_ce1.jsp#";

    /**
     * Parallel arrays read at indexes 0 to 4 in the same order as the URL constants, so each
     * resource array needs at least five entries for every branch that is reached.
     */
    private String[] mCategoryId;
    private String[] mCategoryName;

    /**
     * The page last chosen for the current category; the refresh listener reloads this value
     * rather than the web view's current page.
     */
    private String mUrl;

    private CMWebView mWebView;
    private ProgressBar mProgressBar;
    private SwipyRefreshLayout mSwipyRefreshLayout;
    private TextView mTvTitle;
    private ImageButton mIbtnHome, mIbtnSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with no parent and the framework adds the returned view itself.
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_chosen_lesson, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initCategory must run first because initURL compares against mCategoryId, and initUI
        // must run before initURL because initURL writes to the title, home button and web view.
        initCategory();
        initUI(view);
        initURL();
    }

    /**
     * Maps the saved category to a URL, title and home-button state, then loads the page and opens
     * ChosenHintActivity.
     */
    private void initURL() {
        String lessonCategory = CMPreferenceManager.getInstance().getLessonCategory();
        // An empty or null saved category takes the else branch, which stores id 0 and calls this
        // method again; that second call takes the first branch when id 0 is not empty.
        if (!TextUtils.isEmpty(lessonCategory)) {
            // Example: if the saved value equals mCategoryId[2], the page is SCHOOL_URL, the title
            // is mCategoryName[2] and the home button is visible.
            if (lessonCategory.equals(mCategoryId[0])) {
                mUrl = SYNTHETIC_URL;
                mTvTitle.setText(mCategoryName[0]);
                mIbtnHome.setVisibility(View.GONE);
            } else if (lessonCategory.equals(mCategoryId[1])) {
                mUrl = ENGLISH_URL;
                mTvTitle.setText(mCategoryName[1]);
                mIbtnHome.setVisibility(View.VISIBLE);
            } else if (lessonCategory.equals(mCategoryId[2])) {
                mUrl = SCHOOL_URL;
                mTvTitle.setText(mCategoryName[2]);
                mIbtnHome.setVisibility(View.VISIBLE);
            } else if (lessonCategory.equals(mCategoryId[3])) {
                mUrl = CAREER_URL;
                mTvTitle.setText(mCategoryName[3]);
                mIbtnHome.setVisibility(View.VISIBLE);
            } else if (lessonCategory.equals(mCategoryId[4])) {
                mUrl = KID_URL;
                mTvTitle.setText(mCategoryName[4]);
                mIbtnHome.setVisibility(View.VISIBLE);
            }
            mWebView.loadUrl(mUrl);

            // Runs on every call that finds a saved category, including reloads from
            // onActivityResult.
            ChosenHintActivity.showChosenHintActivity(getActivity());
        } else {
            CMPreferenceManager.getInstance().setLessonCategory(mCategoryId[0]);
            initURL();
        }
    }

    /**
     * The id array depends on the debug-platform preference, while the display names come from one
     * shared array for both platforms.
     */
    private void initCategory() {
        boolean debug = CMPreferenceManager.getInstance().getDebugPlatform();
        if (debug) {
            mCategoryId = getResources().getStringArray(R.array.debug_lesson_category_id);
        } else {
            mCategoryId = getResources().getStringArray(R.array.release_lesson_category_id);
        }

        mCategoryName = getResources().getStringArray(R.array.lesson_category_name);
    }

    private void initUI(View view) {
        mIbtnSearch = (ImageButton) view.findViewById(R.id.ibtn_search);
        mIbtnSearch.setOnClickListener(mOnClickListener);
        mIbtnHome = (ImageButton) view.findViewById(R.id.ibtn_home);
        mIbtnHome.setOnClickListener(mOnClickListener);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        mSwipyRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
                // The reload and the end of the refresh spinner are posted to the activity's UI
                // thread, so the web view is only touched there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(mUrl);
                        mSwipyRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });

        mWebView = (CMWebView) view.findViewById(R.id.webview);
        // The web view receives the refresh layout as well as owning its own page state.
        mWebView.setSwipyRefreshLayout(mSwipyRefreshLayout);
        // With this set to true, CMWebView is told to open links in a new activity instead of
        // replacing this category page.
        mWebView.setOpenInNewActivity(true);

        mWebView.setICMWebView(new CMWebView.ICMWebView() {
            @Override
            public void onReceiveTitle(String title) {

            }

            @Override
            public void onReceiveProgress(int newProgress) {
                // At 100 the bar is hidden; any other value shows it at that value, e.g. 40 shows
                // a bar at 40.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                }
            }
        });

        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mTvTitle.setOnClickListener(mOnClickListener);
    }

    /**
     * One listener serves three views, told apart by identity against the bound fields.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mIbtnSearch) {
                LessonSearchActivity.showLessonSearchActivity(getActivity());
            } else if (v == mTvTitle) {
                showChooseCategory();
            } else if (v == mIbtnHome) {
                // The home button stores category 0 in preferences as well as loading it, so
                // initURL will later restore category 0.
                CMPreferenceManager.getInstance().setLessonCategory(mCategoryId[0]);
                mUrl = SYNTHETIC_URL;
                // History is cleared before loading, so the web view does not keep pages from the
                // previous category behind the new one.
                mWebView.clearHistory();
                mWebView.loadUrl(mUrl);
                mTvTitle.setText(mCategoryName[0]);
                mIbtnHome.setVisibility(View.GONE);
            }
        }
    };

    private void showChooseCategory() {
        // The popup receives the saved category and the title view; each callback below loads the
        // matching URL, clears history, sets the title and shows the home button for every
        // category except index 0.
        ChooseCategoryPopupWindow.showChooseCategory(getActivity(), mTvTitle, CMPreferenceManager.getInstance().getLessonCategory(), new ChooseCategoryPopupWindow.IChooseCategory() {
            @Override
            public void onChooseSynthetic() {
                mUrl = SYNTHETIC_URL;
                mWebView.clearHistory();
                mWebView.loadUrl(mUrl);
                mTvTitle.setText(mCategoryName[0]);
                mIbtnHome.setVisibility(View.GONE);
            }

            @Override
            public void onChooseEnglish() {
                mUrl = ENGLISH_URL;
                mWebView.clearHistory();
                mWebView.loadUrl(mUrl);
                mTvTitle.setText(mCategoryName[1]);
                mIbtnHome.setVisibility(View.VISIBLE);
            }

            @Override
            public void onChooseSchool() {
                mUrl = SCHOOL_URL;
                mWebView.clearHistory();
                mWebView.loadUrl(mUrl);
                mTvTitle.setText(mCategoryName[2]);
                mIbtnHome.setVisibility(View.VISIBLE);
            }

            @Override
            public void onChooseCareer() {
                mUrl = CAREER_URL;
                mWebView.clearHistory();
                mWebView.loadUrl(mUrl);
                mTvTitle.setText(mCategoryName[3]);
                mIbtnHome.setVisibility(View.VISIBLE);
            }

            @Override
            public void onChooseKid() {
                mUrl = KID_URL;
                mWebView.clearHistory();
                mWebView.loadUrl(mUrl);
                mTvTitle.setText(mCategoryName[4]);
                mIbtnHome.setVisibility(View.VISIBLE);
            }
        }, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 10000 with RESULT_OK triggers a reload; initURL then re-reads the saved
        // category and reapplies the URL, title and home button.
        if (requestCode == 10000 && resultCode == Activity.RESULT_OK) {
            initURL();
        }
    }
}
