/*
 * Shows the account screen, where the user can bind a payment phone number, change the password or
 * go back. Each time the screen resumes it reads the payment number from the user held by
 * UserManager and shows it. All clickable rows share one listener. The bind row opens
 * BindPayActivity only while no payment number is stored.
 */
package com.obletec.cmlearning.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.login.ModifyPasswordActivity;

/**
 * 账户管理
 *
 */
public class AccountManagementActivity extends AbstractActivity {

	TextView mTvPayPhone;
	LinearLayout mLLytBindPay;
	LinearLayout mLLytPasswordSetting;
	ImageButton mIbtnBack;

	public static void showAccountManagementActivity(Activity activity) {
		Intent intent = new Intent(activity, AccountManagementActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_management);
		initUI();
	}

	/**
	 * The label is refreshed here rather than in onCreate. When BindPayActivity succeeds, it
	 * stores the number on the cached user and finishes, so the new number appears as soon as this
	 * screen resumes. If the number is empty, the label keeps its layout text.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(UserManager.getInstance().getUser()
				.getPayMsisdn())) {
			mTvPayPhone.setText(getString(R.string.pay_phone_)
					+ UserManager.getInstance().getUser().getPayMsisdn());
		}
	}

	/**
	 * The three clickable views share mOnClickListener, which tells them apart by object identity.
	 * These fields must be assigned before any click arrives, or no branch would match.
	 */
	private void initUI() {
		mTvPayPhone = (TextView) findViewById(R.id.tv_pay_phone);
		mLLytBindPay = (LinearLayout) findViewById(R.id.llyt_bind_pay);
		mLLytBindPay.setOnClickListener(mOnClickListener);
		mLLytPasswordSetting = (LinearLayout) findViewById(R.id.llyt_password_setting);
		mLLytPasswordSetting.setOnClickListener(mOnClickListener);
		mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
		mIbtnBack.setOnClickListener(mOnClickListener);
	}

	@SuppressWarnings("unused")
	private void showUnbindPayPhoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.confirm_unbind_pay_phone);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unbindPayPhone();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void unbindPayPhone() {
		CMRequestManager.unbindPayPhone(new CMRequestManager.CMCommonCallback() {

			@Override
			public void onResult() {

			}

			@Override
			public void onResultError(Result.ResultInfo resultInfo) {

			}
		});
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With a payment number already stored, tapping the bind row does nothing. Re-binding
			// from this screen is not possible.
			if (v == mLLytBindPay) {
				if (TextUtils.isEmpty(UserManager.getInstance().getUser()
						.getPayMsisdn())) {
					BindPayActivity.showBindPayActivity(mContext);
				}
			} else if (v == mLLytPasswordSetting) {
				// Password changes go through ModifyPasswordActivity. This screen holds no
				// password state of its own.
				ModifyPasswordActivity.showModifyPasswordActivity(mContext);
			} else if (v == mIbtnBack) {
				finish();
			}
		}
	};
}
