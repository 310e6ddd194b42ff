/*
 * Shows a paged list of lessons for one class, filtered by three rows of radio buttons:
 * second-level class, third-level class and charge mode. Each button carries its filter value as
 * its tag. A check change copies that tag into mSubClassId, mThirdClassId or mIsCharge and calls
 * refresh, which clears the list, resets paging and requests page 1 through getCategoryContent. A
 * pull from the bottom advances page and requests the next page. The class rows come from the
 * intent when both lists were passed, otherwise from getLessonCategory, which also rebuilds the
 * third row whenever the second-level choice changes.
 */
package com.obletec.cmlearning.ui.lesson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.ClassInfo;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.request.CMCallback;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.GsonUtil;
import com.obletec.cmlearning.util.LogUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.google.gson.reflect.TypeToken;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 课程分类列表。按二级分类、三级分类和收费方式筛选，上拉到底部时加载下一页。
 */
public class LessonCategoryActivity extends AbstractActivity {

    /**
     * Log tag passed to LogUtil.e when a response fails to parse.
     */
    public static final String TAG = LessonCategoryActivity.class.getSimpleName();

    /**
     * 不筛选时传给getCategoryContent的值
     */
    static final String ALL = "-1";

    SwipyRefreshLayout mSwipyRefreshLayout;
    ListView mLvLesson;
    LessonAdapter mLessonAdapter;
    /**
     * The three filter rows; mOnCheckedChangeListener is shared by all three and tells them apart
     * by comparing the group against these references.
     */
    RadioGroup mRgSecondLevel;
    RadioGroup mRgThirdLevel;
    RadioGroup mRgCharge;

    /**
     * mClassId is read once from the intent and never changes; mSubClassId starts from the intent
     * and follows the second row; mThirdClassId starts as ALL and goes back to ALL whenever the
     * second-level class changes.
     */
    String mClassId;
    String mSubClassId;
    String mThirdClassId = ALL;

    /**
     * "-1" 全部，"0" 免费，"1" 收费
     */
    String mIsCharge = ALL;

    /**
     * 1-based page number of the last page requested; a filter change resets it to 1.
     */
    int page = 1;

    /**
     * True once the last page has arrived (page equals pageCount, or a page comes back empty).
     */
    boolean isLoadAll = false;

    /**
     * A second-level change clears the third-level filter and refetches the class lists so the
     * third row is rebuilt for the new subclass; every change then restarts the lesson list from
     * page 1. Example: checking a second-level button tagged "12" sets mSubClassId to "12" and
     * mThirdClassId to "-1", then calls getLessonCategory and refresh.
     */
    RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // addFilter stored the filter value as a String tag; checkedId here is only the view
            // id used to find that button.
            String id = (String) group.findViewById(checkedId).getTag();
            if (group == mRgSecondLevel) {
                mSubClassId = id;
                mThirdClassId = ALL;
                getLessonCategory();
            } else if (group == mRgThirdLevel) {
                mThirdClassId = id;
            } else {
                mIsCharge = id;
            }
            refresh();
        }
    };

    /**
     * 分类列表可为null，此时由getLessonCategory获取。subClassId为"-1"时不按二级分类筛选。
     */
    public static void showLessonCategoryActivity(Context context, String classId, String subClassId,
            List<ClassInfo> secondLevel, List<ClassInfo> thirdLevel) {
        // The lists travel as Serializable extras, so the caller must pass a serializable list
        // type such as ArrayList, or null; any other List fails the cast.
        Intent intent = new Intent(context, LessonCategoryActivity.class);
        intent.putExtra("classId", classId);
        intent.putExtra("subClassId", subClassId);
        intent.putExtra("secondLevel", (Serializable) secondLevel);
        intent.putExtra("thirdLevel", (Serializable) thirdLevel);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_category);
        // Both ids are read before initData, whose class rows and first request depend on them.
        mClassId = getIntent().getStringExtra("classId");
        mSubClassId = getIntent().getStringExtra("subClassId");
        initUI();
        initData();
    }

    private void initUI() {
        findViewById(R.id.ibtn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRgSecondLevel = (RadioGroup) findViewById(R.id.rg_second_level);
        mRgThirdLevel = (RadioGroup) findViewById(R.id.rg_third_level);
        mRgCharge = (RadioGroup) findViewById(R.id.rg_charge);
        // The charge row is fixed: buttons tagged "-1", "0" and "1", with "-1" checked at first
        // because mIsCharge starts as ALL. The listener is attached only after the buttons are
        // added, so the initial check starts no request.
        addFilter(mRgCharge, ALL, getString(R.string.search_filter_all), mIsCharge);
        addFilter(mRgCharge, "0", getString(R.string.free), mIsCharge);
        addFilter(mRgCharge, "1", getString(R.string.non_free), mIsCharge);
        mRgCharge.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mSwipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
                // Only a pull from the bottom loads more lessons.
                if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.BOTTOM) {
                    // Once isLoadAll is set, no more pages are requested, and the spinner is
                    // stopped here because no request will stop it.
                    if (isLoadAll) {
                        UIUtils.showShortToast(R.string.load_all);
                        mSwipyRefreshLayout.setRefreshing(false);
                    } else {
                        // page is advanced before the request and getCategoryContent sends that
                        // new value; because page is now above 1, its result is appended.
                        page++;
                        getCategoryContent();
                    }
                }
            }
        });

        mLvLesson = (ListView) findViewById(R.id.lv_lesson);
        // The adapter also handles item clicks, so it can look up the tapped ContentInfo by
        // position.
        mLessonAdapter = new LessonAdapter();
        mLvLesson.setAdapter(mLessonAdapter);
        mLvLesson.setOnItemClickListener(mLessonAdapter);
    }

    /**
     * Uses the class lists passed in when there are both, otherwise asks the server for them.
     */
    private void initData() {
        // An extra missing from the intent comes back null, which sends control to
        // getLessonCategory.
        List<ClassInfo> secondLevel = (List<ClassInfo>) getIntent().getSerializableExtra("secondLevel");
        List<ClassInfo> thirdLevel = (List<ClassInfo>) getIntent().getSerializableExtra("thirdLevel");
        // Both lists are needed; if only one was passed, both are fetched from the server.
        if (secondLevel != null && thirdLevel != null) {
            initClassInfos(secondLevel, thirdLevel);
        } else {
            getLessonCategory();
        }
        // The lesson request starts at once and does not wait for the class lists, because it
        // needs only the ids and filters already set.
        refresh();
    }

    private void getLessonCategory() {
        // Fetches the second- and third-level class lists for the current mClassId and
        // mSubClassId. The rows are built only through runOnUiThread, and a parse error is only
        // logged, which leaves the rows as they were.
        CMRequestManager.getLessonCategory(mClassId, mSubClassId, new CMCallback() {

            @Override
            public void onResponse(String strResult) {
                try {
                    JSONObject object = new JSONObject(strResult);

                    Type type = new TypeToken<List<ClassInfo>>() {
                    }.getType();
                    // A null list is accepted downstream: initClassGroup then adds only the "all"
                    // button.
                    final List<ClassInfo> secondLevel = GsonUtil.fromJson(
                            object.optString("secondLevelClassList"), type);
                    final List<ClassInfo> thirdLevel = GsonUtil.fromJson(
                            object.optString("thirdLevelClassList"), type);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            initClassInfos(secondLevel, thirdLevel);
                        }
                    });
                } catch (Exception e) {
                    LogUtil.e(TAG, e);
                }
            }
        });
    }

    /**
     * Fills the second class row once and the third row afresh, each led by "all"; the current
     * filter is checked. The listener is set after filling, so filling starts no request.
     */
    private void initClassInfos(List<ClassInfo> secondLevel, List<ClassInfo> thirdLevel) {
        // The second row is built only while empty, so the refetch after a second-level change
        // keeps its buttons and the user's choice.
        if (mRgSecondLevel.getChildCount() == 0) {
            initClassGroup(mRgSecondLevel, secondLevel, mSubClassId);
        }
        // With the listener detached, removing and re-adding the third row's buttons cannot reach
        // mOnCheckedChangeListener; initClassGroup attaches it again at the end.
        mRgThirdLevel.setOnCheckedChangeListener(null);
        mRgThirdLevel.removeAllViews();
        initClassGroup(mRgThirdLevel, thirdLevel, mThirdClassId);
    }

    private void initClassGroup(RadioGroup group, List<ClassInfo> classInfos, String checkedId) {
        // The "all" button comes first and carries ALL, so a checkedId of "-1" checks it.
        addFilter(group, ALL, getString(R.string.search_filter_all), checkedId);
        if (classInfos != null) {
            for (ClassInfo classInfo : classInfos) {
                // If checkedId matches no tag, for example a subclass missing from the list, the
                // row ends with no button checked.
                addFilter(group, classInfo.getClassId(), classInfo.getClassName(), checkedId);
            }
        }
        group.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    /**
     * Adds one filter button; its tag is the value sent to getCategoryContent.
     */
    private void addFilter(RadioGroup group, String id, String name, String checkedId) {
        // The group is passed as parent but the button is not attached here, so its layout params
        // come from the RadioGroup; addView attaches it.
        RadioButton radioButton = (RadioButton) LayoutInflater.from(mContext).inflate(
                R.layout.listitem_lesson_filter, group, false);
        radioButton.setText(name);
        radioButton.setTag(id);
        group.addView(radioButton);
        // Checking after addView lets the RadioGroup uncheck any other button; if two buttons
        // share a tag, the later one ends up checked.
        if (id.equals(checkedId)) {
            radioButton.setChecked(true);
        }
    }

    /**
     * Starts again from page 1 with the current filters.
     */
    private void refresh() {
        // Resetting isLoadAll allows bottom paging again, and the empty list is shown at once so
        // lessons from the old filter disappear before the response arrives.
        page = 1;
        isLoadAll = false;
        mLessonAdapter.setContentInfos(new ArrayList<ContentInfo>());
        mSwipyRefreshLayout.setRefreshing(true);
        getCategoryContent();
    }

    /**
     * Page 1 replaces the list, later pages are appended.
     */
    private void getCategoryContent() {
        // Sends the page held in the page field with all four filters. The spinner is stopped on
        // every path, parse errors included, because that step sits outside the try.
        CMRequestManager.getCategoryContent(page, mClassId, mSubClassId, mThirdClassId, mIsCharge,
                new CMCallback() {

                    @Override
                    public void onResponse(String strResult) {
                        try {
                            JSONObject object = new JSONObject(strResult);

                            Type type = new TypeToken<List<ContentInfo>>() {
                            }.getType();
                            final List<ContentInfo> contentInfos = GsonUtil.fromJson(
                                    object.optString("contentList"), type);

                            // optInt gives 0 when pageCount is absent, so page never equals it and
                            // only an empty page ends paging. Example: with pageCount 3, pages 1
                            // and 2 load normally, page 3 sets isLoadAll, and the next bottom pull
                            // only shows the toast.
                            int pageCount = object.optInt("pageCount");
                            if (contentInfos != null && contentInfos.size() > 0) {

                                if (page == pageCount) {
                                    isLoadAll = true;
                                }

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Page 1 comes from refresh, so its list replaces the
                                        // cleared one; the adapter keeps this list object, and
                                        // later pages are added into it.
                                        if (page == 1) {
                                            mLessonAdapter.setContentInfos(contentInfos);
                                        } else {
                                            mLessonAdapter.addContentInfos(contentInfos);
                                        }
                                    }
                                });
                            } else {

                                isLoadAll = true;
                                // On page 1 an empty result just leaves the list empty, with no
                                // toast.
                                if (page > 1) {
                                    UIUtils.showShortToast(R.string.load_all);
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e(TAG, e);
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mSwipyRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
    }

    /**
     * Lesson rows, drawn as in LessonSearchActivity without the key mark.
     */
    class LessonAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Backing list for the rows; setContentInfos replaces it and addContentInfos grows it,
         * each followed by notifyDataSetChanged so the ListView redraws.
         */
        List<ContentInfo> contentInfos = new ArrayList<ContentInfo>();

        public void setContentInfos(List<ContentInfo> contentInfos) {
            this.contentInfos = contentInfos;
            notifyDataSetChanged();
        }

        public void addContentInfos(List<ContentInfo> contentInfos) {
            this.contentInfos.addAll(contentInfos);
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
            // Item ids are not used; clicks are resolved by position through getItem.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new row stores its child views in a ViewHolder on its tag and a
            // recycled row reuses them, so every field below is set again for each position.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_lesson, null);
                viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
                viewHolder.tvLessonName = (TextView) convertView.findViewById(R.id.tv_lesson_name);
                viewHolder.tvLessonOrganization = (TextView) convertView.findViewById(R.id.tv_lesson_organization);
                viewHolder.tvLearningCount = (TextView) convertView.findViewById(R.id.tv_learning_count);
                viewHolder.tvLiveState = (TextView) convertView.findViewById(R.id.tv_live_state);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ContentInfo contentInfo = getItem(position);

            CMImageLoadUtil.displayImage(contentInfo.getSmallLogoUrl(), viewHolder.ivLogo);
            viewHolder.tvLessonName.setText(contentInfo.getContentName());

            // Charge mode "1" shows the formatted fee before the publisher, coloured red over
            // exactly the fee's length. Example: a fee "9.9" gives "9.9 | " plus the publisher,
            // with characters 0 to 3 red.
            if ("1".equals(contentInfo.getChargeMode())) {
                // 收费
                String fee = contentInfo.getContentExtInfo().getFormattedInfoFee();
                SpannableString spannable = new SpannableString(fee + " | " + contentInfo.getPublisher());
                spannable.setSpan(new ForegroundColorSpan(UIUtils.getColor(R.color.red)), 0, fee.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.tvLessonOrganization.setText(spannable);
            } else {
                // 非收费
                SpannableString spannable = new SpannableString(UIUtils.getString(R.string.free) + " | "
                        + contentInfo.getPublisher());
                // Any other charge mode shows the free label; the primary colour covers characters
                // 0 to 2, the first two characters of the text.
                spannable.setSpan(new ForegroundColorSpan(UIUtils.getColor(R.color.primary)), 0, 2,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.tvLessonOrganization.setText(spannable);
            }

            // Lessons without webcast info show their study count; live lessons hide it and show
            // their broadcast state. Both visibilities are set in each branch because a recycled
            // row may carry the other state.
            if (contentInfo.getWebcastInfo() == null) {
                viewHolder.tvLearningCount.setText(contentInfo.getStudyCount());
                viewHolder.tvLearningCount.setVisibility(View.VISIBLE);
                viewHolder.tvLiveState.setVisibility(View.GONE);
            } else {
                try {
                    // After-cast is tested first, then before-cast; anything else counts as live
                    // now and shows the join label.
                    if (contentInfo.getWebcastInfo().isAfterCast()) {
                        viewHolder.tvLiveState.setText(R.string.after_live);
                    } else if (contentInfo.getWebcastInfo().isBeforeCast()) {
                        viewHolder.tvLiveState.setText(R.string.before_live);
                    } else {
                        viewHolder.tvLiveState.setText(R.string.join_live);
                    }
                } catch (Exception e) {
                }
                viewHolder.tvLearningCount.setVisibility(View.GONE);
                viewHolder.tvLiveState.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes contentInfos directly through getItem.
            LessonDetailActivity.showLessonDetailActivity(mContext, getItem(position));
        }

        class ViewHolder {
            ImageView ivLogo;
            TextView tvLessonName, tvLessonOrganization, tvLearningCount, tvLiveState;
        }
    }
}
