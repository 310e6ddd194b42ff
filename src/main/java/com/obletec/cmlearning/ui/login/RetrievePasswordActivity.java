/*
 * First step of password recovery: it takes a username and checks that it is non-empty and exactly
 * 11 characters long. It then asks the server to send a verification code, and on success it opens
 * GetVerifyCodeActivity with that username. The screen itself is opened for result and stays on
 * the stack. When an activity started from here returns RESULT_OK with request code 10000,
 * onActivityResult hands the returned intent to this screen's caller and finishes.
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

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.util.UIUtils;
import com.squareup.okhttp.Request;

import java.io.IOException;

/**
 * 
 * 找回密码
 *
 */
public class RetrievePasswordActivity extends AbstractActivity {
	
	private ImageButton mIbtnBack;
	private EditText mEtUsername;
	private Button mBtnNext;
	
	/**
	 * Equal to ResetPasswordActivity.RESULT_CODE_RESET_PASSWORD (10000); onActivityResult acts on
	 * any RESULT_OK result that carries this request code.
	 */
	public static final int RESULT_CODE_RETRIEVE_PASSWORD = 10000;
	
	public static void showRetrievePasswordActivity(Activity activity) {
		Intent intent = new Intent(activity, RetrievePasswordActivity.class);
		activity.startActivityForResult(intent, RESULT_CODE_RETRIEVE_PASSWORD);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrieve_password);
		initUI();
	}
	
	private void initUI() {
		mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
		mIbtnBack.setOnClickListener(mOnClickListener);
		mBtnNext = (Button) findViewById(R.id.btn_next);
		mBtnNext.setOnClickListener(mOnClickListener);
		mEtUsername = (EditText) findViewById(R.id.et_username);
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == mIbtnBack) {
				finish();
			} else if (v == mBtnNext) {
				getVerifyCode();
			}
		}
	};
	
	private void getVerifyCode() {
		final String username = mEtUsername.getText().toString();
		if (TextUtils.isEmpty(username)) {
			UIUtils.showShortToast(R.string.username_hint);
			return;
		}
		// Only the length is checked. "1380000000" (10 characters) is rejected, while any
		// 11-character string passes, digits or not.
		if (username.length() != 11) {
			UIUtils.showShortToast(R.string.username_error);
			return;
		}
		
		showProgressDialog(R.string.getting_verify_code);
		CMRequestManager.getRetrievePasswordVerifyCode(username, new CMRequestManager.CMCommonCallback() {
			
			@Override
			public void onResultError(Result.ResultInfo resultInfo) {
				UIUtils.showLongToast(resultInfo.getResultMsg());
				dismissProgressDialog();
			}
			
			@Override
			public void onResult() {
				// 获取验证码成功，进行下一步操作
				UIUtils.showShortToast(R.string.get_verify_code_success);
				// The username goes along to the next screen; the progress dialog is closed only
				// after that screen has been started.
				GetVerifyCodeActivity.showGetVerifyCodeActivity(mContext, username);
				dismissProgressDialog();
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				UIUtils.showShortToast(R.string.network_exception);
				dismissProgressDialog();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or with RESULT_CANCELED, are ignored and this screen
		// stays open.
		if (resultCode == RESULT_OK && requestCode == RESULT_CODE_RETRIEVE_PASSWORD) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
