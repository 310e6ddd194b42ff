/*
 * Shows a web page in a full-screen activity started with a URL extra. onCreate builds the UI
 * first, then reads the URL, may append the user's tId, and loads it. Each title the page reports
 * is pushed on a stack, so the back key can show the previous page's title while stepping back
 * through the web view's history. Pull-to-refresh reloads the page, and the web view is destroyed
 * with the activity.
 */
package com.obletec.cmlearning.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.widget.CMWebView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.Stack;

public class CMWebViewActivity extends AbstractActivity {

    CMWebView mCMWebView;
    ProgressBar mProgressBar;
    SwipyRefreshLayout mSwipyRefreshLayout;

    ImageButton mIbtnBack;
    Button mBtnClose;
    TextView mTvTitle;

    String mUrl;

    Stack<String> mTitleStack;

    /**
     * The URL travels under the key "url", which initExtra reads back.
     */
    public static void showCMWebViewActivity(Context context, String url) {

        Intent intent = new Intent(context, CMWebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // initUI must run before initExtra, which loads the page into the web view that initUI
        // binds.
        initUI();
        initExtra();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        mCMWebView.destroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    private void initExtra() {

        // mUrl is rebuilt from the parsed Uri below, so the loaded URL can differ from the extra.
        mUrl = getIntent().getStringExtra("url");

        Uri uri = Uri.parse(mUrl);
        // tId is appended only when it is non-empty and the URL is on the app's own servers. For
        // example, a URL whose query is a=1 becomes a=1&tId=<id>.
        if(CMWebView.isOwnHost(mUrl) && !TextUtils.isEmpty(UserManager.getInstance().gettId()))
        {
            mUrl = uri.buildUpon().appendQueryParameter("tId", UserManager.getInstance().gettId()).build().toString();
        }

        mCMWebView.loadUrl(mUrl);
    }

    private void initUI() {

        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);
        mBtnClose = (Button) findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(mOnClickListener);
        mTvTitle = (TextView) findViewById(R.id.tv_title);

        mSwipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {

                // The refresh spinner stops at once; loading progress is shown by the progress bar
                // instead.
                mSwipyRefreshLayout.setRefreshing(false);
                mCMWebView.reload();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mCMWebView = (CMWebView) findViewById(R.id.webview);
        mCMWebView.setContext(mContext, findViewById(R.id.root));
        mCMWebView.setOpenInNewActivity(false);
        mCMWebView.setSwipyRefreshLayout(mSwipyRefreshLayout);
        mCMWebView.setICMWebView(new CMWebView.ICMWebView() {
            @Override
            public void onReceiveTitle(String title) {

                // Every reported title is pushed, including a new title for the same page, and the
                // top of the stack is always the one on screen.
                mTitleStack.push(title);

                mTvTitle.setText(title);
            }

            @Override
            public void onReceiveProgress(int progress) {

                // At 100 the bar hides; any lower value shows it and sets its position.
                if(progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                }
            }
        });

        mTitleStack = new Stack<>();
    }

    @Override
    public void onBackPressed() {

        // Pops the current page's title and shows the one below before moving back in history;
        // with no history left, the activity closes as usual.
        if(mCMWebView.canGoBack()) {
            mTitleStack.pop();

            mTvTitle.setText(mTitleStack.peek());

            mCMWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The back button steps back through history like the back key, while close ends the activity
     * whatever history remains.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == mIbtnBack) {
                onBackPressed();
            } else if(v == mBtnClose) {
                finish();
            }
        }
    };
}
