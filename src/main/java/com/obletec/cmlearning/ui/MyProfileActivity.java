/*
 * Lets the user edit their nickname and choose one of three gender options, then save them to the
 * server. The form is filled from UserManager's stored user, and the three gender TextViews act as
 * one group through their selected state. Saving sends the nickname and chosen sex id through
 * CMRequestManager.updateUser. Only after the server confirms is the local user changed, and then
 * ProfileModifyEvent is posted and the screen closes.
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
import com.obletec.cmlearning.bean.Gender;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.event.ProfileModifyEvent;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.util.UIUtils;

import de.greenrobot.event.EventBus;

public class MyProfileActivity extends AbstractActivity {
    ImageButton mIbtnBack;
    Button mBtnComplete;

    EditText mEtNickname;
    TextView mTvMale;
    TextView mTvFemale;
    TextView mTvSecret;

    /**
     * One listener serves all clickable views and tells them apart by reference. Each gender
     * branch sets exactly one of the three TextViews as selected, which is the state updateUser
     * reads back.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mIbtnBack) {
                finish();
            } else if (v == mBtnComplete) {
                updateUser();
            } else if (v == mTvMale) {
                mTvMale.setSelected(true);
                mTvFemale.setSelected(false);
                mTvSecret.setSelected(false);
            } else if (v == mTvFemale) {
                mTvMale.setSelected(false);
                mTvFemale.setSelected(true);
                mTvSecret.setSelected(false);
            } else if (v == mTvSecret) {
                mTvMale.setSelected(false);
                mTvFemale.setSelected(false);
                mTvSecret.setSelected(true);
            }
        }
    };

    public static void showMyProfileActivity(Activity activity) {
        Intent intent = new Intent(activity, MyProfileActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        initUI();
        initUser();
    }

    /**
     * Requires the stored user to have a non-null nickname, since its length is read to put the
     * cursor at the end of the text.
     */
    private void initUser() {
        mEtNickname.setText(UserManager.getInstance().getUser().getNickname());
        mEtNickname.setSelection(UserManager.getInstance().getUser().getNickname().length());
        if (Gender.GENDER_MALE.equals(UserManager.getInstance().getUser().getSexId())) {
            mTvMale.setSelected(true);
            mTvFemale.setSelected(false);
            mTvSecret.setSelected(false);
        } else if (Gender.GENDER_FEMALE.equals(UserManager.getInstance().getUser().getSexId())) {
            mTvMale.setSelected(false);
            mTvFemale.setSelected(true);
            mTvSecret.setSelected(false);
        } else {
            mTvMale.setSelected(false);
            mTvFemale.setSelected(false);
            mTvSecret.setSelected(true);
        }
    }

    private void initUI() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(mOnClickListener);
        mBtnComplete = (Button) findViewById(R.id.btn_complete);
        mBtnComplete.setOnClickListener(mOnClickListener);
        mEtNickname = (EditText) findViewById(R.id.et_nickname);
        mTvMale = (TextView) findViewById(R.id.tv_male);
        mTvMale.setOnClickListener(mOnClickListener);
        mTvFemale = (TextView) findViewById(R.id.tv_female);
        mTvFemale.setOnClickListener(mOnClickListener);
        mTvSecret = (TextView) findViewById(R.id.tv_secret);
        mTvSecret.setOnClickListener(mOnClickListener);
    }

    private void updateUser() {
        final String nickname = mEtNickname.getText().toString();
        // An empty nickname is rejected with a toast before any request is sent; a nickname of
        // only spaces is not empty and passes.
        if (TextUtils.isEmpty(nickname)) {
            UIUtils.showLongToast(R.string.nickname_error);
            return;
        }
        UIUtils.hideInputMethod(mEtNickname);
        // Secret is the default, so if neither male nor female is selected the request sends the
        // secret id.
        String sexId = Gender.GENDER_SECRET;
        if (mTvMale.isSelected()) {
            sexId = Gender.GENDER_MALE;
        } else if (mTvFemale.isSelected()) {
            sexId = Gender.GENDER_FEMALE;
        }
        showProgressDialog(R.string.modifying_profile);
        // The anonymous callback can only use final locals, so sexId, which is reassigned above,
        // is copied into a final variable.
        final String finalSexId = sexId;
        CMRequestManager.updateUser(nickname, sexId, new CMRequestManager.CMCommonCallback() {
            @Override
            public void onResult() {
                dismissProgressDialog();
                // The stored user is changed only on success, so a failed request leaves the local
                // profile matching the server.
                UserManager.getInstance().getUser().setNickname(nickname);
                UserManager.getInstance().getUser().setSexId(finalSexId);
                EventBus.getDefault().post(new ProfileModifyEvent());
                finish();
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                // On error the screen stays open with the user's edits, so they can try again.
                UIUtils.showLongToast(resultInfo.getResultMsg());
                dismissProgressDialog();
            }
        });
    }
}
