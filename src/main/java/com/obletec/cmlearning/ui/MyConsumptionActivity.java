/*
 * Lists the courses the user has bought, using the same adapter and row layout as the favorites
 * and lesson screens. onCreate builds the list and then requests the records once; the reply
 * replaces the adapter contents on the UI thread. A tap opens the tapped course's detail. Unlike
 * favorites, this screen has no long-press delete.
 */
package com.obletec.cmlearning.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;
import com.obletec.cmlearning.util.UIUtils;

import java.util.List;

/**
 * 消费记录：列出已购买的课程，点击打开课程
 */
public class MyConsumptionActivity extends AbstractActivity {

    public static void showMyConsumptionActivity(Context context) {
        Intent intent = new Intent(context, MyConsumptionActivity.class);
        context.startActivity(intent);
    }

    private ListView mLvMyConsumption;
    private MyLessonFragment.MyLessonAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_consumption);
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
        mLvMyConsumption = (ListView) findViewById(R.id.lv_my_consumption);
        // The empty text stays visible until a non-empty list arrives, and also after a failed
        // request.
        mLvMyConsumption.setEmptyView(findViewById(R.id.tv_empty));
        mAdapter = new MyLessonFragment.MyLessonAdapter(mContext);
        mLvMyConsumption.setAdapter(mAdapter);
        mLvMyConsumption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the ContentInfo at that row, and the detail screen receives it
                // directly.
                LessonDetailActivity.showLessonDetailActivity(mContext, mAdapter.getItem(position));
            }
        });
    }

    /**
     * 消费记录与收藏返回相同格式（contentList），用同一个Callback解析
     */
    private void initData() {
        CMRequestManager.getMyConsumption(new CMRequestManager.MyCollectionCallback() {
            @Override
            public void onResult(final List<ContentInfo> myConsumption) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole list is replaced, and the adapter keeps this list instance
                        // rather than a copy.
                        mAdapter.setContentInfos(myConsumption);
                    }
                });
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                // On failure the list is left as it was, which on the first load means empty.
                UIUtils.showShortToast(resultInfo.getResultMsg());
            }
        });
    }
}
