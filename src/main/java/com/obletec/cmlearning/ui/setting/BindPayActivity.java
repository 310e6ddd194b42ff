/*
 * Binds a payment phone number in two steps: request a verification code for the typed number,
 * then submit the number together with that code. A successful code request starts a Timer that
 * ticks once a second. It shows a countdown on the get-code label and keeps the label unclickable
 * for 60 seconds, and onDestroy stops that Timer. A successful bind writes the number into the
 * user cached by UserManager and closes the screen. AccountManagementActivity then shows that
 * number when it resumes.
 */
package com.obletec.cmlearning.ui.setting;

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
import com.obletec.cmlearning.bean.User;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.util.UIUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 绑定支付手机号界面
 * 
 */
public class BindPayActivity extends AbstractActivity {

	ImageButton mIbtnBack;
	TextView mTvHi;
	EditText mEtUsername;
	EditText mEtVerifyCode;
	TextView mTvGetVerifyCode;
	Button mBtnBind;
	/**
	 * Holds the Timer most recently started by a successful code request, so onDestroy can stop
	 * it. It stays null until the first such request succeeds.
	 */
	Timer mTimer;

	public static void showBindPayActivity(Activity activity) {
		Intent intent = new Intent(activity, BindPayActivity.class);
		activity.startActivity(intent);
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
		setContentView(R.layout.activity_bind_pay);
		initUI();
	}

	private void initUI() {
		mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
		mIbtnBack.setOnClickListener(mOnClickListener);

		mTvHi = (TextView) findViewById(R.id.tv_hi);
		// Fills the hi_ format string with the cached user's nickname. This assumes UserManager
		// already holds a user when the screen opens.
		mTvHi.setText(String.format(getString(R.string.hi_), UserManager
				.getInstance().getUser().getNickname()));
		mEtUsername = (EditText) findViewById(R.id.et_username);
		mEtVerifyCode = (EditText) findViewById(R.id.et_verification);
		mTvGetVerifyCode = (TextView) findViewById(R.id.tv_get_verify_code);
		mTvGetVerifyCode.setOnClickListener(mOnClickListener);
		mBtnBind = (Button) findViewById(R.id.btn_bind);
		mBtnBind.setOnClickListener(mOnClickListener);
	}

	/**
	 * The only check on the number is that it is not empty. The number is captured as final so the
	 * success toast can name it. The progress dialog is dismissed in both callbacks.
	 */
	private void getVerifyCode() {
		final String username = mEtUsername.getText().toString();
		if (TextUtils.isEmpty(username)) {
			UIUtils.showShortToast(R.string.username_error);
			return;
		}

		showProgressDialog(R.string.getting_verify_code);

		CMRequestManager.getBindPayVerifyCode(username,
				new CMRequestManager.CMCommonCallback() {

					@Override
					public void onResult() {
						// The countdown starts only after the server accepts the request. A failed
						// request leaves the label clickable, so the user can retry at once.
						startCounterTimer();
						UIUtils.showShortToast(String.format(
								getString(R.string.verify_code_send_hint),
								username));
						dismissProgressDialog();
					}

					@Override
					public void onResultError(Result.ResultInfo resultInfo) {
						// The server's own message is shown, as a long toast, so the user can read
						// the reason.
						UIUtils.showLongToast(resultInfo.getResultMsg());
						dismissProgressDialog();
					}
				});
	}

	/**
	 * Worked example of the countdown. schedule(task, 0, 1000) fires the first tick immediately:
	 * count becomes 1, the label shows 59 and is disabled. The tick at 59 s makes count 60, so the
	 * label shows 0. The tick at 60 s makes count 61, which is above 60, so the label is restored
	 * and made clickable again.
	 */
	private void startCounterTimer() {
		Timer timer = new Timer();
		mTimer = timer;
		TimerTask task = new TimerTask() {
			private int count = 0;

			@Override
			public void run() {
				// The TimerTask runs on the Timer's own background thread. Every view change is
				// therefore posted to the UI thread, and count is also only changed there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						count++;
						if (count > 60) {
							mTvGetVerifyCode.setTextColor(UIUtils
									.getColor(R.color.dark_gray));
							mTvGetVerifyCode.setText(UIUtils
									.getString(R.string.get_verification_cdoe));
							mTvGetVerifyCode.setClickable(true);
							// This is the enclosing TimerTask's cancel, so no further ticks are
							// scheduled; cancelling the Timer ends its thread.
							cancel();
							timer.cancel();
						} else {
							mTvGetVerifyCode.setTextColor(UIUtils
									.getColor(R.color.light_gray));
							mTvGetVerifyCode.setText(String.format(UIUtils
									.getString(R.string.reget_verify_code),
									(60 - count)));
							mTvGetVerifyCode.setClickable(false);
						}
					}
				});
			}
		};
		timer.schedule(task, 0, 1000);
	}

	/**
	 * Both fields must be non-empty before anything is sent. Otherwise a toast names the missing
	 * field and no progress dialog appears.
	 */
	private void bindPay() {
		final String username = mEtUsername.getText().toString();
		if (TextUtils.isEmpty(username)) {
			UIUtils.showShortToast(R.string.username_error);
			return;
		}

		String verifyCode = mEtVerifyCode.getText().toString();
		if (TextUtils.isEmpty(verifyCode)) {
			UIUtils.showShortToast(R.string.verify_code_error);
			return;
		}

		showProgressDialog(R.string.binding_pay_hone);
		CMRequestManager.bindPayPhone(username, verifyCode,
				new CMRequestManager.CMCommonCallback() {

					@Override
					public void onResult() {
						// The cached user is updated only after the server confirms the bind. That
						// stored number is what AccountManagementActivity displays and what stops
						// its bind row from reopening this screen.
						User user = UserManager.getInstance().getUser();
						user.setPayMsisdn(username);
						UserManager.getInstance().setUser(user);
						UIUtils.showShortToast(R.string.bind_pay_phone_success);
						dismissProgressDialog();
						finish();
					}

					@Override
					public void onResultError(Result.ResultInfo resultInfo) {
						UIUtils.showLongToast(resultInfo.getResultMsg());
						dismissProgressDialog();
					}
				});
	}

	/**
	 * One listener serves all three clickable views, and it picks the action by comparing object
	 * identity.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mIbtnBack) {
				finish();
			} else if (v == mTvGetVerifyCode) {
				getVerifyCode();
			} else if (v == mBtnBind) {
				bindPay();
			}
		}
	};
}
