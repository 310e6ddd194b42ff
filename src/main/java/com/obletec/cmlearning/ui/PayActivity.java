/*
 * Confirms a payment for an order using a phone number and an SMS verification code. The caller
 * passes an OrderInfo and a subscribe token id; the amount is shown, and the pay phone is taken
 * from the user's pay number, or from the user's main number when the pay number is empty.
 * Requesting a code starts a one-second countdown that disables the request link for about sixty
 * seconds. A successful purchase sets RESULT_OK and closes, so the caller learns the outcome
 * through onActivityResult with RESULT_CODE_PAY.
 */
package com.obletec.cmlearning.ui;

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
import com.obletec.cmlearning.bean.OrderInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.request.CMCallback;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.util.GsonUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Timer;
import java.util.TimerTask;

public class PayActivity extends AbstractActivity {
    /**
     * Used as the request code in startActivityForResult, so the calling activity matches it in
     * onActivityResult.
     */
    public static final int RESULT_CODE_PAY = 10000;

    ImageButton mIbtnBack;
    Button mBtnPay;
    TextView mTvPayPhone;
    TextView mTvPayAmount;
    EditText mEtVerifyCode;
    TextView mTvGetVerifyCode;
    Timer mTimer;

    OrderInfo mOrderInfo;
    String mSubscribeTokenId;
    String mPayPhone;

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mIbtnBack) {
                finish();
            } else if (v == mBtnPay) {
                purchase();
            } else if (v == mTvGetVerifyCode) {
                getPayVerifyCode();
            }
        }
    };

    /**
     * Starts for a result; OrderInfo is passed as a Serializable extra and read back under the
     * same "orderInfo" key in initExtra.
     */
    public static void showPayActivity(Activity activity, OrderInfo orderInfo, String subscribeTokenId) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("orderInfo", orderInfo);
        intent.putExtra("subscribeTokenId", subscribeTokenId);
        activity.startActivityForResult(intent, RESULT_CODE_PAY);
    }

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
        setContentView(R.layout.activity_pay);
        initUI();
        // initUI has to run first, because initExtra writes into the TextViews it looks up.
        initExtra();
    }

    private void initExtra() {
        mOrderInfo = (OrderInfo) getIntent().getSerializableExtra("orderInfo");
        mSubscribeTokenId = getIntent().getStringExtra("subscribeTokenId");

        // Requires the "orderInfo" extra to be present, since its fee is read without a null
        // check.
        mTvPayAmount.setText(mOrderInfo.getFormattedOrderFee());
        if (TextUtils.isEmpty(UserManager.getInstance().getUser().getPayMsisdn())) {
            mPayPhone = UserManager.getInstance().getUser().getMsisdn();
        } else {
            mPayPhone = UserManager.getInstance().getUser().getPayMsisdn();
        }
        mTvPayPhone.setText(mPayPhone);
    }

    private void initUI() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);
        mBtnPay = (Button) findViewById(R.id.btn_pay);
        mBtnPay.setOnClickListener(mOnClickListener);
        mTvPayPhone = (TextView) findViewById(R.id.tv_pay_phone);
        mTvPayPhone.setOnClickListener(mOnClickListener);
        mTvPayAmount = (TextView) findViewById(R.id.tv_pay_amount);
        mEtVerifyCode = (EditText) findViewById(R.id.et_verification);
        mTvGetVerifyCode = (TextView) findViewById(R.id.tv_get_verify_code);
        mTvGetVerifyCode.setOnClickListener(mOnClickListener);
    }

    private void purchase() {
        showProgressDialog(R.string.paying);
        // The verify code is sent as typed; the server's reply decides success, and no local check
        // is made.
        CMRequestManager.purchase(mOrderInfo.getOrderNo(), mPayPhone, mSubscribeTokenId, mEtVerifyCode.getText().toString(), new CMCallback() {
            @Override
            public void onResponse(String strResult) {
                // The raw response is parsed as a ResultInfo; on failure its message is shown and
                // the screen stays open so the user can retry.
                Result.ResultInfo resultInfo = GsonUtil.fromJson(strResult, new TypeToken<Result.ResultInfo>() {
                }.getType());
                if (resultInfo.isResultOK()) {
                    UIUtils.showShortToast(R.string.pay_success);
                    dismissProgressDialog();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    UIUtils.showLongToast(resultInfo.getResultMsg());
                    dismissProgressDialog();
                }
            }
        });
    }

    private void getPayVerifyCode() {
        showProgressDialog(R.string.getting_verify_code);
        CMRequestManager.getPayVerifyCode(mPayPhone, new CMRequestManager.CMCommonCallback() {
            @Override
            public void onResult() {
                UIUtils.showShortToast(R.string.get_verify_code_success);
                dismissProgressDialog();
                // The countdown starts only after the server confirms the code was sent, so a
                // failed request leaves the link clickable.
                startCounterTimer();
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                UIUtils.showLongToast(resultInfo.getResultMsg());
                dismissProgressDialog();
            }
        });
    }

    private void startCounterTimer() {
        // Each call makes a new Timer and stores it in mTimer so onDestroy can cancel it.
        final Timer timer = new Timer();
        mTimer = timer;
        timer.schedule(new TimerTask() {
            // The count is changed only inside the runOnUiThread block, so it is read and written
            // on the UI thread only.
            private int count = 0;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        count++;
                        // The first tick, at delay 0, sets count to 1 and shows 59; the tick with
                        // count 60 shows 0; the tick with count 61, about sixty seconds after the
                        // start, restores the link.
                        if (count > 60) {
                            mTvGetVerifyCode.setTextColor(UIUtils.getColor(R.color.dark_gray));
                            mTvGetVerifyCode.setText(UIUtils.getString(R.string.get_verification_cdoe));
                            mTvGetVerifyCode.setClickable(true);
                            // This cancels the TimerTask, which stops the ticks, and the Timer,
                            // which ends its thread.
                            cancel();
                            timer.cancel();
                        } else {
                            mTvGetVerifyCode.setTextColor(UIUtils.getColor(R.color.light_gray));
                            // Each tick shows the seconds left, 60 minus count, and keeps the link
                            // unclickable so no new code can be requested during the countdown.
                            mTvGetVerifyCode.setText(String.format(UIUtils.getString(R.string.reget_verify_code), 60 - count));
                            mTvGetVerifyCode.setClickable(false);
                        }
                    }
                });
            }
        }, 0, 1000);
    }
}
