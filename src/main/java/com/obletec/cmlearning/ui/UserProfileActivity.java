/*
 * Shows a user's avatar, nickname and gender, first from the User passed in the intent and then
 * again after fetching that user by id from the server. initUser binds whatever mUser currently
 * holds. loadUser parses the JSON reply into Result<User>, replaces mUser when the result is OK
 * and rebinds on the UI thread. A reply that is not OK leaves the first display in place.
 */
package com.obletec.cmlearning.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.Gender;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.bean.User;
import com.obletec.cmlearning.request.CMCallback;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.GsonUtil;

import java.lang.reflect.Type;

/**
 * 用户资料：先显示传入的用户，再按id从服务器获取最新资料
 */
public class UserProfileActivity extends AbstractActivity {

    public static void showUserProfileActivity(Context context, User user) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra(User.class.getSimpleName(), user);
        context.startActivity(intent);
    }

    private ImageView mIvAvatar;
    private TextView mTvNickname;
    private TextView mTvGender;

    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        initUI();
        // This is read after initUI because initUser writes to those views. It must not be null,
        // since both initUser and loadUser dereference it.
        mUser = (User) getIntent().getSerializableExtra(User.class.getSimpleName());
        initUser();
        loadUser();
    }

    private void initUI() {
        findViewById(R.id.ibtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mIvAvatar = (ImageView) findViewById(R.id.iv_avatar);
        mTvNickname = (TextView) findViewById(R.id.tv_nickname);
        mTvGender = (TextView) findViewById(R.id.tv_gender);
    }

    private void initUser() {
        CMImageLoadUtil.displayAvatar(mUser, mIvAvatar);
        mTvNickname.setText(mUser.getNickname());
        // The constants are on the left of equals, so a null sex id falls through safely. Any
        // value other than male or female, null included, shows the secret label.
        if (Gender.GENDER_MALE.equals(mUser.getSexId())) {
            mTvGender.setText(R.string.account_gender_male);
        } else if (Gender.GENDER_FEMALE.equals(mUser.getSexId())) {
            mTvGender.setText(R.string.account_gender_female);
        } else {
            mTvGender.setText(R.string.account_gender_secret);
        }
    }

    /**
     * user/infoById 返回 {"resultInfo":…,"result":User}
     */
    private void loadUser() {
        CMRequestManager.getUser(String.valueOf(mUser.getId()), new CMCallback() {
            @Override
            public void onResponse(String strResult) {
                // The anonymous TypeToken subclass keeps the User type argument, so Gson builds a
                // User for the result field.
                Type type = new TypeToken<Result<User>>() {}.getType();
                Result<User> result = GsonUtil.fromJson(strResult, type);
                if (result.getResultInfo().isResultOK()) {
                    // mUser is replaced before the runnable is posted, so initUser binds the
                    // fetched user.
                    mUser = result.getResult();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initUser();
                        }
                    });
                }
            }
        });
    }
}
