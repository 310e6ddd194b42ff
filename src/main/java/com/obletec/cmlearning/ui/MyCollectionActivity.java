/*
 * Lists the user's favorite courses in the row adapter shared with the lesson fragment, loading
 * them once after the views are built in onCreate. A tap opens the detail screen for the tapped
 * course. A long press asks for confirmation, then sends a delete request and drops that item from
 * the list only after the server reports success. Network callbacks change the adapter only inside
 * runOnUiThread, and errors show the server's message as a toast.
 */
package com.obletec.cmlearning.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
 * 我的收藏：列出收藏的课程，长按可取消收藏，点击打开课程
 */
public class MyCollectionActivity extends AbstractActivity {

    public static void showMyCollectionActivity(Context context) {
        Intent intent = new Intent(context, MyCollectionActivity.class);
        context.startActivity(intent);
    }

    private ListView mLvMyCollection;
    private MyLessonFragment.MyLessonAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);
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
        mLvMyCollection = (ListView) findViewById(R.id.lv_my_collection);
        // The empty view shows whenever the adapter has no items, which includes the time before
        // the first response arrives.
        mLvMyCollection.setEmptyView(findViewById(R.id.tv_empty));
        // The adapter must exist before initData runs, because the request callback writes into
        // it.
        mAdapter = new MyLessonFragment.MyLessonAdapter(mContext);
        mLvMyCollection.setAdapter(mAdapter);
        mLvMyCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LessonDetailActivity.showLessonDetailActivity(mContext, mAdapter.getItem(position));
            }
        });
        mLvMyCollection.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog(mAdapter.getItem(position));
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });
    }

    private void initData() {
        // The request is made once with the argument 1, and nothing here asks again, so the list
        // only refreshes when the screen is recreated.
        CMRequestManager.getMyCollection(1, new CMRequestManager.MyCollectionCallback() {
            @Override
            public void onResult(final List<ContentInfo> myCollection) {
                // Adapter updates are posted through runOnUiThread because notifyDataSetChanged
                // and the ListView redraw must run on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setContentInfos(myCollection);
                    }
                });
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                UIUtils.showShortToast(resultInfo.getResultMsg());
            }
        });
    }

    /**
     * contentInfo is captured as final, so the confirm handler deletes exactly the item that was
     * long-pressed.
     */
    private void showDeleteDialog(final ContentInfo contentInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.account_confirm_delete_collection);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteFavorite(contentInfo);
            }
        });
        // A null listener only dismisses the dialog and leaves the favorite in place.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void deleteFavorite(final ContentInfo contentInfo) {
        // The item stays in the list until the server confirms. On error it remains there and the
        // message is shown.
        CMRequestManager.deleteFavorite(contentInfo.getContentId(), new CMRequestManager.CMCommonCallback() {
            @Override
            public void onResult() {
                UIUtils.showShortToast(R.string.un_collect_success);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removal compares against the adapter's list with equals, so the instance
                        // that came from getItem is found.
                        mAdapter.removeContentInfo(contentInfo);
                    }
                });
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                UIUtils.showShortToast(resultInfo.getResultMsg());
            }
        });
    }
}
