/*
 * Shows four lesson categories, each as a grid of its second-level classes plus a "more" link,
 * filling the grids from cached JSON first and then from the network. After the view exists,
 * initUI binds the views and listeners, initCache picks the category id array and replays any
 * cached responses, and initCategory requests all four categories again. Cached and fresh
 * responses both go through handleCategory, which parses them, stores the raw text in mCache and
 * rebinds the matching grid on the UI thread. A swipe on the refresh layout reruns initCategory.
 * Only indices 1 to 4 of the id array are read here.
 */
package com.obletec.cmlearning.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractFragment;
import com.obletec.cmlearning.bean.ClassInfo;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.request.CMCallback;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.ui.lesson.LessonCategoryActivity;
import com.obletec.cmlearning.ui.lesson.LessonSearchActivity;
import com.obletec.cmlearning.util.GsonUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.obletec.cmlearning.widget.ExpandGridView;
import com.google.gson.reflect.TypeToken;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryFragment extends AbstractFragment {

    public static final String TAG = CategoryFragment.class.getSimpleName();

    /**
     * Stores the flag in the arguments bundle; initUI reads it back to decide whether to show a
     * back button that finishes the host activity.
     */
    public static CategoryFragment newInstance(final boolean isNeedBack) {
        final CategoryFragment categoryFragment= new CategoryFragment();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("isNeedBack", isNeedBack);
        categoryFragment.setArguments(bundle);
        return categoryFragment;
    }

    /**
     * Same as passing false, so no back button is shown.
     */
    public static CategoryFragment newInstance() {
        return newInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates with a null parent, so the root's layout_* attributes are not resolved against
        // a container.
        return inflater.inflate(R.layout.fragment_category, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order matters: initUI must assign the views and refresh layout before handleCategory
        // touches them, and initCache sets categoryId and mCache, which initCategory and
        // handleCategory then read.
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
        initCache();
        initCategory();
    }

    private void initCache() {
        // The debug flag chooses which id array is used; either array needs at least five entries,
        // because indices up to 4 are read.
        if (CMPreferenceManager.getInstance().getDebugPlatform()) {
            categoryId = getResources().getStringArray(R.array.debug_lesson_category_id);
        } else {
            categoryId = getResources().getStringArray(R.array.release_lesson_category_id);
        }
        mCache = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // A missing or empty cached value is skipped, so that section stays blank until its
        // network response arrives.
        if (!TextUtils.isEmpty(mCache.getString(categoryId[1], null))) {
            handleCategory(mTvEnglishMore, mGvEnglish, categoryId[1], mCache.getString(categoryId[1], null));
        }
        if (!TextUtils.isEmpty(mCache.getString(categoryId[2], null))) {
            handleCategory(mTvSchoolMore, mGvSchool, categoryId[2], mCache.getString(categoryId[2], null));
        }
        if (!TextUtils.isEmpty(mCache.getString(categoryId[3], null))) {
            handleCategory(mTvCareerMore, mGvCareer, categoryId[3], mCache.getString(categoryId[3], null));
        }
        if (!TextUtils.isEmpty(mCache.getString(categoryId[4], null))) {
            handleCategory(mTvKidMore, mGvKid, categoryId[4], mCache.getString(categoryId[4], null));
        }
    }

    /**
     * Starts four independent requests. Whichever response is handled first, parsed or not, clears
     * the refresh indicator, so the indicator does not wait for all four.
     */
    private void initCategory() {
        // Turned on before any request is sent.
        mSwipyRefreshLayout.setRefreshing(true);
        // Each callback is tied to one fixed pair of "more" text view and grid, so the responses
        // may arrive in any order.
        CMRequestManager.getLessonCategory(categoryId[1], new CMCallback() {
            @Override
            public void onResponse(String strResult) {
                handleCategory(mTvEnglishMore, mGvEnglish, categoryId[1], strResult);
            }
        });
        CMRequestManager.getLessonCategory(categoryId[2], new CMCallback() {
            @Override
            public void onResponse(String strResult) {
                handleCategory(mTvSchoolMore, mGvSchool, categoryId[2], strResult);
            }
        });
        CMRequestManager.getLessonCategory(categoryId[3], new CMCallback() {
            @Override
            public void onResponse(String strResult) {
                handleCategory(mTvCareerMore, mGvCareer, categoryId[3], strResult);
            }
        });
        CMRequestManager.getLessonCategory(categoryId[4], new CMCallback() {
            @Override
            public void onResponse(String strResult) {
                handleCategory(mTvKidMore, mGvKid, categoryId[4], strResult);
            }
        });
    }

    /**
     * Parses both class levels, caches the raw response under the category id and then binds the
     * section on the UI thread. When called from initCache it rewrites the value it just read. Any
     * exception, including a null activity after detach, leaves the section and its cache as they
     * were and stops the refresh indicator.
     */
    private void handleCategory(final TextView tvMore, final ExpandGridView expandGridView,
            final String categoryId, final String result) {
        try {
            final JSONObject object = new JSONObject(result);
            // One Gson type for ClassInfo, reused for every element of both lists.
            final Type type = new TypeToken<ClassInfo>() {}.getType();
            final JSONArray secondLevelClassList = object.getJSONArray("secondLevelClassList");
            final List<ClassInfo> secondClassInfos = new ArrayList<ClassInfo>();
            for (int i = 0; i < secondLevelClassList.length(); i++) {
                // getString returns each element's JSON text, which Gson then maps onto a
                // ClassInfo.
                final ClassInfo classInfo = GsonUtil.fromJson(secondLevelClassList.getString(i), type);
                secondClassInfos.add(classInfo);
            }
            // If either key is absent, a JSONException jumps to the catch block, so that response
            // is neither cached nor shown.
            final JSONArray thirdLevelClassList = object.getJSONArray("thirdLevelClassList");
            final List<ClassInfo> thirdClassInfos = new ArrayList<ClassInfo>();
            for (int i = 0; i < thirdLevelClassList.length(); i++) {
                final ClassInfo classInfo = GsonUtil.fromJson(thirdLevelClassList.getString(i), type);
                thirdClassInfos.add(classInfo);
            }
            // Written synchronously and only after both lists parse, so the cache never holds a
            // response that failed here.
            mCache.edit().putString(categoryId, result).commit();
            // The parsed lists are captured by the closures below, so later clicks use the data
            // from this exact response.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The "more" link passes "-1" in place of a class id, together with
                            // both full lists.
                            LessonCategoryActivity.showLessonCategoryActivity(getActivity(),
                                    categoryId, "-1", secondClassInfos, thirdClassInfos);
                        }
                    });
                    // A new adapter replaces the old one on each call, so a refresh drops the
                    // previous data for this section.
                    CategoryAdapter categoryAdapter = new CategoryAdapter();
                    expandGridView.setAdapter(categoryAdapter);
                    expandGridView.setOnItemClickListener(categoryAdapter);
                    categoryAdapter.setClassInfos(categoryId, secondClassInfos , thirdClassInfos);
                    mSwipyRefreshLayout.setRefreshing(false);
                }
            });
        } catch (Exception e) {
            // Posted to the view, so the indicator is changed on the UI thread whatever thread
            // reported the failure.
            mSwipyRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipyRefreshLayout.setRefreshing(false);
                }
            });
            return;
        }
    }

    private void initUI(View view) {
        mSwipyRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        // A pull refresh in either direction sends all four requests again.
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
                initCategory();
            }
        });

        mGvEnglish = (ExpandGridView) view.findViewById(R.id.gv_english);
        mGvSchool = (ExpandGridView) view.findViewById(R.id.gv_school);
        mGvCareer = (ExpandGridView) view.findViewById(R.id.gv_career);
        mGvKid = (ExpandGridView) view.findViewById(R.id.gv_kid);
        mTvEnglishMore = (TextView) view.findViewById(R.id.tv_english_more);
        mTvCareerMore = (TextView) view.findViewById(R.id.tv_career_more);
        mTvKidMore = (TextView) view.findViewById(R.id.tv_kid_more);
        mTvSchoolMore = (TextView) view.findViewById(R.id.tv_school_more);

        // Expects the arguments bundle that newInstance sets.
        final Bundle bundle = getArguments();
        if (bundle.getBoolean("isNeedBack")) {
            view.findViewById(R.id.ibtn_back).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ibtn_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        // The search button is always wired, whether or not the back button is shown.
        view.findViewById(R.id.ibtn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LessonSearchActivity.showLessonSearchActivity(getActivity());
            }
        });
    }

    /**
     * Category ids from resources: index 1 is English, 2 school, 3 career and 4 kid; assigned in
     * initCache.
     */
    String categoryId[];

    ExpandGridView mGvEnglish;
    ExpandGridView mGvSchool;
    ExpandGridView mGvCareer;
    ExpandGridView mGvKid;

    SwipyRefreshLayout mSwipyRefreshLayout;

    TextView mTvEnglishMore;
    TextView mTvCareerMore;
    TextView mTvKidMore;
    TextView mTvSchoolMore;

    /**
     * Preferences file named after TAG; each key is a category id and each value is that
     * category's raw JSON response.
     */
    SharedPreferences mCache;

    /**
     * Lays out one section's second-level classes as grid cells and also handles taps on those
     * cells.
     */
    class CategoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        String categoryId;
        List<ClassInfo> subClassInfos = new ArrayList<ClassInfo>();
        List<ClassInfo> thirdClassInfos = new ArrayList<ClassInfo>();

        /**
         * Swaps in new lists and redraws; until this runs, the empty default lists give a count of
         * zero.
         */
        public void setClassInfos(String categoryId, List<ClassInfo> subClassInfos, List<ClassInfo> thirdClassInfos) {
            this.categoryId = categoryId;
            this.subClassInfos = subClassInfos;
            this.thirdClassInfos = thirdClassInfos;
            notifyDataSetChanged();
        }

        /**
         * For example, 4 classes give (4 + 2) / 3 * 3 = 6 cells and 0 classes give 0, so positions
         * past the list size are blank padding cells.
         */
        @Override
        public int getCount() {
            // Rounded up to full rows of three cells
            return (subClassInfos.size() + 2) / 3 * 3;
        }

        @Override
        public ClassInfo getItem(int position) {
            // Valid only for positions below the list size; the padding positions never reach this
            // call.
            return subClassInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every cell reports id 0; clicks rely on position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh TextView is built on every call and convertView is not reused.
            final TextView textView = new TextView(getActivity());
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    (int) UIUtils.getDimension(R.dimen.setting_tab_height)));
            textView.setBackgroundResource(R.drawable.ic_color_btn_white);
            textView.setTextColor(UIUtils.getColor(R.color.gray));
            textView.setGravity(Gravity.CENTER);
            // Padding cells keep the white background and no text.
            if (position < subClassInfos.size()) {
                textView.setText(getItem(position).getClassName());
                // A few specific class names get their own colors; all other names stay gray.
                if ("公考考研".equals(getItem(position).getClassName()) ||
                        "财会金融".equals(getItem(position).getClassName())) {
                    textView.setTextColor(Color.rgb(0, 176, 200));
                } else if ("小学".equals(getItem(position).getClassName())) {
                    textView.setTextColor(Color.rgb(151, 204, 107));
                } else if ("3-6岁".equals(getItem(position).getClassName())) {
                    textView.setTextColor(Color.rgb(211, 138, 101));
                } else if ("出国留学".equals(getItem(position).getClassName())) {
                    textView.setTextColor(Color.rgb(185, 137, 173));
                }
            }
            return textView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps on padding cells are ignored; a real cell opens the category screen at that
            // class, passing both lists.
            if (position < subClassInfos.size()) {
                ClassInfo classInfo = getItem(position);
                LessonCategoryActivity
                        .showLessonCategoryActivity(getActivity(), categoryId, classInfo.getClassId(), subClassInfos, thirdClassInfos);
            }
        }
    }
}
