/*
 * Screen for searching lessons by keyword. Before a search it shows an empty view with hot
 * keywords, fetched for the "categoryId" extra, and a search history kept as a JSON string list in
 * private SharedPreferences. A search can come from the button, the keyboard's search action, a
 * hot keyword, a history row or the "key" extra, and each path runs search() through the button's
 * click. search() resets paging, stores the key in history and loads page 1; pulling up from the
 * bottom appends later pages. The search and load-more callbacks share the key, page and isLoadAll
 * fields and post view changes through runOnUiThread.
 */
package com.obletec.cmlearning.ui.lesson;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.HotKeywordInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.request.CMCallback;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.GsonUtil;
import com.obletec.cmlearning.util.LogUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.obletec.cmlearning.widget.ClearEditText;
import com.obletec.cmlearning.widget.ExpandListView;
import com.obletec.cmlearning.widget.FlowLayout;
import com.google.gson.reflect.TypeToken;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds paging state, persisted history and two inner adapters that read the activity's fields
 * directly.
 */
public class LessonSearchActivity extends AbstractActivity {

    public static final String TAG = LessonSearchActivity.class.getSimpleName();

    ClearEditText mEtSearch;
    Button mBtnSearch;
    SwipyRefreshLayout mSwipyRefreshLayout;
    ListView mLvLesson;
    TextView mTvLessonCount;
    LessonAdapter mLessonAdapter;
    FlowLayout mFlowLayoutSearchKey;
    ExpandListView mLvHistory;

    SearchHistoryAdapter mHistoryAdapter;

    SharedPreferences mSharedPreferences;

    /**
     * Most recent search first, with no duplicates; SearchHistoryAdapter reads this field on every
     * call, so replacing the list is seen after the next notify.
     */
    List<String> mHistories = new ArrayList<String>();

    View mEmptyView;

    /**
     * One-based page number of the last requested result page; search() resets it to 1 and each
     * bottom pull adds 1 before its request.
     */
    int page = 1;

    /**
     * Set once the last page has arrived, either when page equals the server's pageCount or when a
     * page comes back empty; bottom pulls then only show a toast.
     */
    boolean isLoadAll = false;

    /**
     * Key of the current search; stays null until search() runs with non-empty text, and getView
     * uses it to highlight matches.
     */
    String key = null;

    /**
     * Only the search button is wired here; the other search triggers call performClick on it so
     * they all reach search().
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == mBtnSearch) {
                search();
            }
        }
    };

    public static void showLessonSearchActivity(Context context, String categoryID) {
        Intent intent = new Intent(context, LessonSearchActivity.class);
        intent.putExtra("categoryId", categoryID);
        context.startActivity(intent);
    }

    public static void showLessonSearchActivity(Context context, String categoryID, String key) {
        Intent intent = new Intent(context, LessonSearchActivity.class);
        intent.putExtra("categoryId", categoryID);
        intent.putExtra("key", key);
        context.startActivity(intent);
    }

    /**
     * Uses the lesson category stored in CMPreferenceManager as the "categoryId" that
     * getHotKeywords sends.
     */
    public static void showLessonSearchActivity(Context context) {
        showLessonSearchActivity(context, CMPreferenceManager.getInstance().getLessonCategory());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_search);
        // initUI must run first: initSharePreferences calls initHistories, which needs
        // mHistoryAdapter, and initParam's search needs the views and mSharedPreferences.
        initUI();
        getHotKeywords();

        initSharePreferences();

        initParam();
    }

    /**
     * With a non-empty "key" extra the screen searches at once, as if the user had typed the key
     * and pressed the button.
     */
    private void initParam() {
        if (!TextUtils.isEmpty(getIntent().getStringExtra("key"))) {
            mEtSearch.setText(getIntent().getStringExtra("key"));
            mEtSearch.setSelection(mEtSearch.length());
            mBtnSearch.performClick();
        }
    }

    /**
     * The "history" value is a JSON array of strings; when it is absent or fromJson returns null,
     * the history stays empty.
     */
    private void initSharePreferences() {

        mSharedPreferences = getSharedPreferences(TAG, MODE_PRIVATE);

        Type type = new TypeToken<List<String>>() {
        }.getType();
        List<String> histories = GsonUtil.fromJson(mSharedPreferences.getString("history", null), type);
        if (histories != null) {
            mHistories.addAll(histories);
        }

        initHistories();
    }

    /**
     * Moves the name to the front and writes the list back synchronously with commit(); for
     * example ["a","b","c"] saved with "b" becomes ["b","a","c"].
     */
    private void saveHistory(String name) {

        if (mHistories.contains(name)) {
            mHistories.remove(name);
        }
        mHistories.add(0, name);
        mSharedPreferences.edit().putString("history", GsonUtil.toJson(mHistories)).commit();
    }

    private void removeHistory(String name) {
        mHistories.remove(name);
        mSharedPreferences.edit().putString("history", GsonUtil.toJson(mHistories)).commit();
    }

    /**
     * Replaces the list rather than clearing it; rows disappear only after the history adapter is
     * notified, for example through initHistories.
     */
    private void cleanHistory() {
        mHistories = new ArrayList<String>();
        mSharedPreferences.edit().putString("history", GsonUtil.toJson(mHistories)).commit();
    }

    private void initUI() {
        mBtnSearch = (Button)findViewById(R.id.btn_search);
        mBtnSearch.setOnClickListener(mOnClickListener);

        mEtSearch = (ClearEditText)findViewById(R.id.et_search);
        mEtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Clearing the text switches back to hot keywords and history and hides the results,
            // but key, page and the adapter's list stay as they are.
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mSwipyRefreshLayout.setVisibility(View.GONE);
                    mLvLesson.setVisibility(View.GONE);
                }
            }
        });
        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the editor still do its default handling after the search
                // starts.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mBtnSearch.performClick();
                }
                return false;
            }
        });

        mSwipyRefreshLayout = (SwipyRefreshLayout)findViewById(R.id.swipyrefreshlayout);
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {

                // Only a pull from the bottom loads more; the list starts at page 1 from search(),
                // so there is nothing new to fetch from the top.
                if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.BOTTOM) {
                    // When all pages are in, the spinner started by the pull has to be stopped
                    // here because no request is sent.
                    if (isLoadAll) {
                        UIUtils.showShortToast(R.string.load_all);
                        mSwipyRefreshLayout.setRefreshing(false);
                    } else {
                        // The page is raised before the request; for example, after page 1 the
                        // first pull asks for page 2.
                        page++;
                        // A new search may start before the reply arrives; the page belongs to this key.
                        final String pageKey = key;
                        CMRequestManager.searchLesson(key, page, new CMCallback() {

                            @Override
                            public void onResponse(String strResult) {
                                try {

                                    JSONObject object = new JSONObject(strResult);

                                    Type type = new TypeToken<List<ContentInfo>>() {
                                    }.getType();
                                    final List<ContentInfo> contentInfos = GsonUtil
                                            .fromJson(object.optString("contentList"), type);

                                    // pageCount is 0 when the reply lacks it, so page never equals
                                    // it and only an empty page ends paging.
                                    int pageCount = object.optInt("pageCount");
                                    if (!pageKey.equals(key)) {
                                        // A new search has started: this page of the old key is dropped.
                                    } else if (contentInfos != null && contentInfos.size() > 0) {

                                        // With pageCount 3, the pull that fetches page 3 sets
                                        // this, and the next pull only shows the load_all toast.
                                        if (page == pageCount) {
                                            isLoadAll = true;
                                        }

                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                mLessonAdapter.addContentInfos(contentInfos);
                                            }
                                        });
                                    } else {

                                        // An empty or unparsable page list is taken as the end of
                                        // the results, so later pulls request nothing.
                                        isLoadAll = true;
                                        UIUtils.showShortToast(R.string.load_all);
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(TAG, e);
                                    // Nothing was loaded, so the next pull asks for this page again.
                                    if (pageKey.equals(key)) {
                                        page--;
                                    }
                                }
                                // Runs for every outcome, including a dropped stale page or an
                                // exception, so the pull spinner never stays on.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mSwipyRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

        mLvLesson = (ListView)findViewById(R.id.lv_lesson);
        mTvLessonCount = new TextView(mContext);
        int padding = (int)UIUtils.getDimension(R.dimen.margin);
        mTvLessonCount.setPadding(padding, padding, padding, padding);
        // The count line is a list header, so item positions from the ListView are offset by one;
        // it is added before setAdapter, which older Android versions require.
        mLvLesson.addHeaderView(mTvLessonCount);
        mLessonAdapter = new LessonAdapter();
        mLvLesson.setAdapter(mLessonAdapter);
        mLvLesson.setOnItemClickListener(mLessonAdapter);

        mEmptyView = findViewById(R.id.emptyview);
        mFlowLayoutSearchKey = (FlowLayout)mEmptyView.findViewById(R.id.flow_search_key);
        mLvHistory = (ExpandListView)mEmptyView.findViewById(R.id.lv_history);
        mHistoryAdapter = new SearchHistoryAdapter();
        mLvHistory.setAdapter(mHistoryAdapter);
        mLvHistory.setOnItemClickListener(mHistoryAdapter);

        // Start state: results hidden and the hot keywords and history visible until a search
        // runs.
        mSwipyRefreshLayout.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);

    }

    /**
     * Reads the key from the text field; an empty field only shows a toast and leaves the current
     * results and state untouched.
     */
    private void search() {
        key = mEtSearch.getText().toString();
        if (TextUtils.isEmpty(key)) {
            UIUtils.showShortToast(R.string.search_key_error);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mSwipyRefreshLayout.setVisibility(View.VISIBLE);
            mLvLesson.setVisibility(View.VISIBLE);
            // Clears old results and sets the count to 0 at once, so nothing from the previous key
            // shows while the request is pending.
            mLessonAdapter.setContentInfos(new ArrayList<ContentInfo>());
            mTvLessonCount.setText(String.format(getString(R.string.search_result_count), 0));

            UIUtils.hideInputMethod(mEtSearch);
            // Restarting at page 1 and clearing isLoadAll lets bottom pulls page through the new
            // key's results.
            page = 1;
            isLoadAll = false;

            // The key is stored and the history list refreshed before the request, so it is kept
            // even when the search finds nothing or fails.
            saveHistory(key);
            initHistories();

            showProgressDialog(R.string.searching);
            CMRequestManager.searchLesson(key, page, new CMCallback() {

                @Override
                public void onResponse(String strResult) {
                    try {
                        JSONObject object = new JSONObject(strResult);

                        Type type = new TypeToken<List<ContentInfo>>() {
                        }.getType();
                        final List<ContentInfo> contentInfos = GsonUtil.fromJson(
                                object.optString("contentList"), type);

                        int pageCount = object.optInt("pageCount");
                        // totalCount is the whole match count shown in the header, not the size of
                        // this page; it is 0 when missing.
                        final int totalCount = object.optInt("totalCount");

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mTvLessonCount.setText(String.format(getString(R.string.search_result_count),
                                        totalCount));
                            }
                        });

                        if (contentInfos != null && contentInfos.size() > 0) {

                            // If the first page is also the last, for example pageCount 1, bottom
                            // pulls stop at once.
                            if (page == pageCount) {
                                isLoadAll = true;
                            }
                            dismissProgressDialog();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mLessonAdapter.setContentInfos(contentInfos);
                                }
                            });
                        } else {
                            // With no results the list stays empty from the reset in search() and
                            // the header shows the totalCount from the reply.
                            dismissProgressDialog();
                            UIUtils.showShortToast(R.string.no_search_result);
                        }
                    } catch (Exception e) {
                        // On a bad reply the dialog is closed and the list stays cleared.
                        LogUtil.e(TAG, e);
                        dismissProgressDialog();
                    }
                }
            });
        }
    }

    /**
     * Asks for hot keywords of the category passed in the launching intent and builds the keyword
     * views only when the result info reports success.
     */
    private void getHotKeywords() {
        CMRequestManager.getHotKeywords(getIntent().getStringExtra("categoryId"), new CMCallback() {

            @Override
            public void onResponse(String strResult) {
                try {

                    JSONObject object = new JSONObject(strResult);

                    /* ResultInfo */
                    Type type = new TypeToken<Result.ResultInfo>() {
                    }.getType();
                    final Result.ResultInfo resultInfo = GsonUtil.fromJson(
                            object.getString("resultInfo"), type);
                    // getString throws JSONException when "resultInfo" or "list" is missing, which
                    // the catch below only logs, so no keywords are shown.
                    if (resultInfo.isResultOK()) {

                        type = new TypeToken<List<HotKeywordInfo>>() {
                        }.getType();
                        final List<HotKeywordInfo> hotKeywordInfos = GsonUtil
                                .fromJson(object.getString("list"), type);

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                initHotKeywordInfos(hotKeywordInfos);
                            }
                        });

                    }

                } catch (JSONException e) {
                    // The raw server reply is used as the log tag here.
                    LogUtil.e(strResult, e);
                }
            }
        });
    }

    /**
     * Adds one gray rounded label per keyword to the flow layout; tapping one fills the field with
     * its name, puts the cursor at the end and searches; a null or empty list adds nothing.
     */
    public void initHotKeywordInfos(List<HotKeywordInfo> hotKeywordInfos) {

        if (hotKeywordInfos != null && hotKeywordInfos.size() > 0) {
            for (final HotKeywordInfo hotKeyword : hotKeywordInfos) {
                TextView textView = new TextView(mContext);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The margins are converted from dp, but the padding below is passed to setPadding
                // as 10 raw pixels.
                params.leftMargin = UIUtils.dip2px(10);
                params.bottomMargin = UIUtils.dip2px(10);
                textView.setLayoutParams(params);
                textView.setPadding(10, 10, 10, 10);
                textView.setSingleLine();
                textView.setBackgroundResource(R.drawable.ic_round_rectangle_gray);
                textView.setTextColor(UIUtils.getColor(R.color.gray));
                textView.setText(hotKeyword.getName());
                textView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mEtSearch.setText(hotKeyword.getName());
                        mEtSearch.setSelection(hotKeyword.getName().length());
                        mBtnSearch.performClick();
                    }
                });
                mFlowLayoutSearchKey.addView(textView);
            }
        }

    }

    /**
     * Enough to redraw the history because SearchHistoryAdapter reads mHistories itself instead of
     * keeping a copy.
     */
    public void initHistories() {
        mHistoryAdapter.notifyDataSetChanged();
    }

    /**
     * Results list: search() replaces its list, bottom pulls append to it, and item clicks open
     * the lesson detail.
     */
    class LessonAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        List<ContentInfo> contentInfos = new ArrayList<ContentInfo>();

        /**
         * Keeps the given list itself, so a later addContentInfos appends to that same list.
         */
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
            return 0;
        }

        /**
         * Rows are recycled via a ViewHolder kept in the view's tag; every field is set again on
         * each bind so nothing from an earlier item remains.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_lesson, null);
                viewHolder.ivCheck = (ImageView)convertView.findViewById(R.id.iv_check);
                viewHolder.ivLogo = (ImageView)convertView.findViewById(R.id.iv_logo);
                viewHolder.tvLessonName = (TextView)convertView.findViewById(R.id.tv_lesson_name);
                viewHolder.tvLessonOrganization = (TextView)convertView.findViewById(R.id.tv_lesson_organization);
                viewHolder.tvLearningCount = (TextView)convertView.findViewById(R.id.tv_learning_count);
                viewHolder.tvLiveState = (TextView)convertView.findViewById(R.id.tv_live_state);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            ContentInfo contentInfo = getItem(position);

            CMImageLoadUtil.displayImage(contentInfo.getSmallLogoUrl(), viewHolder.ivLogo);

            SpannableString nameSpannable = new SpannableString(contentInfo.getContentName());
            // Colors the first occurrence of the search key red, case-sensitive; for name "Java
            // Basics" and key "Ja" the span covers characters 0 to 2.
            if (contentInfo.getContentName().indexOf(key) != -1) {
                nameSpannable.setSpan(new ForegroundColorSpan(UIUtils.getColor(R.color.red)),
                        contentInfo.getContentName().indexOf(key),
                        contentInfo.getContentName().indexOf(key) + key.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            viewHolder.tvLessonName.setText(nameSpannable);

            // Charge mode "1" shows the formatted fee in red before " | publisher"; any other
            // value shows the free label instead.
            if ("1".equals(contentInfo.getChargeMode())) {
                // 收费
                SpannableString spannable = new SpannableString(contentInfo.getContentExtInfo().getFormattedInfoFee()
                        + " | " + contentInfo.getPublisher());
                spannable.setSpan(new ForegroundColorSpan(UIUtils.getColor(R.color.red)), 0, contentInfo
                        .getContentExtInfo().getFormattedInfoFee().length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.tvLessonOrganization.setText(spannable);
            } else {
                // 非收费
                SpannableString spannable = new SpannableString(UIUtils.getString(R.string.free) + " | "
                        + contentInfo.getPublisher());
                // Only the first two characters, the start of the free label, get the primary
                // color.
                spannable.setSpan(new ForegroundColorSpan(UIUtils.getColor(R.color.primary)), 0, 2,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.tvLessonOrganization.setText(spannable);

            }
            // Lessons without webcast info show the study count; webcasts show a state label
            // instead: after, before, or join when neither check holds.
            if (contentInfo.getWebcastInfo() == null) {
                viewHolder.tvLearningCount.setText(contentInfo.getStudyCount());
                viewHolder.tvLearningCount.setVisibility(View.VISIBLE);
                viewHolder.tvLiveState.setVisibility(View.GONE);
            } else {

                // An exception from the webcast checks is ignored, and the row still switches to
                // the live-state label below.
                try {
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
            // Taps on the count header are ignored; for others the header count is subtracted, so
            // with one header position 3 opens item 2.
            if (position >= mLvLesson.getHeaderViewsCount()) {
                LessonDetailActivity.showLessonDetailActivity(mContext,
                        getItem(position - mLvLesson.getHeaderViewsCount()));
            }
        }

        class ViewHolder {
            ImageView ivCheck, ivLogo;
            TextView tvLessonName, tvLessonOrganization, tvLearningCount, tvLiveState;
        }
    }

    /**
     * History list: a row tap searches that entry again, and the delete button removes it and
     * saves the list.
     */
    class SearchHistoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return mHistories.size();
        }

        @Override
        public String getItem(int position) {
            return mHistories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_search_history, null);
                viewHolder.tvKey = (TextView)convertView.findViewById(R.id.tv_key);
                viewHolder.ibtnDelete = (ImageButton)convertView.findViewById(R.id.ibtn_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // This local key is the history entry of the row and hides the activity's search key
            // field inside this method.
            final String key = getItem(position);
            viewHolder.tvKey.setText(key);
            // The listener is set again on every bind so a recycled row deletes its current entry,
            // not the one it first showed.
            viewHolder.ibtnDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeHistory(key);
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        /**
         * No header is added to the history list, so the position maps straight to mHistories; the
         * search then moves this entry to the front.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mEtSearch.setText(getItem(position));
            mEtSearch.setSelection(getItem(position).length());
            mBtnSearch.performClick();
        }

        class ViewHolder {
            TextView tvKey;
            ImageButton ibtnDelete;
        }
    }
}
