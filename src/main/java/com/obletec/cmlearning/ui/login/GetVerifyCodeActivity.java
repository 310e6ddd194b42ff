/*
 * Screen for entering a verification code sent for a password reset, with a 60-second countdown
 * that controls the resend link. The username arrives in the launch intent. onCreate binds the
 * views first, then reads the extra and starts the countdown, so the link is disabled from the
 * first tick. The resend link asks the server for a new code and restarts the countdown on
 * success, while the next button hands the username and typed code to the reset-password screen. A
 * RESULT_OK returned under request code 10000 is forwarded to this screen's own caller before it
 * closes.
 */
package com.obletec.cmlearning.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.util.UIUtils;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 发送验证码页面
 */
public class GetVerifyCodeActivity extends AbstractActivity {
    //返回的相应码
    public static final int RESULT_CODE_GET_VERIFY_CODE = 10000;

    /**
     * 跳转到验证码输入页面
     *
     * @param activity
     */
    public static void showGetVerifyCodeActivity(Activity activity, String username) {
        Intent intent = new Intent(activity, GetVerifyCodeActivity.class);
        // Read back in initExtra under the same "username" key.
        intent.putExtra("username", username);
        activity.startActivityForResult(intent, RESULT_CODE_GET_VERIFY_CODE);
    }

    /**
     * Username from the launch intent; it fills the hint text and is sent with every code request
     * and with the reset step.
     */
    private String mUsername;

    private ImageButton mIbtnBack;
    private TextView mTvHint;
    private TextView mTvGetVerifyCode;
    private EditText mEtVerify;
    private Button mBtnNext;
    /**
     * Timer most recently started by startCounterTimer; onDestroy cancels it so no further tick
     * touches views after the screen is gone.
     */
    private Timer mTimer;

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
        setContentView(R.layout.activity_get_verifycode);
        // Views must be bound first, because initExtra writes the hint and the countdown it starts
        // updates the resend link.
        init();
        initExtra();
    }

    private void initExtra() {
        mUsername = getIntent().getStringExtra("username");
        // Inserts the username into the format placeholder of the hint string.
        mTvHint.setText(String.format(getString(R.string.verify_code_send_hint), mUsername));
        startCounterTimer();
    }

    private void init() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);
        mEtVerify = (EditText) findViewById(R.id.et_verification);
        mTvHint = (TextView) findViewById(R.id.tv_hint);
        mTvGetVerifyCode = (TextView) findViewById(R.id.tv_get_verify_code);
        mTvGetVerifyCode.setOnClickListener(mOnClickListener);
        mBtnNext = (Button) findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(mOnClickListener);
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mIbtnBack) {
                finish();
            } else if (v == mBtnNext) {
                gotoResetPassword();
            } else if (v == mTvGetVerifyCode) {
                regetVerifyCode();
            }
        }
    };

    /**
     * 重新获取验证码
     */
    private void regetVerifyCode() {
        getVerifyCode();
    }

    /**
     * 开始计数
     */
    private void startCounterTimer() {
        // Ticks start at once and repeat every 1000 ms. The Timer thread only posts work, so count
        // is incremented and views are changed on the main thread alone. Ticks 1 to 60 show 59
        // down to 0 and keep the link unclickable. Tick 61 restores the plain label and dark
        // colour, makes the link clickable and stops both the task and the timer, about 61 seconds
        // after the start.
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
                            mTvGetVerifyCode.setTextColor(UIUtils.getColor(R.color.dark_gray));
                            mTvGetVerifyCode.setText(UIUtils.getString(R.string.get_verification_cdoe));
                            mTvGetVerifyCode.setClickable(true);
                            // Runnable declares no cancel method, so this call resolves to the
                            // enclosing TimerTask's cancel.
                            cancel();
                            timer.cancel();
                        } else {
                            mTvGetVerifyCode.setTextColor(UIUtils.getColor(R.color.light_gray));
                            mTvGetVerifyCode.setText(String.format(UIUtils.getString(R.string.reget_verify_code), (60 - count)));
                            mTvGetVerifyCode.setClickable(false);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * 获取忘记密码时的验证码
     */
    private void getVerifyCode() {
        showProgressDialog(R.string.getting_verify_code);
        CMRequestManager.getRetrievePasswordVerifyCode(mUsername, new CMRequestManager.CMCommonCallback() {

            @Override
            public void onFailure(Request request, IOException e) {
                UIUtils.showShortToast(R.string.network_exception);
                dismissProgressDialog();
            }

            @Override
            public void onResult() {
                // The countdown restarts only after the server accepted the request.
                startCounterTimer();
                UIUtils.showShortToast(R.string.get_verify_code_success);
                dismissProgressDialog();
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                UIUtils.showShortToast(resultInfo.getResultMsg());
                dismissProgressDialog();
            }
        });
    }

    /**
     * 跳转到重置密码页面
     */
    private void gotoResetPassword() {

        String verifyCode = mEtVerify.getText().toString();

        // Only emptiness is checked here; any non-empty code is handed on unchanged.
        if (TextUtils.isEmpty(verifyCode)) {
            UIUtils.showShortToast(R.string.verify_code_error);
        } else {
            ResetPasswordActivity.showResetPasswordActivity(mContext, mUsername, verifyCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the result code and the request code must match; any other result, including a
        // cancelled child, leaves this screen open.
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_CODE_GET_VERIFY_CODE) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
