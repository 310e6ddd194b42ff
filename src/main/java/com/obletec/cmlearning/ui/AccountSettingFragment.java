/*
 * Shows the signed-in user's avatar, nickname, phone number, gender icon and an unread-notice
 * badge, and sends taps on the menu rows to other screens, asking for login first where needed.
 * onViewCreated binds the views, fills the user section, starts a timer that fetches mailbox
 * notices, and then registers on the EventBus; onDestroyView undoes the last two. Fetched notices
 * are written to the local SQLite store, and the badge number is read back from the store's unread
 * count rather than from the fetched list. Login, notice-read and profile-change events rebuild
 * the matching parts of the screen on the main thread.
 */
package com.obletec.cmlearning.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractFragment;
import com.obletec.cmlearning.bean.Gender;
import com.obletec.cmlearning.bean.Notice;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.db.CMSqliteManager;
import com.obletec.cmlearning.event.LoginEvent;
import com.obletec.cmlearning.event.NoticesReadEvent;
import com.obletec.cmlearning.event.ProfileModifyEvent;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.group.MyGroupActivity;
import com.obletec.cmlearning.ui.login.LoginActivity;
import com.obletec.cmlearning.ui.setting.SettingActivity;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.DialogUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.obletec.cmlearning.widget.CMProgressLayout;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AccountSettingFragment extends AbstractFragment {

    public static final String TAG = AccountSettingFragment.class.getSimpleName();

    private TextView mTvNickName;
    private ImageView mIvAvatar;
    private TextView mTvAccount;
    private TextView mTvMyConsumption;
    private TextView mTvMyCollection;
    private TextView mTvMyGroup;
    private TextView mTvSetting;
    private TextView mTvNotices;

    private FrameLayout mFlytProgressBar;
    private CMProgressLayout mProgressLayout;

    /**
     * Recreated for each view by initTimer, because a cancelled Timer cannot take new tasks.
     */
    private Timer mTimer;
    /**
     * Kept as a field so the login handler can fetch at once instead of waiting up to five
     * minutes; calling run() directly does it on the main thread and leaves the timer schedule
     * unchanged.
     */
    private NoticesGetTask mNoticeGetTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // This pairs with the register call and the timer in onViewCreated. Without it, the bus
        // would keep delivering login, notice and profile events to a destroyed view, a new view
        // would register twice, and the old timer would keep polling.
        EventBus.getDefault().unregister(this);
        mTimer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means layout_* attributes on the layout's root element are
        // not applied from the container.
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_acount_setting, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initUI must run first because initUser and the event handlers write into the views it
        // binds; registering on the bus last keeps any event from reaching unbound views.
        initUI(view);
        initUser();
        initTimer();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * The first run happens at once on the Timer's own background thread, not on the main thread.
     */
    private void initTimer() {
        mTimer = new Timer();
        mNoticeGetTask = new NoticesGetTask();
        // fetch notices immediately, then every 5 minutes
        mTimer.schedule(mNoticeGetTask, 0L, 300000L);
    }

    /**
     * 登录监听
     */
    public void onEventMainThread(LoginEvent event) {
        // A finished login fetches notices right away, refills the user section and hides the
        // overlay; a login in progress only shows the overlay. On logout the badge is hidden here
        // because initUser's logged-out branch leaves it alone.
        if (UserManager.getInstance().getLoginState() == UserManager.LoginState.LOGIN) {
            mNoticeGetTask.run();

            initUser();

            mFlytProgressBar.setVisibility(View.GONE);
        } else if (UserManager.getInstance().getLoginState() == UserManager.LoginState.DOING_LOGIN) {

            mFlytProgressBar.setVisibility(View.VISIBLE);
        } else if (UserManager.getInstance().getLoginState() == UserManager.LoginState.NOT_LOGIN) {

            initUser();

            mFlytProgressBar.setVisibility(View.GONE);
            mTvNotices.setVisibility(View.GONE);
        }
    }

    /**
     * 消息已读监听
     */
    public void onEventMainThread(NoticesReadEvent event) {
        // Recounts unread notices from the store, so the badge drops as notices are marked read
        // elsewhere.
        setNoticesCount();
    }

    /**
     * 账号信息修改监听
     */
    public void onEventMainThread(ProfileModifyEvent event) {
        initUser();
    }

    /**
     * Reads every value from the current UserManager user, so it can be called again after any
     * login or profile change. The badge is refreshed only in the logged-in branch.
     */
    private void initUser() {
        if (UserManager.getInstance().isLogin()) {

            CMImageLoadUtil.displayAvatar(UserManager.getInstance().getUser(), mIvAvatar);

            mTvNickName.setText(UserManager.getInstance().getUser().getNickname());
            // The account line is a string resource prefix joined with the phone number.
            mTvAccount.setText(UIUtils.getString(R.string.account_) + UserManager.getInstance().getUser().getMsisdn());
            // A sex id of "0" gets the male icon and "1" the female icon. Any other value,
            // including null, gets no icon, and calling equals on the constant keeps null from
            // throwing.
            if (Gender.GENDER_MALE.equals(UserManager.getInstance().getUser().getSexId())) {
                mTvNickName.setCompoundDrawablesWithIntrinsicBounds(null, null, UIUtils.getDrawable(R.drawable.ic_gender_male), null);
            } else if (Gender.GENDER_FEMALE.equals(UserManager.getInstance().getUser().getSexId())) {
                mTvNickName.setCompoundDrawablesWithIntrinsicBounds(null, null, UIUtils.getDrawable(R.drawable.ic_gender_female), null);
            } else {
                // Clearing the drawables keeps an earlier gender icon from staying after the sex
                // id changes or is cleared.
                mTvNickName.setCompoundDrawables(null, null, null, null);
            }

            setNoticesCount();
        } else {
            // Logged-out placeholder: generic avatar, a tap-to-login prompt, and no account text
            // or gender icon.
            mIvAvatar.setImageResource(R.drawable.ic_user_unknown);
            mTvNickName.setText(R.string.click_login);
            mTvAccount.setText(null);
            mTvNickName.setCompoundDrawables(null, null, null, null);
        }
    }

    private void initUI(View view) {

        mTvNickName = (TextView) view.findViewById(R.id.tv_nickname);
        mIvAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
        mIvAvatar.setOnClickListener(mOnClickListener);
        mTvAccount = (TextView) view.findViewById(R.id.tv_account);
        mTvMyConsumption = (TextView) view.findViewById(R.id.tv_my_consumption);
        mTvMyConsumption.setOnClickListener(mOnClickListener);
        mTvMyCollection = (TextView) view.findViewById(R.id.tv_my_collection);
        mTvMyCollection.setOnClickListener(mOnClickListener);
        mTvMyGroup = (TextView) view.findViewById(R.id.tv_my_group);
        mTvMyGroup.setOnClickListener(mOnClickListener);
        mTvSetting = (TextView) view.findViewById(R.id.tv_setting);
        mTvSetting.setOnClickListener(mOnClickListener);

        mTvNotices = (TextView) view.findViewById(R.id.tv_notices);
        // This row has no field, so onClick matches it by id instead of by reference.
        view.findViewById(R.id.rlyt_my_message).setOnClickListener(mOnClickListener);

        mFlytProgressBar = (FrameLayout) view.findViewById(R.id.flyt_progress_bar);
        mProgressLayout = (CMProgressLayout) view.findViewById(R.id.progress_layout);
        mProgressLayout.setMessage(R.string.doing_login);
        // The listener makes the overlay clickable, so it soaks up taps to the rows beneath while
        // shown; onClick has no branch for it, so nothing else happens.
        mFlytProgressBar.setOnClickListener(mOnClickListener);

        // The overlay starts visible only if a login is already under way when the view is built;
        // otherwise a DOING_LOGIN event shows it later.
        if (UserManager.getInstance().getLoginState() != UserManager.LoginState.DOING_LOGIN) {
            mFlytProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the count from the store each time. For example, 0 hides the badge, 7 shows "7" and
     * 120 shows "99+".
     */
    private void setNoticesCount() {
        int unreadCount = CMSqliteManager.getInstance().getUnreadNoticesCount();
        if (unreadCount <= 0) {
            mTvNotices.setVisibility(View.GONE);
        } else {
            // Counts up to 99 show the number; anything above shows "99+".
            if (unreadCount <= 99) {

                mTvNotices.setVisibility(View.VISIBLE);
                mTvNotices.setText(String.valueOf(unreadCount));
            } else {

                mTvNotices.setVisibility(View.VISIBLE);
                mTvNotices.setText("99+");
            }
        }
    }

    /**
     * Collection, consumption, group and messages need a login and otherwise show a login dialog
     * with a matching prompt. Settings opens in either state, and the avatar opens the profile
     * screen or, when logged out, the login screen itself instead of a dialog.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == mTvMyCollection) {
                if (UserManager.getInstance().isLogin()) {
                    MyCollectionActivity.showMyCollectionActivity(getActivity());
                } else {
                    DialogUtil.showLoginDialog(getActivity(), "登录后可查看已收藏课程，现在就去登录");
                }
            } else if (v == mTvMyConsumption) {
                if (UserManager.getInstance().isLogin()) {
                    MyConsumptionActivity.showMyConsumptionActivity(getActivity());
                } else {
                    DialogUtil.showLoginDialog(getActivity(), "登录后可查看消费记录，现在就去登录");
                }
            } else if (v == mTvMyGroup) {
                if (UserManager.getInstance().isLogin()) {
                    MyGroupActivity.showMyGroupActivity(getActivity());
                } else {
                    DialogUtil.showLoginDialog(getActivity(), "登录后可查看已加入小组，现在就去登录");
                }
            } else if (v.getId() == R.id.rlyt_my_message) {
                if (UserManager.getInstance().isLogin()) {
                    MyMessageActivity.showMyMessageActivity(getActivity());
                } else {
                    DialogUtil.showLoginDialog(getActivity(), "登录后可查看消息，现在就去登录");
                }
            } else if (v == mTvSetting) {
                SettingActivity.showSettingActivity(getActivity());
            } else if (v == mIvAvatar) {
                if (UserManager.getInstance().isLogin()) {
                    MyProfileActivity.showMyProfileActivity(getActivity());
                } else {
                    LoginActivity.showLoginActivity(getActivity());
                }
            }
        }
    };

    /**
     * 消息获取
     */
    private class NoticesGetTask extends TimerTask {

        @Override
        public void run() {

            if (UserManager.getInstance().isLogin()) {
                CMRequestManager.getMailboxList(new CMRequestManager.MailboxListCallback() {
                    @Override
                    public void onResult(List<Notice<?>> notices) {

                        if (notices.size() > 0) {

                            // Notices are stored and clearNotice is called before the activity
                            // check, so they are kept even if the fragment has been detached.
                            CMSqliteManager.getInstance().insertNotices(notices);
                            CMRequestManager.clearNotice();
                            Activity activity = getActivity();
                            // getActivity() returns null once the fragment is detached; only the
                            // badge update is skipped then.
                            if (activity == null) {
                                return;
                            }
                            // setNoticesCount touches views, which Android allows only on the main
                            // thread, so it is posted there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    setNoticesCount();
                                }
                            });

                        }
                    }

                    @Override
                    public void onResultError(Result.ResultInfo resultInfo) {

                    }
                });
            }
        }
    }
}
