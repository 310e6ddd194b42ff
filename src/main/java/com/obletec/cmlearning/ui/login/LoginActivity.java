/*
 * Login screen that checks for an 11-character username and a password, sends them to the server,
 * and on success stores the credentials in preferences before closing. Stored values pre-fill the
 * fields on open, so a remembered password lets the user log in with one tap. The register and
 * password-recovery screens are reached from here. A successful registration comes back through
 * onActivityResult and calls login() with the new credentials. A launch flag decides whether a
 * RefreshWebViewEvent is posted on the EventBus after login.
 */
package com.obletec.cmlearning.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.event.RefreshWebViewEvent;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.util.UIUtils;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;

import java.io.IOException;

/**
 * 登录页面
 */
public class LoginActivity extends AbstractActivity {

    /**
     * 显示登录页面
     *
     * @param context
     */
    public static void showLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * 显示登录页面
     *
     * @param context
     * @param refreshWebView 登录成功后是否刷新网页
     */
    public static void showLoginActivity(Context context, boolean refreshWebView) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("refreshWebView", refreshWebView);
        context.startActivity(intent);
    }

    ImageButton mIbtnBack;
    Button mBtnLogin;
    TextView mTvRetrievePassword;
    Button mBtnRegister;
    EditText mEtUsername;
    EditText mEtPassword;
    CheckBox mCBRememberPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initUI();
        initData();
    }

    private void initData() {
        // Each field is filled only when a non-empty value is stored, and the cursor is then
        // placed after the last character.
        if (!TextUtils.isEmpty(CMPreferenceManager.getInstance().getUsername())) {
            mEtUsername.setText(CMPreferenceManager.getInstance().getUsername());
            mEtUsername.setSelection(CMPreferenceManager.getInstance().getUsername().length());
        }
        if (!TextUtils.isEmpty(CMPreferenceManager.getInstance().getPassword())) {
            mEtPassword.setText(CMPreferenceManager.getInstance().getPassword());
            mEtPassword.setSelection(CMPreferenceManager.getInstance().getPassword().length());
        }
    }

    private void initUI() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(mOnClickListener);
        mBtnRegister = (Button) findViewById(R.id.btn_register);
        mBtnRegister.setOnClickListener(mOnClickListener);
        mEtUsername = (EditText) findViewById(R.id.et_username);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        mCBRememberPassword = (CheckBox) findViewById(R.id.cb_remember);
        mTvRetrievePassword = (TextView) findViewById(R.id.tv_retrieve_password);
        mTvRetrievePassword.setOnClickListener(mOnClickListener);
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mIbtnBack) {//返回
                finish();
            } else if (v == mBtnLogin) {//登录
                login();
            } else if (v == mBtnRegister) {//注册
                // Started for a result with RegisterActivity.REGISTER_CODE, which onActivityResult
                // below handles.
                RegisterActivity.showRegisterActivity(mContext);
            } else if (v == mTvRetrievePassword) {//找回密码
                RetrievePasswordActivity.showRetrievePasswordActivity(mContext);
            }
        }
    };

    private void login() {
        final String username = mEtUsername.getText().toString();
        final String password = mEtPassword.getText().toString();

        // The checks run in order and stop at the first failure: an empty username, then a length
        // other than 11 (a 10-character entry is rejected), then an empty password. No request is
        // sent unless all three pass.
        if (TextUtils.isEmpty(username)) {
            UIUtils.showShortToast(R.string.username_hint);
            return;
        } else {
            if (username.length() != 11) {//用户名为11 位
                UIUtils.showShortToast(R.string.username_error);
                return;
            }

        }

        if (TextUtils.isEmpty(password)) {
            UIUtils.showShortToast(R.string.password_error);
            return;
        }

        showProgressDialog(R.string.doing_login, false);

        CMRequestManager.login(username, password, new CMRequestManager.LoginCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                super.onFailure(request, e);
                UIUtils.showShortToast(R.string.network_exception);
                dismissProgressDialog();
            }

            @Override
            public void onResult() {
                CMPreferenceManager.getInstance().setUsername(username);
                // When the box is unchecked, null is stored. ModifyPasswordActivity later reads
                // that null as "no remembered password".
                CMPreferenceManager.getInstance().setPassword(mCBRememberPassword.isChecked() ? password : null);//未勾选记住密码时不保存密码
                dismissProgressDialog();
                // The keyboard call is posted to the main thread, whichever thread delivers this
                // callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideInputMethod(mEtPassword);
                    }
                });
                // Defaults to false when the screen was opened through the one-argument
                // showLoginActivity.
                if (getIntent().getBooleanExtra("refreshWebView", false)) {//是否刷新webView
                    EventBus.getDefault().post(new RefreshWebViewEvent());
                }
                finish();
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                UIUtils.showLongToast(resultInfo.getResultMsg());
                dismissProgressDialog();
            }

            @Override
            public void onServerError() {
                super.onServerError();
                dismissProgressDialog();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RegisterActivity puts the new username and password into the result intent. They are
        // shown in the fields and login() runs at once, so the usual checks still apply before the
        // request is sent.
        if (requestCode == RegisterActivity.REGISTER_CODE && resultCode == RESULT_OK) {
            mEtUsername.setText(data.getStringExtra("username"));
            mEtPassword.setText(data.getStringExtra("password"));
            login();
        }
    }
}
