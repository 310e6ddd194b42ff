package com.obletec.cmlearning.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.UIUtils;

import java.util.ArrayList;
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
    private ConsumptionAdapter mAdapter;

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
        mLvMyConsumption.setEmptyView(findViewById(R.id.tv_empty));
        mAdapter = new ConsumptionAdapter();
        mLvMyConsumption.setAdapter(mAdapter);
        mLvMyConsumption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
                        mAdapter.setContentInfos(myConsumption);
                    }
                });
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                UIUtils.showShortToast(resultInfo.getResultMsg());
            }
        });
    }

    class ConsumptionAdapter extends BaseAdapter {

        List<ContentInfo> contentInfos = new ArrayList<ContentInfo>();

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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_my_lesson, parent, false);
                viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
                viewHolder.tvLessonName = (TextView) convertView.findViewById(R.id.tv_lesson_name);
                viewHolder.tvPublisher = (TextView) convertView.findViewById(R.id.tv_publisher);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ContentInfo contentInfo = getItem(position);
            CMImageLoadUtil.displayImage(contentInfo.getSmallLogoUrl(), viewHolder.ivLogo);
            viewHolder.tvLessonName.setText(contentInfo.getContentName());
            viewHolder.tvPublisher.setText(contentInfo.getPublisher());
            return convertView;
        }

        class ViewHolder {
            ImageView ivLogo;
            TextView tvLessonName, tvPublisher;
        }
    }
}
