/*
 * Lets the user set a new password for a username and verification code that the caller passes in
 * as intent extras. Callers open it with showResetPasswordActivity, which uses
 * startActivityForResult. onCreate binds the views and then reads both extras into fields.
 * Pressing complete checks the two password fields, shows a progress dialog and sends the reset
 * request, and each overridden callback dismisses that dialog. On success the username and new
 * password go back to the caller with RESULT_OK and the screen closes.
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
 * 重置密码
 *
 */
public class ResetPasswordActivity extends AbstractActivity {
	
	private ImageButton mIbtnBack;
	private Button mBtnComplete;
	private EditText mEtPassword1;
	private EditText mEtPassword2;
	
	private String mUsername;
	private String mVerifyCode;
	
	/**
	 * Request code for startActivityForResult;
	 * RetrievePasswordActivity.RESULT_CODE_RETRIEVE_PASSWORD has the same value, 10000.
	 */
	public static final int RESULT_CODE_RESET_PASSWORD = 10000;
	
	public static void showResetPasswordActivity(Activity activity, String username, String verifyCode) {
		Intent intent = new Intent(activity, ResetPasswordActivity.class);
		// The keys "username" and "verifyCode" must match the ones read back in initExtra.
		intent.putExtra("username", username);
		intent.putExtra("verifyCode", verifyCode);
		activity.startActivityForResult(intent, RESULT_CODE_RESET_PASSWORD);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		initUI();
		initExtra();
	}
	
	private void initExtra() {
		// Either field is null if its extra was not supplied; the values go to the request
		// unchanged.
		mUsername = getIntent().getStringExtra("username");
		mVerifyCode = getIntent().getStringExtra("verifyCode");
	}
	
	private void initUI() {
		mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
		mIbtnBack.setOnClickListener(mOnClickListener);
		mBtnComplete = (Button) findViewById(R.id.btn_complete);
		mBtnComplete.setOnClickListener(mOnClickListener);
		mEtPassword1 = (EditText) findViewById(R.id.et_password1);
		mEtPassword2 = (EditText) findViewById(R.id.et_password2);
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == mIbtnBack) {
				finish();
			} else if (v == mBtnComplete) {
				resetPassword();
			}
		}
	};
	
	private void resetPassword() {
		final String password1 = mEtPassword1.getText().toString();
		final String password2 = mEtPassword2.getText().toString();
		// A single message covers all three failures: either field empty, or the two differ, e.g.
		// "abc" and "abd". No length or strength check is made here.
		if (TextUtils.isEmpty(password1) || TextUtils.isEmpty(password2) || !password1.equals(password2)) {
			UIUtils.showShortToast(R.string.password_error);
			return;
		}
		
		showProgressDialog(R.string.resetting_password);
		CMRequestManager.resetPassword(mUsername, mVerifyCode, password1, new CMRequestManager.CMCommonCallback() {
			
			@Override
			public void onResultError(Result.ResultInfo resultInfo) {
				UIUtils.showLongToast(resultInfo.getResultMsg());
				dismissProgressDialog();
			}
			
			@Override
			public void onServerError() {
				// The base callback's handling runs first; this override only adds closing the
				// dialog.
				super.onServerError();
				dismissProgressDialog();
			}
			
			@Override
			public void onResult() {
				UIUtils.showShortToast(R.string.reset_password_success);
				dismissProgressDialog();
				Intent intent = new Intent();
				intent.putExtra("username", mUsername);
				// Returned under the keys "username" and "password" together with RESULT_OK.
				intent.putExtra("password", password1);
				setResult(RESULT_OK, intent);
				finish();
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				UIUtils.showShortToast(R.string.network_exception);
				dismissProgressDialog();
			}
		});
	}
}
