/*
 * Lets the user pick up to max images from the device's media store and returns their file paths
 * to the caller. onCreate builds the views and the adapter first, then queries the paths, which
 * are ordered newest first. Taps on grid cells add or remove a path in mChosen, whose contents
 * drive both the check boxes and the count on the done button. Done sends mChosen back under
 * ImagePicker.EXTRA_CHOSEN with RESULT_OK; back finishes the screen without setting a result.
 */
package com.obletec.cmlearning.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.ImagePicker;
import com.obletec.cmlearning.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择界面：列出本机图片，最多勾选max张，点完成返回所选图片路径
 */
public class ImagePickerActivity extends AbstractActivity {

    private ImageButton mIbtnBack;
    private Button mBtnDone;
    private GridView mGvImage;
    private TextView mTvEmptyView;
    private ImageAdapter mImageAdapter;

    /**
     * Upper limit on chosen images, read from the "max" extra.
     */
    private int mMax;
    /**
     * Chosen paths in the order they were tapped. It is an ArrayList so it can go straight into
     * the result Intent.
     */
    private ArrayList<String> mChosen = new ArrayList<String>();

    public static void showImagePickerActivity(Activity activity, int max, int requestCode) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        // The key must match the one read in onCreate.
        intent.putExtra("max", max);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        // Defaults to 1 if the caller passed no "max" extra.
        mMax = getIntent().getIntExtra("max", 1);
        // initUI must run first, because initData hands the paths to the adapter that initUI
        // creates.
        initUI();
        initData();
    }

    private void initUI() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);
        mBtnDone = (Button) findViewById(R.id.btn_done);
        mBtnDone.setOnClickListener(mOnClickListener);
        // Called after mBtnDone is found, because it writes the button text.
        showChosenCount();

        mTvEmptyView = (TextView) findViewById(R.id.tv_emptyview);
        mGvImage = (GridView) findViewById(R.id.gv_image);
        mGvImage.setEmptyView(mTvEmptyView);
        mImageAdapter = new ImageAdapter();
        mGvImage.setAdapter(mImageAdapter);
        mGvImage.setOnItemClickListener(mImageAdapter);
    }

    /**
     * 读取本机图片路径，最新的在前
     */
    private void initData() {
        List<String> paths = new ArrayList<String>();
        // Only the DATA column is requested, so each row's file path is at column index 0.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // query gives null when no media provider answers.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        mImageAdapter.setPaths(paths);
    }

    private void showChosenCount() {
        // Shows chosen and maximum counts, for example 2 and 9 when two of nine allowed images are
        // chosen.
        mBtnDone.setText(UIUtils.getFormattedString(R.string.image_picker_done, mChosen.size(), mMax));
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mIbtnBack) {
                finish();
            } else if (v == mBtnDone) {
                Intent data = new Intent();
                // The result Intent holds the same list object, not a snapshot.
                data.putExtra(ImagePicker.EXTRA_CHOSEN, mChosen);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    };

    class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<String> mPaths = new ArrayList<String>();

        public void setPaths(List<String> paths) {
            mPaths = paths;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public String getItem(int position) {
            return mPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // Inflated with the activity context and no parent.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_image_picker, null);
                viewHolder = new ViewHolder();
                viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
                // Four square tiles per row.
                int width = getResources().getDisplayMetrics().widthPixels / 4;
                viewHolder.ivImage.getLayoutParams().width = width;
                viewHolder.ivImage.getLayoutParams().height = width;
                viewHolder.cbChosen = (CheckBox) convertView.findViewById(R.id.cb_chosen);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String path = getItem(position);
            CMImageLoadUtil.displayImage("file://" + path, viewHolder.ivImage);
            // Set on every bind, because a recycled view would otherwise keep the previous cell's
            // check state.
            viewHolder.cbChosen.setChecked(mChosen.contains(path));
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String path = getItem(position);
            // A second tap on a chosen path removes it. A new path is added only while fewer than
            // mMax are chosen. For example, with max 9 and nine chosen, a tenth tap only shows the
            // limit toast.
            if (mChosen.contains(path)) {
                mChosen.remove(path);
            } else if (mChosen.size() < mMax) {
                mChosen.add(path);
            } else {
                UIUtils.showShortToast(UIUtils.getFormattedString(R.string.image_picker_max, mMax));
            }
            // Runs on every branch, so the count on the button always matches mChosen.
            showChosenCount();
            // Redraws the cells so each check box matches mChosen after the change.
            notifyDataSetChanged();
        }

        class ViewHolder {
            ImageView ivImage;
            CheckBox cbChosen;
        }
    }
}
