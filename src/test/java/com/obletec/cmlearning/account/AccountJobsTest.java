/*
 * Drives the account tab and the screens it opens against the stub servers. Each test builds a
 * fresh home screen through tab and then moves between screens by clicking views. Each new screen
 * comes from next, which checks which activity the last screen asked for before building it.
 * Answers from the network arrive on okhttp threads, so any assertion that depends on them goes
 * through waitFor. Dialogs are answered with press, and server state, such as verification codes
 * and the advertised client version, is read and changed through StubServer.
 */
package com.obletec.cmlearning.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.cmlearning.AppTestCase;
import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.AboutCMLearningActivity;
import com.obletec.cmlearning.ui.AccountSettingFragment;
import com.obletec.cmlearning.ui.HomeActivity;
import com.obletec.cmlearning.ui.IntroductionActivity;
import com.obletec.cmlearning.ui.MyCollectionActivity;
import com.obletec.cmlearning.ui.MyConsumptionActivity;
import com.obletec.cmlearning.ui.MyLessonFragment;
import com.obletec.cmlearning.ui.MyProfileActivity;
import com.obletec.cmlearning.ui.UserProfileActivity;
import com.obletec.cmlearning.ui.group.CommentDetailActivity;
import com.obletec.cmlearning.ui.group.MyGroupActivity;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;
import com.obletec.cmlearning.ui.login.LoginActivity;
import com.obletec.cmlearning.ui.setting.AccountManagementActivity;
import com.obletec.cmlearning.ui.setting.BindPayActivity;
import com.obletec.cmlearning.ui.setting.SettingActivity;
import com.obletec.cmlearning.ui.setting.UsingHelpActivity;
import com.obletec.cmlearning.widget.CMFragmentTabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account tab and what it opens (issue 10), and logging out (issue 9).
 */
public class AccountJobsTest extends AppTestCase {

    /**
     * Logged out, each of the three rows first shows a dialog and starts nothing. Only the
     * dialog's positive button starts LoginActivity.
     */
    @Test
    public void accountTabShowsLoggedOutLoggingInAndLoggedIn() throws Exception {
        View tab = tab(AccountSettingFragment.TAG);
        Activity home = (Activity) tab.getContext();
        assertEquals("点击登录", text(tab, R.id.tv_nickname));
        // The placeholder avatar is identified by the resource id it was created from, not by its
        // pixels.
        assertEquals(R.drawable.ic_user_unknown, resId(((ImageView) tab.findViewById(R.id.iv_avatar)).getDrawable()));
        for (int row : new int[] {R.id.tv_my_collection, R.id.tv_my_consumption, R.id.tv_my_group}) {
            tab.findViewById(row).performClick();
            assertNull(shadowOf(home).peekNextStartedActivity());
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // Tapping the avatar while logged out opens the login screen. The login result then
        // reaches the tab, which shows its progress overlay until the account arrives.
        click(tab, R.id.iv_avatar);
        LoginActivity login = next(tab, LoginActivity.class);
        type(login, R.id.et_username, "13800000001");
        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        // The overlay belongs to the tab, not to the login screen, and it must already be visible
        // before any answer has been processed.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.flyt_progress_bar).getVisibility());
        waitFor(() -> tab.findViewById(R.id.flyt_progress_bar).getVisibility() == View.GONE);
        assertEquals("学习达人", text(tab, R.id.tv_nickname));
        assertEquals("账号：13800000001", text(tab, R.id.tv_account));
        // Index 2 is the right compound drawable, which holds the gender mark next to the
        // nickname.
        assertEquals(R.drawable.ic_gender_male, resId(((TextView) find(tab, R.id.tv_nickname)).getCompoundDrawables()[2]));
        // The loaded avatar only has to differ from the placeholder; the image itself is not
        // compared.
        assertFalse(R.drawable.ic_user_unknown == resId(((ImageView) tab.findViewById(R.id.iv_avatar)).getDrawable()));

        // Once logged in, the same rows start their screens straight away.
        click(tab, R.id.tv_my_collection);
        next(tab, MyCollectionActivity.class);
        click(tab, R.id.tv_my_group);
        next(tab, MyGroupActivity.class);
    }

    @Test
    public void accountTabStopsPollingNoticesWhenTheHomeScreenCloses() throws Exception {
        // Records the threads alive before the home screen exists, so that only timers started by
        // this test are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ((CMFragmentTabHost) home.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(AccountSettingFragment.TAG);
        waitFor(() -> home.get().getSupportFragmentManager().findFragmentByTag(AccountSettingFragment.TAG) != null);
        // java.util.Timer names its threads by default "Timer-" followed by a number.
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).collect(Collectors.toList());
        assertEquals(1, timers.size()); // the tab's notice poller
        // Runs the full teardown. waitFor then needs the timer thread to end within ten seconds.
        home.pause().stop().destroy();
        waitFor(() -> !timers.get(0).isAlive());
    }

    @Test
    public void myProfileSavesNicknameAndGender() throws Exception {
        // Logging in before the tab is built makes the avatar open the profile screen instead of
        // the login screen.
        loginAs("13800000001", "123456");
        View tab = tab(AccountSettingFragment.TAG);
        click(tab, R.id.iv_avatar);
        MyProfileActivity profile = next(tab, MyProfileActivity.class);
        assertEquals("学习达人", text(profile, R.id.et_nickname));
        assertTrue(profile.findViewById(R.id.tv_male).isSelected());

        // An empty nickname is rejected with a toast, and the screen stays open.
        type(profile, R.id.et_nickname, "");
        click(profile, R.id.btn_complete);
        assertEquals("昵称不能为空", toast());
        assertFalse(profile.isFinishing());

        type(profile, R.id.et_nickname, "学霸");
        click(profile, R.id.tv_female);
        click(profile, R.id.btn_complete);
        // Waits for both the refreshed nickname on the tab and the closing of the profile screen,
        // since either may come first.
        waitFor(() -> "学霸".equals(text(tab, R.id.tv_nickname)) && profile.isFinishing());
        assertEquals(R.drawable.ic_gender_female, resId(((TextView) find(tab, R.id.tv_nickname)).getCompoundDrawables()[2]));
        // A second login fetches the account again, which shows that the server kept the change.
        // The expected sex id 1 follows the female choice made above.
        loginAs("13800000001", "123456");
        assertEquals("学霸 1", UserManager.getInstance().getUser().getNickname() + " " + UserManager.getInstance().getUser().getSexId());
    }

    @Test
    public void settingsSwitchCacheUpdateAndPages() throws Exception {
        // Writing 2048 bytes into the external cache makes the settings screen show 2.00KB, and
        // clearing the cache must bring it to 0B.
        File cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "cached.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        View tab = tab(AccountSettingFragment.TAG);
        click(tab, R.id.tv_setting);
        SettingActivity setting = next(tab, SettingActivity.class);

        View allow2G = setting.findViewById(R.id.switch_allow_2g_video);
        // Turning the switch on asks for confirmation. The negative button leaves the preference
        // off, and the positive button stores it.
        allow2G.performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(CMPreferenceManager.getInstance().getAllow2GVideo());
        allow2G.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(CMPreferenceManager.getInstance().getAllow2GVideo());
        allow2G.performClick(); // turning off is stored at once
        assertFalse(CMPreferenceManager.getInstance().getAllow2GVideo());

        assertEquals("2.00KB", text(setting, R.id.tv_cache_size));
        click(setting, R.id.rlyt_clean_cahce);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0B", text(setting, R.id.tv_cache_size));

        // With the stub's default version, the check ends in a toast. Once setClientVersion
        // reports version 1.1, a dialog appears, and its positive button starts an intent whose
        // data is the download address.
        click(setting, R.id.rlyt_check_update);
        waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // Kept so that the wait below can tell a new dialog apart from the ones already shown.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        StubServer.setClientVersion("cmlearning_V1.1_release", "0");
        click(setting, R.id.rlyt_check_update);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("发现新版本：1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://wap.learning.example/client/download/cmlearning.apk",
                shadowOf(setting).getNextStartedActivity().getDataString());

        // The about, help and introduction rows are each checked only for the activity they start.
        click(setting, R.id.rlyt_about);
        AboutCMLearningActivity about = next(setting, AboutCMLearningActivity.class);
        assertEquals("版本：1.0", text(about, R.id.tv_version));
        click(setting, R.id.rlyt_using_help);
        next(setting, UsingHelpActivity.class);
        click(setting, R.id.rlyt_introduction);
        next(setting, IntroductionActivity.class);
    }

    @Test
    public void logoutFromSettings() throws Exception {
        loginAs("13800000001", "123456");
        View tab = tab(AccountSettingFragment.TAG);
        assertEquals("学习达人", text(tab, R.id.tv_nickname));
        click(tab, R.id.tv_setting);
        SettingActivity setting = next(tab, SettingActivity.class);
        // Logout needs confirmation. Afterwards the settings screen finishes, the tab goes back to
        // its logged-out text, and the stored password is cleared while the username is kept.
        click(setting, R.id.btn_logout);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(setting.isFinishing());
        waitFor(() -> "点击登录".equals(text(tab, R.id.tv_nickname)));
        assertNull(CMPreferenceManager.getInstance().getPassword());
        assertEquals("13800000001", CMPreferenceManager.getInstance().getUsername());
    }

    @Test
    public void accountManagementBindsAndShowsPayPhone() throws Exception {
        loginAs("13800000001", "123456");
        View tab = tab(AccountSettingFragment.TAG);
        click(tab, R.id.tv_setting);
        SettingActivity setting = next(tab, SettingActivity.class);
        click(setting, R.id.rlyt_account_management);
        // Built through a controller rather than next, so the screen can be paused and resumed
        // later.
        ActivityController<AccountManagementActivity> controller = Robolectric.buildActivity(
                AccountManagementActivity.class, shadowOf(setting).getNextStartedActivity()).setup();
        AccountManagementActivity management = controller.get();
        View bindRow = management.findViewById(R.id.llyt_bind_pay);
        assertEquals("绑定支付手机号", text(bindRow, R.id.tv_pay_phone));

        bindRow.performClick();
        BindPayActivity bind = next(management, BindPayActivity.class);
        type(bind, R.id.et_username, "13900000001");
        // The code is read back from the stub server, which records the code it issued for that
        // number. waitFor covers the request running asynchronously.
        click(bind, R.id.tv_get_verify_code);
        waitFor(() -> StubServer.verifyCode("13900000001") != null);
        type(bind, R.id.et_verification, StubServer.verifyCode("13900000001"));
        click(bind, R.id.btn_bind);
        waitFor(bind::isFinishing);

        // Pausing and resuming stands in for coming back from the bind screen; the row only shows
        // the bound phone after this.
        controller.pause().resume();
        assertEquals("支付手机号：13900000001", text(bindRow, R.id.tv_pay_phone));
        bindRow.performClick();
        // Once a phone is bound, tapping the row starts nothing.
        assertNull(shadowOf(management).getNextStartedActivity());
    }

    @Test
    public void userProfileFromCommentAvatarShowsServerProfile() throws Exception {
        // The comment is opened while logged out, so its author's old name is shown first. Its
        // author then changes the nickname, and the user screen opened from the comment must show
        // the new one.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CommentDetailActivity.showCommentDetailActivity(home, 203L);
        CommentDetailActivity comment = next(home, CommentDetailActivity.class);
        waitFor(() -> "英语小王".equals(text(comment, R.id.tv_name)));
        // the owner changes the profile after the comment was shown
        loginAs("13800000002", "abc123");
        View tab = tab(AccountSettingFragment.TAG);
        click(tab, R.id.iv_avatar);
        MyProfileActivity profile = next(tab, MyProfileActivity.class);
        type(profile, R.id.et_nickname, "小王老师");
        click(profile, R.id.btn_complete);
        waitFor(profile::isFinishing);

        click(comment, R.id.iv_operator_avatar);
        UserProfileActivity user = next(comment, UserProfileActivity.class);
        waitFor(() -> "小王老师".equals(text(user, R.id.tv_nickname)));
        assertEquals("女", text(user, R.id.tv_gender));
    }

    @Test
    public void myLessonsListPlayedLessonsRemoveAndOpen() throws Exception {
        loginAs("13800000003", "teach888");
        // Every media source reports a duration of 60000 ms, and 2G video is allowed before the
        // lesson screen starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        CMPreferenceManager.getInstance().setAllow2GVideo(true);
        ContentInfo free = new ContentInfo();
        free.setContentId("3002");
        // The lesson is passed as a ContentInfo extra, keyed by the class's simple name and
        // carrying only the id.
        LessonDetailActivity lesson = Robolectric.buildActivity(LessonDetailActivity.class,
                new Intent().putExtra(ContentInfo.class.getSimpleName(), free)).setup().get();
        TextView start = lesson.findViewById(R.id.btn_start);
        waitFor(() -> start.isEnabled() && "开始学习".equals(start.getText().toString()));
        start.performClick();
        // The start button turning disabled marks that learning has begun, after which the lesson
        // must appear in the my-lessons list.
        waitFor(() -> !start.isEnabled());

        View tab = tab(MyLessonFragment.TAG);
        ListView list = tab.findViewById(R.id.lv_my_lesson);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("3002", id(list, 0));
        // An item click with no view; the intent it starts carries the same ContentInfo extra key.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf((Activity) tab.getContext()).getNextStartedActivity();
        assertEquals("3002", ((ContentInfo) open.getSerializableExtra(ContentInfo.class.getSimpleName())).getContentId());

        // The long click is invoked on the listener directly. Confirming it removes the lesson and
        // shows the empty text.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals("还没有学习过的课程", text(tab, R.id.tv_empty));
    }

    @Test
    public void myCollectionListsAndRemovesAndConsumptionListsBought() throws Exception {
        loginAs("13800000001", "123456");
        View tab = tab(AccountSettingFragment.TAG);
        click(tab, R.id.tv_my_collection);
        MyCollectionActivity collection = next(tab, MyCollectionActivity.class);
        ListView list = collection.findViewById(R.id.lv_my_collection);
        // Two lessons are collected, with 3003 first. Removing it leaves one lesson, and reopening
        // the screen must still show only 3023.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("3003", id(list, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        click(tab, R.id.tv_my_collection);
        ListView again = next(tab, MyCollectionActivity.class).findViewById(R.id.lv_my_collection);
        waitFor(() -> again.getAdapter().getCount() == 1);
        assertEquals("3023", id(again, 0));

        // Switches the user while keeping the same tab; the consumption list then holds only that
        // user's bought lesson.
        loginAs("13800000002", "abc123");
        click(tab, R.id.tv_my_consumption);
        ListView bought = next(tab, MyConsumptionActivity.class).findViewById(R.id.lv_my_consumption);
        waitFor(() -> bought.getAdapter().getCount() == 1);
        assertEquals("3003", id(bought, 0));
    }

    /** HomeActivity showing the tab of that tag; returns the tab fragment's view */
    private static View tab(String tag) throws Exception {
        // Every call builds a new home screen, and earlier ones stay open until closeScreens runs
        // after the test.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waiting until no login is in progress keeps a late login answer from changing the state
        // during the test.
        waitFor(() -> UserManager.getInstance().getLoginState() != UserManager.LoginState.DOING_LOGIN); // the home screen's own login
        ((CMFragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        shadowOf(home).clearNextStartedActivities(); // the splash the chosen tab asks for
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** starts the activity that the screen of root (an activity or a view) asked for last */
    private static <T extends Activity> T next(Object root, Class<T> type) {
        // For a view, its context is taken to be the activity that shows it.
        Activity from = root instanceof Activity ? (Activity) root : (Activity) ((View) root).getContext();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds and sets up the requested screen from the recorded intent, so the new screen
        // receives the same extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View find(Object root, int id) {
        // For an activity the search starts at the decor view, so ids anywhere in the window are
        // found.
        View view = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        return view.findViewById(id);
    }

    private static void click(Object root, int id) {
        find(root, id).performClick();
    }

    /**
     * Sets the text directly without key events; text watchers still see the change.
     */
    private static void type(Object root, int id, String text) {
        ((EditText) find(root, id)).setText(text);
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    /**
     * Assumes the adapter holds ContentInfo items.
     */
    private static String id(ListView list, int position) {
        return ((ContentInfo) list.getAdapter().getItem(position)).getContentId();
    }

    private static int resId(Drawable drawable) {
        // Compares the resource id a drawable was created from instead of its pixels.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** presses a button of the dialog shown last; the dialog handles it through the main looper */
    private static void press(int button) {
        // Only the most recently shown dialog can be pressed, so a test must answer each dialog
        // before another one appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String toast() {
        // Idles first, so a toast that was posted to the main looper has been shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
