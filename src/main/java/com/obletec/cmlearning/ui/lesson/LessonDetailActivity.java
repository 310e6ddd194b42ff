/*
 * Shows one lesson and plays its videos. A ContentInfo arrives through the launching Intent, and
 * its content id drives parallel server requests for the lesson detail, recommended lessons, the
 * related group, the chapter catalogue and the comments. Each callback hands its result to the UI
 * thread. The detail response replaces mContentInfo, picks and attaches a player fragment, asks
 * for the default video, and fills the summary and the purchase or start buttons. Three adapters
 * feed the Summary, Catalogue and Comment pages of a ViewPager. Through the IPlayer callbacks the
 * player drives full-screen switching, the start button state and moving to the next chapter.
 * Charged chapters that are not yet ordered go through an order submission and then a purchase
 * screen.
 */
package com.obletec.cmlearning.ui.lesson;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.ChapterInfo;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.CourseComment;
import com.obletec.cmlearning.bean.Group;
import com.obletec.cmlearning.bean.OrderInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.bean.UrlInfo;
import com.obletec.cmlearning.event.LessonCommentEvent;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.PurchaseLessonActivity;
import com.obletec.cmlearning.ui.UserProfileActivity;
import com.obletec.cmlearning.ui.group.GroupDetailActivity;
import com.obletec.cmlearning.ui.player.AbstractPlayerFragment;
import com.obletec.cmlearning.ui.player.PowerPlayerFragment;
import com.obletec.cmlearning.ui.player.RTPlayerFragment;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.DateFormatUtil;
import com.obletec.cmlearning.util.DialogUtil;
import com.obletec.cmlearning.util.LogUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.obletec.cmlearning.widget.ExpandListView;
import com.obletec.cmlearning.widget.ShareMenu;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Acts as the player fragment's IPlayer listener, so the fragment's full-screen, pause, play,
 * finish and purchase events come back to the methods below.
 */
public class LessonDetailActivity extends AbstractActivity implements
        AbstractPlayerFragment.IPlayer {
    /**
     * Used as the log tag when reading the webcast state throws in initSummary.
     */
    public static final String TAG = LessonDetailActivity.class.getSimpleName();

    /**
     * Created only once the lesson detail response arrives, in initPlayer, so it stays null until
     * then; getLessonVideo and getVideo both rely on it being set.
     */
    AbstractPlayerFragment mPlayerFragment;
    /**
     * Starts as the object passed in by the Intent and is replaced by the full server copy in
     * getLessonDetail; every request in this class reads its content id.
     */
    ContentInfo mContentInfo;
    /**
     * The video currently loaded into the player; CatalogueAdapter compares its chapter id to
     * highlight the playing chapter and to find the one after it in playNext.
     */
    UrlInfo mUrlInfo;

    ImageButton mIbtnBack;
    TextView mTvLessonName;
    TextView mTvLessonPrice;
    TextView mTvLessonTeacher;
    TextView mTvLessonOrganization;
    TextView mTvLessonDescription;
    TextView mTvLessonRelativeGroup0;
    TextView mTvLessonRelativeGroup1;
    TextView mTvLessonRelativeGroup2;
    ImageButton mIbtnComment;
    ImageButton mIbtnShare;
    ImageButton mIbtnCollect;
    Button mBtnPurchase;
    Button mBtnStart;

    View mViewSummary;
    View mViewComment;
    ExpandableListView mLvLessonChapter;
    ExpandListView mLvRecommendLesson0;
    ExpandListView mLvRecommendLesson1;
    ExpandListView mLvRecommendLesson2;
    TabLayout mTabLayout;
    ViewPager mViewPager;
    ScrollView mSclSummary;
    RelativeLayout mRlytToolbar;
    LinearLayout mLlytAction;
    SwipyRefreshLayout mSwipyComment;
    ListView mLvLessonComment;
    View mEmptyViewComment;

    CatalogueAdapter mCatalogueAdapter;
    LessonCommentAdapter mLessonCommentAdapter;
    RecommendLessonAdapter mRecommendLessonAdapter;

    /**
     * Entry point for opening a lesson, also used by the recommended-lesson lists to open another
     * instance of this screen. The extra key is the ContentInfo class simple name, the same key
     * initExtra reads back.
     */
    public static void showLessonDetailActivity(Context context,
            ContentInfo contentInfo) {
        Intent intent = new Intent(context, LessonDetailActivity.class);
        intent.putExtra(ContentInfo.class.getSimpleName(), contentInfo);
        context.startActivity(intent);
    }

    /**
     * The order matters: the EventBus registration comes first so comment events are caught;
     * initExtra must set mContentInfo before any request reads its id; initUI must create the
     * views and adapters before initData starts requests whose callbacks write into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_detail);
        EventBus.getDefault().register(this);
        initExtra();
        initUI();
        initData();
    }

    /**
     * Unregisters from the default EventBus so the bus no longer delivers LessonCommentEvent to
     * this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only a RESULT_OK answer to request code 10000 is handled: the lesson is marked as ordered in
     * memory, the start button replaces the purchase button, and the video is requested again so
     * the player can load it now that it is ordered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000 && resultCode == RESULT_OK) {
            mContentInfo.getContentExtInfo().setIsOrdered("1");
            mBtnPurchase.setVisibility(View.GONE);
            mBtnStart.setVisibility(View.VISIBLE);
            getLessonVideo();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 应用运行时，配置发生变化时，系统会调用此方法
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the serializable ContentInfo stored by showLessonDetailActivity; the activity expects
     * this extra to be present, since the requests read its id right away.
     */
    private void initExtra() {
        mContentInfo = (ContentInfo) getIntent().getSerializableExtra(ContentInfo.class.getSimpleName());
    }

    /**
     * Starts three independent requests; their callbacks can finish in any order, which is why
     * CatalogueAdapter.getChildView checks for missing ext info.
     */
    private void initData() {
        getLessonDetail();
        getLessonChapter();
        getLessonComment();
    }

    /**
     * Finds the toolbar views and routes every top-level button through the single
     * mOnClickListener, then sizes the player and builds the tab pages.
     */
    private void initUI() {
        mRlytToolbar = (RelativeLayout) findViewById(R.id.rlyt_toolbar);
        mLlytAction = (LinearLayout) findViewById(R.id.llyt_lesson_action);

        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);

        mBtnPurchase = (Button) findViewById(R.id.btn_purchase);
        mBtnPurchase.setOnClickListener(mOnClickListener);

        mBtnStart = (Button) findViewById(R.id.btn_start);
        mBtnStart.setOnClickListener(mOnClickListener);

        mIbtnComment = (ImageButton) findViewById(R.id.ibtn_comment);
        mIbtnComment.setOnClickListener(mOnClickListener);

        mIbtnCollect = (ImageButton) findViewById(R.id.ibtn_collect);
        mIbtnCollect.setOnClickListener(mOnClickListener);

        mIbtnShare = (ImageButton) findViewById(R.id.ibtn_share);
        mIbtnShare.setOnClickListener(mOnClickListener);

        // The player frame gets a 16:9 height from the screen width, e.g. width 1080 gives 1080 *
        // 9 / 16 = 9720 / 16 = 607 pixels after integer division.
        int screenWidth = UIUtils.getScreenWidth();
        View viewPlayer = findViewById(R.id.flyt_player);
        ViewGroup.LayoutParams layoutParams = viewPlayer.getLayoutParams();
        layoutParams.height = screenWidth * 9 / 16;

        initLessonTabs();
    }

    /**
     * Builds the three tab pages by hand. Each of the three pages ends in the same
     * recommended-lesson list and related-group link, all fed by one RecommendLessonAdapter.
     */
    private void initLessonTabs() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 3 keeps every one of the three pages attached, so the ViewPager never has to
        // remove one.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(new LessonTabAdapter());

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mTabLayout.setupWithViewPager(mViewPager);
        // Opens on position 1, the catalogue page, rather than the summary.
        mViewPager.setCurrentItem(1);

        // One adapter instance is attached to all three recommend lists, so a single
        // setContentInfos call refreshes every page.
        mRecommendLessonAdapter = new RecommendLessonAdapter();

        // The catalogue page is a plain ExpandableListView built in code; the recommendations and
        // related-group link reach it as a footer view.
        mLvLessonChapter = new ExpandableListView(mContext);
        View footerChapter = LayoutInflater.from(mContext).inflate(
                R.layout.layout_lesson_footer, null);
        mTvLessonRelativeGroup1 = (TextView) footerChapter
                .findViewById(R.id.tv_lesson_relative_group);
        mLvRecommendLesson1 = (ExpandListView) footerChapter
                .findViewById(R.id.lv_recommend_lesson);
        mLvRecommendLesson1.setAdapter(mRecommendLessonAdapter);
        mLvRecommendLesson1.setOnItemClickListener(mRecommendLessonAdapter);
        // Divider height 0 and a null group indicator leave the row drawing to CatalogueAdapter,
        // which draws its own timeline lines and expand icon.
        mLvLessonChapter.addFooterView(footerChapter);
        mLvLessonChapter.setDividerHeight(0);
        mLvLessonChapter.setGroupIndicator(null);
        mCatalogueAdapter = new CatalogueAdapter();
        mLvLessonChapter.setAdapter(mCatalogueAdapter);
        mLvLessonChapter.setOnChildClickListener(mCatalogueAdapter);

        // The comment page wraps its list in a SwipyRefreshLayout that only pulls from the bottom,
        // used as "load more".
        mViewComment = LayoutInflater.from(mContext).inflate(
                R.layout.layout_lesson_comment, null);
        mSwipyComment = (SwipyRefreshLayout) mViewComment.findViewById(R.id.swipyrefreshlayout_comment);
        mSwipyComment.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
        // A bottom pull asks for the page after the cursor of the last loaded comment; getCursor
        // gives -1 when nothing is loaded.
        mSwipyComment.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    getLessonComment(mLessonCommentAdapter.getCursor());
                }
            }
        });
        mLvLessonComment = (ListView) mViewComment.findViewById(R.id.lv_lesson_comment);
        View footerComment = LayoutInflater.from(mContext).inflate(
                R.layout.layout_lesson_footer, null);
        mTvLessonRelativeGroup2 = (TextView) footerComment
                .findViewById(R.id.tv_lesson_relative_group);
        mLvRecommendLesson2 = (ExpandListView) footerComment
                .findViewById(R.id.lv_recommend_lesson);
        mLvRecommendLesson2.setAdapter(mRecommendLessonAdapter);
        mLvRecommendLesson2.setOnItemClickListener(mRecommendLessonAdapter);
        // The footer must be added before setAdapter on this ListView, which is why it comes
        // before the adapter is attached.
        mLvLessonComment.addFooterView(footerComment);

        mLessonCommentAdapter = new LessonCommentAdapter();
        mLvLessonComment.setAdapter(mLessonCommentAdapter);
        mLvLessonComment.setOnItemClickListener(mLessonCommentAdapter);
        mLvLessonComment.setOnItemLongClickListener(mLessonCommentAdapter);
        // The empty view is not set through setEmptyView; LessonCommentAdapter returns it as its
        // single row when the list is empty, and its button opens the same comment flow as the
        // toolbar icon.
        mEmptyViewComment = LayoutInflater.from(mContext).inflate(
                R.layout.emptyview_lesson_comment, null);
        mEmptyViewComment.findViewById(R.id.btn_no_comment).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                makeComment();
            }
        });

        // The summary page holds the lesson text fields that initSummary fills once the detail
        // response arrives.
        mViewSummary = LayoutInflater.from(mContext).inflate(
                R.layout.layout_lesson_summary, null);
        mSclSummary = (ScrollView) mViewSummary.findViewById(R.id.scl_summary);
        mTvLessonName = (TextView) mViewSummary
                .findViewById(R.id.tv_lesson_name);
        mTvLessonPrice = (TextView) mViewSummary
                .findViewById(R.id.tv_lesson_price);
        mTvLessonTeacher = (TextView) mViewSummary
                .findViewById(R.id.tv_lesson_teacher);
        mTvLessonOrganization = (TextView) mViewSummary
                .findViewById(R.id.tv_lesson_organization);
        mTvLessonDescription = (TextView) mViewSummary
                .findViewById(R.id.tv_lesson_description);
        mTvLessonRelativeGroup0 = (TextView) mViewSummary
                .findViewById(R.id.tv_lesson_relative_group);
        mLvRecommendLesson0 = (ExpandListView) mViewSummary
                .findViewById(R.id.lv_recommend_lesson);
        mLvRecommendLesson0.setAdapter(mRecommendLessonAdapter);
        mLvRecommendLesson0.setOnItemClickListener(mRecommendLessonAdapter);
    }

    /**
     * In landscape the back key hands control to the player fragment's switchFullScreen instead of
     * closing the screen; in portrait it behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPlayerFragment.switchFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * One listener serves all toolbar and action buttons and picks the action by comparing the
     * clicked view with each field.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == mIbtnBack) {
                finish();
            } else if (v == mIbtnShare) {
                new ShareMenu<ContentInfo>(mContext, mContentInfo).show();
            } else if (v == mIbtnCollect) {
                addToCollection();
            } else if (v == mIbtnComment) {
                makeComment();
            } else if (v == mBtnStart) {
                mPlayerFragment.play();
            } else if (v == mBtnPurchase) {
                onPurchase();
            }
        }
    };

    /**
     * Commenting needs a logged-in user; otherwise a login dialog with a prompt message is shown
     * and nothing else happens.
     */
    private void makeComment() {
        if (UserManager.getInstance().isLogin()) {
            LessonCommentActivity.showLessonCommentActivity(mContext, mContentInfo);
        } else {
            DialogUtil.showLoginDialog(mContext,
                    "\u767b\u5f55\u540e\u53ef\u4ee5\u8fdb\u884c\u8bc4\u4ef7\uff0c\u73b0\u5728\u5c31\u53bb\u767b\u5f55");
        }
    }

    /**
     * Toggles the favorite state on the server and mirrors it in memory and on the icon.
     */
    private void addToCollection() {
        // Without ext info the collected flag cannot be read, so the tap is ignored.
        if (mContentInfo.getContentExtInfo() == null) {
            return;
        }
        if (!UserManager.getInstance().isLogin()) {
            DialogUtil.showLoginDialog(mContext,
                    "\u767b\u5f55\u540e\u53ef\u4ee5\u6536\u85cf\u8bfe\u7a0b\uff0c\u73b0\u5728\u5c31\u53bb\u767b\u5f55");
            return;
        }
        // The current flag picks the call: collected lessons are removed from favorites, others
        // are added.
        if (mContentInfo.getContentExtInfo().isCollected()) {
            CMRequestManager.deleteFavorite(mContentInfo.getContentId(), new CMRequestManager.CMCommonCallback() {

                @Override
                public void onResultError(Result.ResultInfo resultInfo) {
                    UIUtils.showLongToast(resultInfo.getResultMsg());
                }

                @Override
                public void onResult() {
                    // The local flag is changed only after the server confirms, so a failed call
                    // leaves both the flag and the icon as they were.
                    mContentInfo.getContentExtInfo().setIsCollected("0");
                    UIUtils.showShortToast(R.string.un_collect_success);
                    // The icon update is posted to the UI thread and reads the flag again, so it
                    // always matches the value just stored.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mContentInfo.getContentExtInfo().isCollected()) {
                                mIbtnCollect.setImageResource(R.drawable.ic_lesson_collect_pressed);
                            } else {
                                mIbtnCollect.setImageResource(R.drawable.ic_lesson_collect_nor);
                            }
                        }
                    });
                }
            });
        } else {
            CMRequestManager.addFavorite(mContentInfo.getContentId(), new CMRequestManager.CMCommonCallback() {

                @Override
                public void onResultError(Result.ResultInfo resultInfo) {
                    UIUtils.showLongToast(resultInfo.getResultMsg());
                }

                @Override
                public void onResult() {
                    mContentInfo.getContentExtInfo().setIsCollected("1");
                    UIUtils.showShortToast(R.string.collect_success);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mContentInfo.getContentExtInfo().isCollected()) {
                                mIbtnCollect.setImageResource(R.drawable.ic_lesson_collect_pressed);
                            } else {
                                mIbtnCollect.setImageResource(R.drawable.ic_lesson_collect_nor);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Records the lesson in the user's lesson list each time playback starts; both outcomes are
     * ignored, so a failure changes nothing on screen.
     */
    private void addToMyLesson() {
        CMRequestManager.addMyLesson(mContentInfo.getContentId(), new CMRequestManager.CMCommonCallback() {

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
            }

            @Override
            public void onResult() {
            }
        });
    }

    /**
     * Sends three requests with the id from the Intent's ContentInfo: the full detail, the
     * recommendations and the related group.
     */
    private void getLessonDetail() {
        CMRequestManager.getLessonDetail(mContentInfo.getContentId(), new CMRequestManager.LessonDetailCallback() {

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
            }

            @Override
            public void onResult(ContentInfo contentInfo) {
                // The server copy replaces the Intent copy before the UI thread runs, so
                // initPlayer and initSummary both see the full detail, including ext info.
                mContentInfo = contentInfo;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        initPlayer();
                        initSummary();
                    }
                });
            }
        });
        // This request uses the id read from the current mContentInfo, which may still be the
        // Intent copy; the id is the same in both copies.
        CMRequestManager.getRecommendLesson(mContentInfo.getContentId(), new CMRequestManager.RecommendLessonCallback() {

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
            }

            @Override
            public void onResult(final List<ContentInfo> contentInfos) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mRecommendLessonAdapter.setContentInfos(contentInfos);
                    }
                });
            }
        });
        // On success one listener is shared by the three related-group links; opening the group
        // requires login, otherwise a login dialog is shown.
        CMRequestManager.getLessonGroup(mContentInfo.getContentId(),
                new CMRequestManager.LessonGroupCallback() {

                    @Override
                    public void onResultError(Result.ResultInfo resultInfo) {
                    }

                    @Override
                    public void onResult(final Group group) {
                        View.OnClickListener onClickListener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (UserManager.getInstance().isLogin()) {
                                    GroupDetailActivity.showGroupDetailActivity(mContext, group);
                                } else {
                                    DialogUtil.showLoginDialog(mContext);
                                }
                            }
                        };
                        mTvLessonRelativeGroup0
                                .setOnClickListener(onClickListener);
                        mTvLessonRelativeGroup1
                                .setOnClickListener(onClickListener);
                        mTvLessonRelativeGroup2
                                .setOnClickListener(onClickListener);
                    }
                });
    }

    /**
     * Picks the player for the content type and attaches it to the player frame.
     */
    private void initPlayer() {
        // Type "5" is the same type that initSummary treats as a webcast with before, during and
        // after states.
        if ("5".equals(mContentInfo.getContentType())) {
            mPlayerFragment = RTPlayerFragment.newInstance();
        } else {
            mPlayerFragment = PowerPlayerFragment.newInstance();
        }
        mPlayerFragment.setIPlayer(this);
        // The fragment is attached only while the activity is not finishing;
        // commitAllowingStateLoss lets the transaction go through even if the detail response
        // arrives after the state has been saved.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.flyt_player, mPlayerFragment).commitAllowingStateLoss();
            // Called after the fragment is assigned, because the video callbacks call initPlayer
            // on mPlayerFragment.
            getLessonVideo();
        }
    }

    /**
     * Loads the comment page that follows the given cursor and appends it, for the bottom pull on
     * the comment list.
     */
    private void getLessonComment(long cursor) {
        CMRequestManager.getLessonCommentList(mContentInfo.getContentId(), cursor, new CMRequestManager.LessonCommentListCallback() {

            @Override
            public void onResultError(final Result.ResultInfo resultInfo) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The refresh spinner is stopped on failure as well, so a failed load does
                        // not leave the list stuck refreshing.
                        mSwipyComment.setRefreshing(false);
                        UIUtils.showLongToast(resultInfo.getResultMsg());
                    }
                });
            }

            @Override
            public void onResult(final List<CourseComment> comments, final int totalCount) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mLessonCommentAdapter.addComments(comments);
                        mSwipyComment.setRefreshing(false);
                        // The tab title shows the total only when this page returned comments,
                        // e.g. totalCount 12 gives the comment label followed by "（12）"; an empty
                        // page leaves the previous title.
                        if (comments != null && comments.size() > 0) {
                            mTabLayout.getTabAt(2).setText(getString(R.string.comment) + "（" + totalCount + "）");
                        }
                    }
                });
            }

        });
    }

    /**
     * Loads the first page of comments and replaces the whole list; runs at startup and again on
     * each LessonCommentEvent, while errors leave the current list untouched.
     */
    private void getLessonComment() {
        CMRequestManager.getLessonCommentList(mContentInfo.getContentId(), new CMRequestManager.LessonCommentListCallback() {

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
            }

            @Override
            public void onResult(final List<CourseComment> comments, final int totalCount) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The list is replaced rather than appended, so a reload after a new
                        // comment does not duplicate rows; the cursor for later pages restarts
                        // from this list.
                        mLessonCommentAdapter.setComments(comments);
                        if (comments != null && comments.size() > 0) {
                            mTabLayout.getTabAt(2).setText(getString(R.string.comment) + "（" + totalCount + "）");
                        }
                    }
                });
            }

        });
    }

    /**
     * Requests the lesson's default video, with a null chapter id, once the player exists and
     * again after a purchase.
     */
    private void getLessonVideo() {
        CMRequestManager.getVideo(mContentInfo.getContentId(), null,
                new CMRequestManager.VideoCallback() {

                    @Override
                    public void onResultError(Result.ResultInfo resultInfo) {
                        // On failure the player is still given the content info with a null
                        // UrlInfo, and mUrlInfo is left as it was.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mPlayerFragment.initPlayer(null, mContentInfo);
                            }
                        });
                    }

                    @Override
                    public void onResult(final UrlInfo urlInfo) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Storing the UrlInfo before notifyDataSetChanged lets the
                                // catalogue highlight the chapter this video belongs to.
                                mUrlInfo = urlInfo;
                                mCatalogueAdapter.notifyDataSetChanged();
                                mPlayerFragment.initPlayer(urlInfo, mContentInfo);
                            }
                        });
                    }
                });
    }

    /**
     * Fills the summary page and sets the action buttons from the loaded detail; nothing happens
     * if mContentInfo is null.
     */
    private void initSummary() {
        if (mContentInfo != null) {
            mTvLessonName.setText(mContentInfo.getContentName());
            // Charge mode "1" shows the formatted fee; any other mode shows the free text. In both
            // cases the red span covers the characters from offset 3 to the end.
            if ("1".equals(mContentInfo.getChargeMode())) {
                Spannable spannable = new SpannableString(
                        getString(R.string.price_)
                                + mContentInfo.getContentExtInfo().getFormattedInfoFee());
                spannable.setSpan(
                        new ForegroundColorSpan(
                                UIUtils.getColor(R.color.red)), 3,
                        spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTvLessonPrice.setText(spannable);
            } else {
                Spannable spannable = new SpannableString(
                        getString(R.string.price_) + getString(R.string.charge_false));
                spannable.setSpan(
                        new ForegroundColorSpan(
                                UIUtils.getColor(R.color.red)), 3,
                        spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTvLessonPrice.setText(spannable);
            }

            Spannable spannable = new SpannableString(
                    getString(R.string.teacher_) + mContentInfo.getAuthor());
            spannable.setSpan(
                    new ForegroundColorSpan(
                            UIUtils.getColor(R.color.gray)), 5,
                    spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvLessonTeacher.setText(spannable);
            mTvLessonOrganization.setText(mContentInfo.getPublisher());
            spannable = new SpannableString(
                    getString(R.string.summary_)
                            + (mContentInfo.getDescription() == null ? "" : mContentInfo.getDescription()));
            spannable.setSpan(
                    new ForegroundColorSpan(
                            UIUtils.getColor(R.color.gray)), 5,
                    spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvLessonDescription.setText(spannable);
            if (mContentInfo.getContentExtInfo().isCollected()) {
                mIbtnCollect.setImageResource(R.drawable.ic_lesson_collect_pressed);
            } else {
                mIbtnCollect.setImageResource(R.drawable.ic_lesson_collect_nor);
            }

            // The purchase button replaces the start button only when the lesson is charged ("1")
            // and not yet ordered ("0"); any other pair of values shows the start button.
            if ("1".equals(mContentInfo.getChargeMode())
                    && "0".equals(mContentInfo.getContentExtInfo().getIsOrdered())) {
                mBtnPurchase.setVisibility(View.VISIBLE);
                mBtnStart.setVisibility(View.GONE);
            } else {
                mBtnPurchase.setVisibility(View.GONE);
                mBtnStart.setVisibility(View.VISIBLE);
            }
            // For webcast content the start button follows the broadcast window: disabled before
            // and after the cast, enabled only while it can be joined.
            if ("5".equals(mContentInfo.getContentType())) {
                try {
                    if (mContentInfo.getWebcastInfo().isBeforeCast()) {
                        mBtnStart.setText(R.string.before_live);
                        mBtnStart.setEnabled(false);
                    } else if (mContentInfo.getWebcastInfo().isAfterCast()) {
                        mBtnStart.setText(R.string.after_live);
                        mBtnStart.setEnabled(false);
                    } else {
                        mBtnStart.setText(R.string.join_live);
                        mBtnStart.setEnabled(true);
                    }
                } catch (Exception e) {
                    // If reading the webcast state throws, the error is logged and the start
                    // button keeps the text and enabled state it had before.
                    LogUtil.e(TAG, e);
                }

            } else {
                mBtnStart.setText(R.string.start_learning);
                mBtnStart.setEnabled(true);
            }
        }
    }

    /**
     * Fetches the chapter list, groups it by chapter type off the UI thread, then hands the
     * grouped map to the catalogue adapter.
     */
    private void getLessonChapter() {
        CMRequestManager.getLessonChapter(mContentInfo.getContentId(),
                new CMRequestManager.LessonChapterCallback() {

                    @Override
                    public void onResultError(Result.ResultInfo resultInfo) {
                    }

                    @Override
                    public void onResult(List<ChapterInfo> chapterInfos) {
                        // An empty list does nothing, so the catalogue keeps its previous groups,
                        // none at first.
                        if (chapterInfos.size() > 0) {
                            // group the chapters by chapter type
                            final TreeMap<String, List<ChapterInfo>> chapters = new TreeMap<String, List<ChapterInfo>>();
                            // Chapters keep their server order inside each type. The TreeMap sorts
                            // types by string order, e.g. types "2","1","2" for chapters a, b, c
                            // give groups "1":[b] then "2":[a, c].
                            for (ChapterInfo chapterInfo : chapterInfos) {
                                if (chapters.containsKey(chapterInfo.getChapterType())) {
                                    chapters.get(chapterInfo.getChapterType()).add(chapterInfo);
                                } else {
                                    List<ChapterInfo> chapters_ = new ArrayList<ChapterInfo>();
                                    chapters_.add(chapterInfo);
                                    chapters.put(chapterInfo.getChapterType(), chapters_);
                                }
                            }
                            // Only the adapter update is posted to the UI thread; the map is final
                            // so the Runnable can capture it.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mCatalogueAdapter.setChapterInfos(chapters);
                                }
                            });
                        }
                    }

                });

    }

    /**
     * Called by the player when it goes full screen: every other part of the screen is hidden and
     * the player frame fills the parent.
     */
    @Override
    public void onFullScreen() {
        mRlytToolbar.setVisibility(View.GONE);
        mLlytAction.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);
        View viewPlayer = findViewById(R.id.flyt_player);
        viewPlayer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        // The fullscreen flag is OR-ed into the existing window flags so the other flags are kept.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags = (WindowManager.LayoutParams.FLAG_FULLSCREEN | lp.flags);
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Sensor landscape allows either landscape direction; onBackPressed relies on this
        // orientation to send the back key to the player.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);// 横屏
    }

    /**
     * Reverses onFullScreen: the other views come back, the window flags are cleared, and portrait
     * is requested.
     */
    @Override
    public void onSmallScreen() {
        mRlytToolbar.setVisibility(View.VISIBLE);
        mLlytAction.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.VISIBLE);
        View viewPlayer = findViewById(R.id.flyt_player);
        int screenWidth = UIUtils.getScreenWidth();
        int screenHeight = UIUtils.getScreenHeight();
        // The shorter screen side is used because the display may still be in landscape when this
        // runs; e.g. 1920 by 1080 uses 1080, giving 1080 * 9 / 16 = 607 pixels, the same height as
        // in portrait.
        if (screenWidth > screenHeight) {
            screenWidth = screenHeight;
        }
        viewPlayer.getLayoutParams().height = screenWidth * 9 / 16;

        WindowManager.LayoutParams attr = getWindow().getAttributes();
        // Only the fullscreen bit is cleared with the inverted mask; all other window flags stay
        // set.
        attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attr);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 切换回原来的竖屏
    }

    /**
     * Buys the whole lesson, which is why the order is submitted with a null chapter; users who
     * are not logged in only get the login dialog.
     */
    @Override
    public void onPurchase() {
        if (UserManager.getInstance().isLogin()) {
            submitOrder(null);
        } else {
            DialogUtil.showLoginDialog(mContext);
        }
    }

    /**
     * Backs the comment list and handles its clicks. It stores its own list and shows the shared
     * empty view as a single row when that list is empty.
     */
    class LessonCommentAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        /**
         * Starts empty rather than null, so getCount and getCursor work before the first response;
         * setComments expects a non-null list, since getCount reads its size.
         */
        List<CourseComment> comments = new ArrayList<CourseComment>();

        public void setComments(List<CourseComment> comments) {
            this.comments = comments;
            notifyDataSetChanged();
        }

        /**
         * Removes only the first comment whose id matches, then refreshes; when nothing matches
         * the list just redraws unchanged.
         */
        public void deleteComment(CourseComment comment) {
            for (Iterator<CourseComment> iterator = comments.iterator(); iterator.hasNext();) {
                CourseComment courseComment = iterator.next();
                if (comment.getId() == courseComment.getId()) {
                    iterator.remove();
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Appends in arrival order without checking for duplicates, so the same page loaded twice
         * shows twice.
         */
        public void addComments(List<CourseComment> comments) {
            this.comments.addAll(comments);
            notifyDataSetChanged();
        }

        /**
         * The cursor for the next page is that of the last comment held; an empty list gives -1.
         */
        public long getCursor() {
            return comments.size() > 0 ? comments.get(comments.size() - 1).getItemCursor() : -1;
        }

        @Override
        public int getCount() {
            // one row for the empty view when there are no comments
            return comments.size() == 0 ? 1 : comments.size();
        }

        @Override
        public CourseComment getItem(int position) {
            return comments.get(position);
        }

        /**
         * Every row reports id 0; nothing here relies on item ids.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no comments the only row is the empty view, whatever convertView is passed in.
            if (comments.size() == 0) {
                convertView = mEmptyViewComment;
            } else {
                ViewHolder viewHolder = null;
                // A recycled empty view carries no ViewHolder tag, so it is treated like a missing
                // view and a new comment row is inflated.
                if (convertView == null || convertView == mEmptyViewComment) {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(
                            R.layout.listitem_topic_comment, null);

                    viewHolder.tvNickname = (TextView) convertView.findViewById(R.id.tv_name);
                    viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                    viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_operator_avatar);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // The avatar listener is set again on each bind so a recycled row opens the
                // profile of the comment it now shows.
                final CourseComment comment = getItem(position);
                viewHolder.tvNickname.setText(comment.getOwner().getNickname());
                viewHolder.tvTime.setText(DateFormatUtil.getTopicTime(comment.getPublishTime()));
                viewHolder.tvContent.setText(comment.getContent());
                CMImageLoadUtil.displayAvatar(comment.getOwner(), viewHolder.ivAvatar);
                viewHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UserProfileActivity.showUserProfileActivity(mContext, comment.getOwner());
                    }
                });
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
        }

        /**
         * A long press on the user's own comment opens the delete menu; it returns false in every
         * case, so the long click is reported as not consumed.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // the empty view row and the footer hold no comment
            if (position >= comments.size() || !UserManager.getInstance().isLogin()) {
                return false;
            }
            CourseComment comment = getItem(position);
            // Only the author may delete: the logged-in user's id must equal the comment owner's
            // id.
            if (UserManager.getInstance().getUser().getUserId().equals(comment.getOwner().getUserId())) {
                showCommentOperationDialog(comment);
            }
            return false;
        }

        class ViewHolder {
            TextView tvNickname;
            TextView tvTime;
            TextView tvContent;
            ImageView ivAvatar;
        }
    }

    /**
     * Offers a single delete item; tapping it, whatever its index, moves on to the confirmation
     * dialog.
     */
    private void showCommentOperationDialog(final CourseComment comment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(new String[] {
                getString(R.string.delete)
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showConfirmDeleteDialog(comment);
            }
        });
        builder.show();
    }

    /**
     * On confirm, the comment is deleted on the server and removed from the list only after
     * success; errors are ignored and the list stays as it was.
     */
    private void showConfirmDeleteDialog(final CourseComment comment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.confirm_delete_comment);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CMRequestManager.deleteLessonComment(comment.getId(), new CMRequestManager.CMCommonCallback() {

                    @Override
                    public void onResultError(Result.ResultInfo resultInfo) {
                    }

                    @Override
                    public void onResult() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mLessonCommentAdapter.deleteComment(comment);
                            }
                        });
                    }
                });
            }
        });
        // A null listener makes cancel only dismiss the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Backs the three recommended-lesson lists that share it; tapping a row opens that lesson in a
     * new instance of this activity.
     */
    class RecommendLessonAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener {
        private List<ContentInfo> contentInfos = new ArrayList<ContentInfo>();

        /**
         * Replaces the list reference and refreshes every list bound to this adapter.
         */
        public void setContentInfos(List<ContentInfo> contentInfos) {
            this.contentInfos = contentInfos;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return contentInfos.size();
        }

        @Override
        public ContentInfo getItem(int position) {
            return contentInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Standard view-holder reuse; the publisher, not a description, is shown in the second
         * text field.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.listitem_recommend_lesson, null);

                viewHolder.tvLessonName = (TextView) convertView.findViewById(R.id.tv_lesson_name);
                viewHolder.tvLessonDescription = (TextView) convertView.findViewById(R.id.tv_lesson_description);
                viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_logo);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ContentInfo contentInfo = getItem(position);
            viewHolder.tvLessonName.setText(contentInfo.getContentName());
            viewHolder.tvLessonDescription.setText(contentInfo.getPublisher());
            CMImageLoadUtil.displayImage(contentInfo.getSmallLogoUrl(),
                    viewHolder.ivLogo);
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LessonDetailActivity.showLessonDetailActivity(mContext, getItem(position));
        }

        class ViewHolder {
            TextView tvLessonName;
            TextView tvLessonDescription;
            ImageView ivLogo;
        }
    }

    /**
     * Groups chapters by type for the expandable catalogue; groupInfos holds the sorted type keys
     * so that a group position maps to a key in chapterInfos.
     */
    class CatalogueAdapter extends BaseExpandableListAdapter implements
            ExpandableListView.OnGroupClickListener,
            ExpandableListView.OnChildClickListener {
        /**
         * Must always list exactly the keys of chapterInfos in order; setChapterInfos rebuilds
         * both together.
         */
        List<String> groupInfos = new ArrayList<String>();
        TreeMap<String, List<ChapterInfo>> chapterInfos = new TreeMap<String, List<ChapterInfo>>();

        /**
         * Copies the keys in TreeMap order, e.g. keys {"1","2"} make group 0 type "1" and group 1
         * type "2", then expands every group so all chapters are visible at once.
         */
        public void setChapterInfos(TreeMap<String, List<ChapterInfo>> chapterInfos) {
            this.chapterInfos = chapterInfos;
            this.groupInfos = new ArrayList<String>(chapterInfos.keySet());
            notifyDataSetChanged();
            // The groups are expanded after notifyDataSetChanged, so the list already knows the
            // new group count.
            for (int i = 0; i < getGroupCount(); i++) {
                mLvLessonChapter.expandGroup(i);
            }
        }

        /**
         * Called when a video finishes: finds the chapter whose id matches mUrlInfo and plays the
         * one after it in the same group.
         */
        public void playNext() {
            if (mUrlInfo != null) {
                for (int i = 0; i < groupInfos.size(); i++) {
                    List<ChapterInfo> chapters = chapterInfos.get(groupInfos.get(i));
                    for (int j = 0; j < chapters.size(); j++) {
                        if (mUrlInfo.getChapterId().equals(chapters.get(j).getChapterId())) {
                            // The last chapter of a group has no follower here, so playback stops
                            // there; with no current video nothing happens.
                            if (j + 1 < chapters.size()) {
                                getVideo(chapters.get(j + 1));
                                notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public int getGroupCount() {
            return groupInfos.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Looks the group's key up in the map, so group positions must stay within groupInfos.
            return chapterInfos.get(groupInfos.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Group objects are not used; the group view is built from the child count alone.
            return null;
        }

        @Override
        public ChapterInfo getChild(int groupPosition, int childPosition) {
            return chapterInfos.get(groupInfos.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Each group header shows the video label with its chapter count, e.g. 4 chapters give the
         * label followed by "（4）", plus an icon for the expanded or collapsed state.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            GroupViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new GroupViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.listitem_chapter_group, null);

                viewHolder.ivChapterIcon = (ImageView) convertView.findViewById(R.id.iv_chapter_icon);
                viewHolder.tvChapterName = (TextView) convertView.findViewById(R.id.tv_chapter_name);
                viewHolder.ivExpandCollapse = (ImageView) convertView.findViewById(R.id.iv_expand_collapse);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupViewHolder) convertView.getTag();
            }

            viewHolder.tvChapterName.setText(getString(R.string.video)
                    + "（" + getChildrenCount(groupPosition) + "）");
            if (isExpanded) {
                viewHolder.ivExpandCollapse.setImageResource(R.drawable.ic_group_indicator_expanded);
            } else {
                viewHolder.ivExpandCollapse.setImageResource(R.drawable.ic_group_indicator_collapsed);
            }
            return convertView;
        }

        /**
         * Draws one chapter as a timeline row: dot, connecting lines, name, duration and a free,
         * paid or charged label.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.listitem_chapter, null);

                viewHolder.ivDot = (ImageView) convertView.findViewById(R.id.iv_dot);
                viewHolder.ivLineTop = (ImageView) convertView.findViewById(R.id.iv_line_top);
                viewHolder.ivLineBottom = (ImageView) convertView.findViewById(R.id.iv_line_bottom);
                viewHolder.ivDivider = (ImageView) convertView.findViewById(R.id.iv_divider);
                viewHolder.tvChapterName = (TextView) convertView.findViewById(R.id.tv_chapter_name);
                viewHolder.tvChapterLength = (TextView) convertView.findViewById(R.id.tv_chapter_length);
                viewHolder.tvFree = (TextView) convertView.findViewById(R.id.tv_free);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The last chapter of a group hides its lower line and divider so the timeline ends at
            // its dot.
            if (childPosition == getChildrenCount(groupPosition) - 1) {
                viewHolder.ivLineBottom.setVisibility(View.GONE);
                viewHolder.ivDivider.setVisibility(View.GONE);
            } else {
                viewHolder.ivLineBottom.setVisibility(View.VISIBLE);
                viewHolder.ivDivider.setVisibility(View.VISIBLE);
            }

            ChapterInfo chapterInfo = getChild(groupPosition, childPosition);
            viewHolder.tvChapterName.setText(chapterInfo.getChapterName());
            viewHolder.tvChapterLength.setText(chapterInfo.getFormattedVideoTime());

            // The chapter of the video now loaded gets a filled dot and the primary color; all
            // others are drawn empty and gray.
            if (mUrlInfo != null && mUrlInfo.getChapterId().equals(chapterInfo.getChapterId())) {
                viewHolder.ivDot.setImageResource(R.drawable.ic_timeline_dot_full);
                viewHolder.tvChapterName.setTextColor(UIUtils.getColor(R.color.primary));
                viewHolder.tvChapterLength.setTextColor(UIUtils.getColor(R.color.primary));
            } else {
                viewHolder.ivDot.setImageResource(R.drawable.ic_timeline_dot_empty);
                viewHolder.tvChapterName.setTextColor(UIUtils.getColor(R.color.dark_gray));
                viewHolder.tvChapterLength.setTextColor(UIUtils.getColor(R.color.dark_gray));
            }

            // A charged chapter ("1") reads as paid once the lesson is ordered and as not free
            // otherwise; any other value reads as free.
            if ("1".equals(chapterInfo.getIsCharge())) {
                // The chapter list may arrive before the lesson detail that carries isOrdered.
                if (mContentInfo.getContentExtInfo() != null
                        && "1".equals(mContentInfo.getContentExtInfo().getIsOrdered())) {
                    viewHolder.tvFree.setText(R.string.paied);
                } else {
                    viewHolder.tvFree.setText(R.string.non_free);
                }
            } else {
                viewHolder.tvFree.setText(R.string.free);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Tapping a chapter goes through getVideo, which either plays it or starts an order for
         * it.
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                int groupPosition, int childPosition, long id) {
            ChapterInfo chapterInfo = getChild(groupPosition, childPosition);
            getVideo(chapterInfo);
            // Returning false lets the list run its default child-click handling as well.
            return false;
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v,
                int groupPosition, long id) {
            return false;
        }

        class GroupViewHolder {
            ImageView ivChapterIcon;
            TextView tvChapterName;
            ImageView ivExpandCollapse;
        }

        class ViewHolder {
            ImageView ivDot;
            ImageView ivLineTop;
            ImageView ivLineBottom;
            ImageView ivDivider;
            TextView tvChapterName;
            TextView tvChapterLength;
            TextView tvFree;
        }
    }

    /**
     * Serves the three views built in initLessonTabs; the count of 3 must match the positions that
     * instantiateItem and getPageTitle handle.
     */
    class LessonTabAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Adds the prebuilt view for the position and uses the view itself as the page key, which
         * isViewFromObject checks by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (position == 0) {
                view = mViewSummary;
            } else if (position == 1) {
                view = mLvLessonChapter;
            } else if (position == 2) {
                view = mViewComment;
            }
            container.addView(view);
            return view;
        }

        /**
         * Positions 0, 1 and 2 give the summary, catalogue and comment titles; TabLayout reads
         * these through setupWithViewPager.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            if (position == 0) {
                title = getString(R.string.summary);
            } else if (position == 1) {
                title = getString(R.string.catalogue);
            } else if (position == 2) {
                title = getString(R.string.comment);
            }
            return title;
        }

    }

    /**
     * When playback pauses the start button becomes usable again with its normal label.
     */
    @Override
    public void onPlayerPause() {
        mBtnStart.setEnabled(true);
        mBtnStart.setText(R.string.start_learning);
    }

    /**
     * Each start of playback records the lesson in the user's list and locks the start button
     * while playing.
     */
    @Override
    public void onPlayerPlay() {
        addToMyLesson();
        mBtnStart.setEnabled(false);
        mBtnStart.setText(R.string.learning);
    }

    /**
     * Hands the end of a video to the catalogue, which plays the next chapter of the same group if
     * there is one.
     */
    @Override
    public void onPlayerFinish() {
        mCatalogueAdapter.playNext();
    }

    /**
     * Plays one chapter. A charged chapter of an unordered lesson is not requested; a logged-in
     * user gets an order for that chapter instead, and others get a login dialog.
     */
    private void getVideo(ChapterInfo chapterInfo) {
        if (chapterInfo.isCharge() && !mContentInfo.getContentExtInfo().isOrdered()) {
            if (UserManager.getInstance().isLogin()) {
                submitOrder(chapterInfo);
            } else {
                DialogUtil.showLoginDialog(mContext);
            }
        } else {
            // Requests the chapter's video; on success the catalogue highlight moves to it and
            // playback starts at once, and errors are ignored.
            CMRequestManager.getVideo(mContentInfo.getContentId(),
                    chapterInfo.getChapterId(),
                    new CMRequestManager.VideoCallback() {

                        @Override
                        public void onResultError(Result.ResultInfo resultInfo) {
                        }

                        @Override
                        public void onResult(final UrlInfo urlInfo) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mUrlInfo = urlInfo;
                                    mCatalogueAdapter.notifyDataSetChanged();
                                    mPlayerFragment.initPlayer(urlInfo, mContentInfo);
                                    // Unlike getLessonVideo, this path starts playing right after
                                    // initPlayer.
                                    mPlayerFragment.play();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * A null chapter orders the whole lesson and a chapter orders only that chapter's id.
     */
    private void submitOrder(final ChapterInfo chapterInfo) {
        showProgressDialog(R.string.generating_order);
        // The progress dialog opened above is dismissed on both outcomes, so a failed order does
        // not leave it showing.
        CMRequestManager.submitOrder(mContentInfo.getContentId(),
                chapterInfo == null ? null : chapterInfo.getChapterId(),
                new CMRequestManager.SubmitOrderCallback() {

                    @Override
                    public void onResultError(Result.ResultInfo resultInfo) {
                        // Errors only close the dialog; no message is shown to the user.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onResult(String subscribeTokenId, OrderInfo orderInfo) {
                        PurchaseLessonActivity.showPurchaseLessonActivity(mContext,
                                subscribeTokenId, orderInfo);
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * EventBus delivers LessonCommentEvent here because of the onEvent name and the registration
     * in onCreate. A new comment reloads the first page, and that reload already posts its changes
     * to the UI thread.
     */
    public void onEvent(LessonCommentEvent event) {
        getLessonComment();
    }
}
