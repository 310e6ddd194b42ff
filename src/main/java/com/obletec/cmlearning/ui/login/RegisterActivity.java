/*
 * Registration screen: the user enters an 11-character username, requests a verification code,
 * then submits username, password and code. A text watcher on the username makes the get-code link
 * clickable only at 11 characters. After a successful code request, a 60-second countdown keeps
 * the link disabled and shows the remaining seconds. A successful registration returns the
 * username and password in the result intent, which LoginActivity uses to log in at once.
 * onDestroy cancels the latest countdown timer.
 */
package com.obletec.cmlearning.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.ui.CMWebViewActivity;
import com.obletec.cmlearning.util.LogUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册页面
 */
public class RegisterActivity extends AbstractActivity {
    /**
     * LoginActivity compares against this code to accept the registration result.
     */
    public static final int REGISTER_CODE = 10000;

    /**
     * 显示注册界面
     *
     * @param activity
     */
    public static void showRegisterActivity(Activity activity) {
        Intent intent = new Intent(activity, RegisterActivity.class);
        activity.startActivityForResult(intent, REGISTER_CODE);
    }


    ImageButton mIbtnBack;
    EditText mEtUsername;
    EditText mEtPassword;
    EditText mEtVerificationCode;
    TextView mTvGetVerificationCode;
    Button mBtnNext;
    TextView mTvUserPolicy;
    TextView mTvLogin;
    /**
     * Holds the timer from the latest startCounterTimer call; onDestroy cancels it so ticks stop
     * touching views after the screen is destroyed.
     */
    Timer mTimer;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 离开页面时结束倒计时的线程
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initUI();
    }

    private void initUI() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);
        mEtUsername = (EditText) findViewById(R.id.et_username);
        // The watcher runs on each edit and reads mTvGetVerificationCode at that moment; the
        // lookup further down has assigned it by then.
        mEtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly 11 characters make the link clickable in gray; 10 or 12 characters make
                // it unclickable and light gray.
                if (s.length() == 11) {
                    mTvGetVerificationCode.setClickable(true);
                    mTvGetVerificationCode.setTextColor(UIUtils.getColor(R.color.gray));
                } else {
                    mTvGetVerificationCode.setClickable(false);
                    mTvGetVerificationCode.setTextColor(UIUtils.getColor(R.color.light_gray));
                }
            }
        });
        mEtPassword = (EditText) findViewById(R.id.et_password);
        mEtVerificationCode = (EditText) findViewById(R.id.et_verification);
        mTvGetVerificationCode = (TextView) findViewById(R.id.tv_get_verify_code);
        // setOnClickListener also marks the view clickable, so the link responds before any
        // typing. The empty check in getVerifyCode covers that case.
        mTvGetVerificationCode.setOnClickListener(mOnClickListener);
        mBtnNext = (Button) findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(mOnClickListener);
        mTvUserPolicy = (TextView) findViewById(R.id.tv_user_policy);
        mTvUserPolicy.setOnClickListener(mOnClickListener);
        mTvLogin = (TextView) findViewById(R.id.tv_login);
        mTvLogin.setOnClickListener(mOnClickListener);
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mIbtnBack) {
                finish();
            } else if (v == mTvGetVerificationCode) {//获取验证码
                getVerifyCode();
            } else if (v == mBtnNext) {//下一步
                register();
            } else if (v == mTvUserPolicy) {//查看用户协议
                // Opens the user agreement page in the app's own web view screen.
                CMWebViewActivity.showCMWebViewActivity(mContext,
                        "http://wap.learning.example/client/p/agreement.jsp");
            } else if (v == mTvLogin) {//返回登录界面
                // Closing returns to the screen that launched registration, with no result set.
                finish();
            }
        }
    };

    /**
     * 发送验证码
     */
    private void getVerifyCode() {
        String username = mEtUsername.getText().toString();
        // Only emptiness is checked here; the 11-character rule rests on the clickable state that
        // the text watcher sets.
        if (TextUtils.isEmpty(username)) {
            UIUtils.showShortToast(R.string.username_error);
        } else {
            postGetVerifyCode(username);
        }
    }

    /**
     * 开始计时
     */
    private void startCounterTimer() {
        // Ticks start at once and repeat every 1000 ms, and each one is posted to the main thread,
        // where count and the views change. Counts 1 to 60 show 59 down to 0 and keep the link
        // unclickable. Count 61 restores the label, makes the link clickable again and cancels
        // both the task and the timer.
        final Timer timer = new Timer();
        mTimer = timer;
        timer.schedule(new TimerTask() {
            private int count = 0;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        count++;
                        if (count > 60) {//倒计时大于60秒
                            mTvGetVerificationCode.setTextColor(UIUtils.getColor(R.color.dark_gray));
                            mTvGetVerificationCode.setText(UIUtils.getString(R.string.get_verification_cdoe));
                            mTvGetVerificationCode.setClickable(true);
                            // Resolves to the enclosing TimerTask's cancel, since Runnable
                            // declares none.
                            cancel();
                            timer.cancel();
                        } else {
                            mTvGetVerificationCode.setTextColor(UIUtils.getColor(R.color.light_gray));
                            mTvGetVerificationCode.setText(String.format(UIUtils.getString(R.string.reget_verify_code), (60 - count)));
                            mTvGetVerificationCode.setClickable(false);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * 获取注册时的验证码
     *
     * @param username
     */
    private void postGetVerifyCode(String username) {
        showProgressDialog(R.string.getting_verify_code);
        CMRequestManager.getRegisterVerifyCode(username, new CMRequestManager.CMCommonCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                UIUtils.showShortToast(R.string.network_exception);
                dismissProgressDialog();
            }

            @Override
            public void onResult() {
                // The countdown starts only after the server accepted the request.
                startCounterTimer();
                UIUtils.showShortToast(R.string.get_verify_code_success);
                dismissProgressDialog();
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                UIUtils.showShortToast(resultInfo.getResultMsg());
                dismissProgressDialog();
                // For the result code "21001", the screen closes after showing the message, so the
                // caller receives no RESULT_OK.
                if ("21001".equals(resultInfo.getResultCode())) {
                    finish();
                }
            }

            @Override
            public void onServerError() {
                super.onServerError();
                dismissProgressDialog();
            }
        });
    }

    /**
     * 用户注册
     */
    public void register() {
        final String username = mEtUsername.getText().toString();
        final String password = mEtPassword.getText().toString();
        final String verifyCode = mEtVerificationCode.getText().toString();

        // The checks stop at the first failure, in this order: empty username, length other than
        // 11, empty password, empty code. The request is sent only when all of them pass.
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

        if (TextUtils.isEmpty(verifyCode)) {
            UIUtils.showShortToast(R.string.verify_code_error);
            return;
        }
        showProgressDialog(R.string.registering);
        CMRequestManager.register(username, password, verifyCode, new CMRequestManager.CMCommonCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Logs the failed request's URL together with the exception before telling the
                // user.
                LogUtil.e(request.urlString(), e);
                UIUtils.showShortToast(R.string.network_exception);
                dismissProgressDialog();
            }

            @Override
            public void onResult() {
                dismissProgressDialog();
                // LoginActivity.onActivityResult reads the "username" and "password" extras to
                // fill its fields and log in.
                Intent intent = new Intent();
                intent.putExtra("username", username);
                intent.putExtra("password", password);
                setResult(RESULT_OK, intent);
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
}
