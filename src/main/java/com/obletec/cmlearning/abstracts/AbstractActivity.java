/*
 * Base activity that stores itself in mContext and gives subclasses one progress dialog, created
 * on the first show and reused after that. Both show and dismiss post their work with
 * runOnUiThread, so they may be called from any thread, and onDestroy dismisses a dialog that is
 * still showing.
 */
package com.obletec.cmlearning.abstracts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Activity基类
 */
public abstract class AbstractActivity extends FragmentActivity {

    /**
     * 当前Activity，onCreate中设置
     */
    protected Activity mContext;

    /**
     * Created lazily on first show and reused afterwards, so an activity never holds more than one
     * progress dialog.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so code the superclass runs during creation already finds
        // mContext set.
        mContext = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 关闭仍在显示的dialog，避免泄漏窗口
        dismissProgressDialog();
    }

    protected void dismissProgressDialog() {
        // On the UI thread runOnUiThread runs this at once; from any other thread it is queued.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The dialog is null until the first show, so dismissing before that does nothing.
                if (null != mProgressDialog && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 显示Progress dialog，通过id
     *
     * @param resId
     * @param cancelable
     */
    protected void showProgressDialog(final int resId, final boolean cancelable) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (null == mProgressDialog) {
                    mProgressDialog = new ProgressDialog(mContext);
                }
                // Message and cancelability are applied again on every call, so a second call
                // changes a dialog that is already on screen.
                mProgressDialog.setMessage(getString(resId));
                mProgressDialog.setCancelable(cancelable);
                // 已显示时不重复显示
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        });
    }

    /**
     * 显示Progress dialog，通过id，默认可取消
     *
     * @param resId
     */
    protected void showProgressDialog(int resId) {
        showProgressDialog(resId, true);
    }
}
