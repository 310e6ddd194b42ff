/*
 * Password change screen. It checks that the old password and both new entries are filled and that
 * the two new entries match, then sends the old and new password to the server. On success, the
 * stored password in preferences is replaced only when one was already stored, which keeps the
 * remember-password choice made at login. Network and server errors appear as toasts, and the
 * screen stays open for another try.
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
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.util.UIUtils;
import com.squareup.okhttp.Request;

import java.io.IOException;

/**
 * 修改密码界面
 */
public class ModifyPasswordActivity extends AbstractActivity {

    /**
     * 显示密码修改页面
     *
     * @param activity
     */
    public static void showModifyPasswordActivity(Activity activity) {
        Intent intent = new Intent(activity, ModifyPasswordActivity.class);
        activity.startActivity(intent);
    }

    ImageButton mIbtnBack;//返回按钮
    EditText mEtOldPassword;//旧密码
    EditText mEtNewPassword1;//第一次输入密码
    EditText mEtNewPassword2;//第二次输入密码
    Button mBtnConfirm;//确定

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        initUI();
    }

    /**
     * 初始化UI
     */
    private void initUI() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);
        mEtOldPassword = (EditText) findViewById(R.id.et_old_password);
        mEtNewPassword1 = (EditText) findViewById(R.id.et_new_password1);
        mEtNewPassword2 = (EditText) findViewById(R.id.et_new_password2);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
        mBtnConfirm.setOnClickListener(mOnClickListener);
    }

    /**
     * 按钮事件响应
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mIbtnBack) {//返回
                finish();
            } else if (v == mBtnConfirm) {//确定按钮
                resetPassword();
            }
        }
    };

    /**
     * 重设密码
     */
    private void resetPassword() {
        final String oldPassword = mEtOldPassword.getText().toString();
        final String newPassword1 = mEtNewPassword1.getText().toString();
        String newPassword2 = mEtNewPassword2.getText().toString();
        //密码为空
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword1) || TextUtils.isEmpty(newPassword2)) {
            UIUtils.showShortToast(R.string.password_null);
            return;
        }
        //两次输入的新密码不一致
        if (!newPassword1.equals(newPassword2)) {
            UIUtils.showShortToast(R.string.new_password_not_the_same);
            return;
        }
        //弹出等待框
        showProgressDialog(R.string.modifying_password);

        // newPassword1 is final because the anonymous callback captures it for onResult.
        CMRequestManager.modifyPassword(oldPassword, newPassword1, new CMRequestManager.CMCommonCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                super.onFailure(request, e);
                UIUtils.showShortToast(R.string.network_exception);
                dismissProgressDialog();
            }

            @Override
            public void onResult() {
                // LoginActivity stores null when remember password is unchecked. A non-null value
                // therefore means the password is remembered, and it must follow the change, or
                // the next login screen would pre-fill the old one.
                if (CMPreferenceManager.getInstance().getPassword() != null) {//未勾选记住密码时不保存密码
                    CMPreferenceManager.getInstance().setPassword(newPassword1);
                }
                UIUtils.showShortToast(R.string.modify_password_success);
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
}
