/*
 * Shows the lesson name, the formatted price and the paying phone number for an order, received
 * with a subscription token through the launching intent. Purchase passes both on to PayActivity,
 * and the bind link opens BindPayActivity. The screen is started for a result. When a result
 * arrives under its request code with RESULT_OK, it sets RESULT_OK and finishes, passing the
 * success back to its caller.
 */
package com.obletec.cmlearning.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.OrderInfo;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.setting.BindPayActivity;

public class PurchaseLessonActivity extends AbstractActivity {
    /**
     * Used both as the request code when this screen is started and as the code that
     * onActivityResult checks for.
     */
    public static final int    RESULT_CODE_PURCHASE_LESSON = 10000;

    ImageButton mIbtnBack;
    Button      mBtnPurchase;
    TextView    mTvLessonName;
    TextView    mTvPayPhone;
    TextView    mTvBindAnotherPhone;
    TextView    mTvLessonPrice;

    OrderInfo   mOrderInfo;
    String      mSubscribeTokenId;

    /**
     * The extra keys "subscribeTokenId" and "orderInfo" must match the keys that initExtra reads.
     */
    public static void showPurchaseLessonActivity(Activity activity, String subscribeTokenId, OrderInfo orderInfo){
        Intent intent = new Intent(activity, PurchaseLessonActivity.class);
        intent.putExtra("subscribeTokenId", subscribeTokenId);
        intent.putExtra("orderInfo", orderInfo);
        activity.startActivityForResult(intent, RESULT_CODE_PURCHASE_LESSON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_lesson);
        // initExtra runs before initOrder, which reads mOrderInfo. initUI must also run before it,
        // because initOrder writes to the views.
        initExtra();
        initUI();

        initOrder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the bound pay number when one is set and otherwise falls back to the account
        // number. Doing this in onResume refreshes the text when the user returns from
        // BindPayActivity.
        if (TextUtils.isEmpty(UserManager.getInstance().getUser().getPayMsisdn())) {
            mTvPayPhone.setText(getString(R.string.pay_phone_) + UserManager.getInstance().getUser().getMsisdn());
        } else {
            mTvPayPhone.setText(getString(R.string.pay_phone_) + UserManager.getInstance().getUser().getPayMsisdn());
        }
    }

    private void initOrder() {
        mTvLessonName.setText(mOrderInfo.getContentName());
        mTvLessonPrice.setText(mOrderInfo.getFormattedOrderFee());
    }

    private void initExtra() {
        mSubscribeTokenId = getIntent().getStringExtra("subscribeTokenId");
        mOrderInfo = (OrderInfo) getIntent().getSerializableExtra("orderInfo");
    }

    private void initUI() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);

        mBtnPurchase = (Button) findViewById(R.id.btn_purchase);
        mBtnPurchase.setOnClickListener(mOnClickListener);

        mTvLessonName = (TextView) findViewById(R.id.tv_lesson_name);
        mTvPayPhone = (TextView) findViewById(R.id.tv_pay_phone);
        mTvBindAnotherPhone = (TextView) findViewById(R.id.tv_bind_another_phone);
        mTvBindAnotherPhone.setOnClickListener(mOnClickListener);
        mTvLessonPrice = (TextView) findViewById(R.id.tv_lesson_price);
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mIbtnBack) {
                finish();
            } else if (v == mBtnPurchase) {
                PayActivity.showPayActivity(mContext, mOrderInfo, mSubscribeTokenId);
            } else if (v == mTvBindAnotherPhone) {
                BindPayActivity.showBindPayActivity(mContext);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome leaves this screen open so the user can try again or go back.
        if (requestCode == RESULT_CODE_PURCHASE_LESSON) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
