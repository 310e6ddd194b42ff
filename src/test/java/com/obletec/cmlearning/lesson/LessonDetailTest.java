/*
 * Drives the lesson detail screen and the screens around it against the local servers: search,
 * showing a lesson, collecting, playing and live lessons, buying, full screen, comments, sharing
 * and the group link. Most tests open a lesson by content id, wait until network results reach the
 * views, then assert on the texts the activity shows. Server answers are changed for single cases
 * through StubServer.setAnswer and setLiveWindow and put back afterwards. The private helpers
 * long-press a comment row by its text and tap a share-menu button. Others read back server-side
 * state through the collection screen or a direct request, and rotate the screen while checking
 * that the activity's handler calls its super method.
 */
package com.obletec.cmlearning.lesson;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.Group;
import com.obletec.cmlearning.bean.OrderInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.ui.MyCollectionActivity;
import com.obletec.cmlearning.ui.PurchaseLessonActivity;
import com.obletec.cmlearning.ui.group.GroupDetailActivity;
import com.obletec.cmlearning.ui.lesson.LessonCommentActivity;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;
import com.obletec.cmlearning.ui.lesson.LessonSearchActivity;
import com.obletec.cmlearning.ui.player.PowerPlayerFragment;
import com.obletec.cmlearning.ui.player.RTPlayerFragment;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: lesson detail, playing, comments, sharing and the group link, through the screens
 * against the stub servers.
 */
public class LessonDetailTest extends LessonTestCase {

    @Test
    public void searchRowOpensDetailWithFieldsCatalogueRecommendationsAndCommentTotal() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        // The search screen is started from a plain host activity through its own launcher, so the
        // test gets the exact Intent that launcher builds.
        LessonSearchActivity.showLessonSearchActivity(host, "1000", "雅思英语听力");
        LessonSearchActivity search = Robolectric.buildActivity(LessonSearchActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView rows = search.findViewById(R.id.lv_lesson);
        // Waits until at least one lesson row follows the header rows, since the results arrive
        // asynchronously.
        waitFor(() -> rows.getCount() > rows.getHeaderViewsCount());
        frame();
        // List positions count header views, so the first lesson row sits at the header count.
        int first = rows.getHeaderViewsCount();
        rows.performItemClick(rows.getChildAt(first), first, 0);
        LessonDetailActivity detail = Robolectric.buildActivity(LessonDetailActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // Waits for both a current chapter and the comment-total label, because the detail parts
        // load separately.
        waitFor(() -> currentChapter(detail) != null && texts(detail).contains("评论（22）"));

        // List.toString joins texts with ", ", so each contains check below asserts that those
        // texts appear consecutively and in this order.
        String shown = texts(detail).toString();
        assertTrue(shown, shown.contains("雅思英语听力精讲, 价格：19.90元, 主讲老师：王磊, 环球外语, "
                + "课程简介：按题型拆解雅思听力，配场景词汇与真题精练。"));
        assertTrue(shown, shown.contains("视频（3）, 听力题型概览, 时长：10:20, 免费, 场景词汇, 时长：14:05, 收费, "
                + "真题精练, 时长：20:10, 收费"));
        assertTrue(shown, shown.contains("相关推荐, 雅思英语口语突破, 环球外语"));
    }

    @Test
    public void collectAndUncollectFollowTheIconAndMyCollection() throws Exception {
        loginAs("13800000001", "123456");
        ImageButton collect = open("3002").get().findViewById(R.id.ibtn_collect);
        // The icon is identified by the drawable resource it was created from; the unselected one
        // shows before any tap.
        assertEquals(R.drawable.ic_lesson_collect_nor, shadowOf(collect.getDrawable()).getCreatedFromResId());

        collect.performClick();
        // Collecting is confirmed by the server before the icon switches, hence the wait rather
        // than an immediate check.
        waitFor(() -> shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.ic_lesson_collect_pressed);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // The collection screen reads from the server, so this checks the stored state as well as
        // the icon.
        assertTrue(myCollection().contains("雅思英语口语突破"));

        collect.performClick();
        waitFor(() -> shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.ic_lesson_collect_nor);
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertFalse(myCollection().contains("雅思英语口语突破"));
    }

    @Test
    public void freeChapterPlaysPausesAndMovesToTheNextChapterWhenFinished() throws Exception {
        loginAs("13800000001", "123456");
        // Every media source reports a 540000 ms (9 minute) duration and no preparation delay, so
        // playback starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(540000, 0));
        LessonDetailActivity detail = open("3002").get();
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.flyt_player) instanceof PowerPlayerFragment);
        TextView start = detail.findViewById(R.id.btn_start);
        assertEquals("开始学习", start.getText().toString());

        // On mobile data not yet allowed (the setting outlives a test), the player asks first.
        CMPreferenceManager.getInstance().setAllow2GVideo(false);
        start.performClick();
        AlertDialog traffic = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("流量提醒", shadowOf(traffic).getTitle().toString());
        traffic.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the prompt starts the first chapter; the start button shows the playing text
        // and is disabled while playing.
        waitFor(() -> "学习中".contentEquals(start.getText()));
        assertFalse(start.isEnabled());
        assertEquals("Part1 答题思路", currentChapter(detail));
        // Playing records the lesson on the server, so the first read record becomes this lesson's
        // name.
        waitFor(() -> readRecords().get(0).equals("雅思英语口语突破"));

        View playPause = detail.findViewById(R.id.float_play_pause);
        // Pausing from the player's float button turns the start button back to its idle text and
        // enables it; pressing again resumes.
        playPause.performClick();
        assertEquals("开始学习", start.getText().toString());
        assertTrue(start.isEnabled());
        playPause.performClick();
        assertEquals("学习中", start.getText().toString());

        // Advancing the clock 541 s passes the 540 s duration, so completion fires and the next
        // chapter starts playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(541));
        waitFor(() -> "Part2 话题串联".equals(currentChapter(detail)) && "学习中".contentEquals(start.getText()));
    }

    @Test
    public void liveLessonUsesTheLivePlayerAndJoinsAndLeaves() throws Exception {
        // Mobile data is allowed here, so starting skips the traffic prompt.
        CMPreferenceManager.getInstance().setAllow2GVideo(true);
        LessonDetailActivity detail = open("3022").get();
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.flyt_player) instanceof RTPlayerFragment);
        TextView start = detail.findViewById(R.id.btn_start);
        assertEquals("进入直播", start.getText().toString());

        start.performClick();
        waitFor(() -> "学习中".contentEquals(start.getText()));
        assertFalse(start.isEnabled());
        detail.findViewById(R.id.float_play_pause).performClick();
        waitFor(() -> "开始学习".contentEquals(start.getText()));
        assertTrue(start.isEnabled());

        // With both offsets positive, the live window lies ahead and a fresh detail screen shows
        // the not-started label, disabled.
        StubServer.setLiveWindow("3022", 60, 120);
        TextView before = open("3022").get().findViewById(R.id.btn_start);
        assertEquals("直播未开始", before.getText().toString());
        assertFalse(before.isEnabled());
        // Both offsets negative put the window behind, giving the ended label, also disabled.
        StubServer.setLiveWindow("3022", -120, -60);
        TextView after = open("3022").get().findViewById(R.id.btn_start);
        assertEquals("直播已结束", after.getText().toString());
        assertFalse(after.isEnabled());
    }

    @Test
    public void chargedChapterNotBoughtGoesToTheOrder() throws Exception {
        loginAs("13800000001", "123456");
        LessonDetailActivity detail = open("3001").get();
        clickChapter(detail, "场景词汇");
        // A charged chapter that was not bought opens the purchase screen with an order for this
        // lesson.
        Intent order = started(detail, PurchaseLessonActivity.class).intent;
        assertEquals("雅思英语听力精讲", ((OrderInfo) order.getSerializableExtra("orderInfo")).getContentName());
    }

    @Test
    public void fullScreenFromThePlayerButtonAndBackToSmallScreen() throws Exception {
        ActivityController<LessonDetailActivity> controller = open("3002");
        LessonDetailActivity detail = controller.get();
        View fullScreen = detail.findViewById(R.id.float_full_screen);

        // Entering full screen asks for sensor landscape and hides the pager; the second tap asks
        // for portrait and shows it again.
        fullScreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, detail.getRequestedOrientation());
        assertEquals(View.GONE, detail.findViewById(R.id.viewpager).getVisibility());
        fullScreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, detail.getRequestedOrientation());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.viewpager).getVisibility());

        // The screen turns (the activity handles that itself); Back then leaves full screen only.
        fullScreen.performClick();
        // Rotating to landscape lets Back act while the activity is really turned: it must leave
        // full screen without finishing.
        rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
        detail.onBackPressed();
        assertFalse(detail.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, detail.getRequestedOrientation());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.viewpager).getVisibility());
        rotate(controller, Configuration.ORIENTATION_PORTRAIT);
        // Once in portrait with full screen left, Back finishes the activity.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void commentsPageAndAPostedCommentAppears() throws Exception {
        loginAs("13800000001", "123456");
        LessonDetailActivity detail = open("3001").get();
        ListView comments = detail.findViewById(R.id.lv_lesson_comment);
        // The first page holds 20 comments, not counting footer rows.
        waitFor(() -> comments.getCount() - comments.getFooterViewsCount() == 20);
        // The library's pull-up gesture ends in its refresh listener: call that listener.
        SwipyRefreshLayout swipy = detail.findViewById(R.id.swipyrefreshlayout_comment);
        SwipyRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipy, "mListener");
        // A page the server refuses stops the spinner with its message; the next pull loads it.
        StubServer.setAnswer("course/comment/list", "{\"resultInfo\":{\"resultCode\":\"999999\",\"resultMsg\":\"系统繁忙\"}}");
        // Set first, as the real gesture does, so the test can see the failure stop the spinner.
        swipy.setRefreshing(true);
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> !swipy.isRefreshing() && "系统繁忙".equals(ShadowToast.getTextOfLatestToast()));
        // Null removes the forced answer; the next pull loads the page normally, bringing the
        // total from 20 to 22.
        StubServer.setAnswer("course/comment/list", null);
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> comments.getCount() - comments.getFooterViewsCount() == 22);

        detail.findViewById(R.id.ibtn_comment).performClick();
        Activity write = Robolectric.buildActivity(LessonCommentActivity.class,
                started(detail, LessonCommentActivity.class).intent).setup().get();
        TextView content = write.findViewById(R.id.et_content);
        View send = write.findViewById(R.id.btn_send);
        // An empty comment is refused with a toast and sends nothing.
        send.performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        // Builds 301 copies of one character from a zero-filled char array, one over the
        // 300-character limit.
        content.setText(new String(new char[301]).replace('\0', '好'));
        send.performClick();
        assertEquals("评论不能超过300个字", ShadowToast.getTextOfLatestToast());
        assertFalse(write.isFinishing());

        content.setText("听完第一章，收获很大。");
        send.performClick();
        // A valid comment closes the writing screen and raises the shown total from 22 to 23.
        waitFor(() -> write.isFinishing() && texts(detail).contains("评论（23）"));
        List<String> shown = texts(comments);
        // In a row's texts the author comes two entries before the content, so this checks that
        // the new comment is shown under the logged-in user's name.
        assertEquals("学习达人", shown.get(shown.indexOf("听完第一章，收获很大。") - 2));
    }

    @Test
    public void longPressDeletesOnlyOnesOwnComment() throws Exception {
        loginAs("13800000001", "123456");
        LessonDetailActivity detail = open("3001").get();
        ListView comments = detail.findViewById(R.id.lv_lesson_comment);
        waitFor(() -> comments.getCount() - comments.getFooterViewsCount() == 20);

        // Another user's comment opens no dialog on long press.
        assertNull(longPress(comments, "圈主老师"));
        List<String> shown = texts(comments);
        // The user's own comment text sits two entries after their name in the row.
        String own = shown.get(shown.indexOf("学习达人") + 2);
        // Chooses the first option of the row's menu, which leads to the delete confirmation
        // below.
        shadowOf(longPress(comments, "学习达人")).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除该评论吗？", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After deletion one row fewer shows, 20 to 19, and the text is gone from the screen.
        waitFor(() -> comments.getCount() - comments.getFooterViewsCount() == 19);
        assertFalse(texts(detail).contains(own));

        // No comments: neither the empty row nor the footer holds one.
        ListView none = open("3002").get().findViewById(R.id.lv_lesson_comment);
        assertNull(longPress(none, "还没有评论，快来抢沙发吧"));
        assertNull(longPress(none, "相关推荐"));
    }

    @Test
    public void shareMenuSendsSmsReportsMissingAppsAndCancels() throws Exception {
        LessonDetailActivity detail = open("3002").get();
        // Choosing SMS closes the menu and starts a SENDTO intent whose body names the lesson and
        // carries a link with its content id.
        PopupWindow menu = share(detail, R.id.btn_sms);
        assertFalse(menu.isShowing());
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains("《雅思英语口语突破》") && body.contains("enjoy.jsp?cid=3002"));

        // Without the target apps installed, the other share buttons only show a toast.
        share(detail, R.id.btn_session);
        assertEquals("未安装微信或微信版本不支持", ShadowToast.getTextOfLatestToast());
        assertFalse(share(detail, R.id.btn_weibo).isShowing());
        assertEquals("未安装微博或微博版本不支持", ShadowToast.getTextOfLatestToast());
        assertFalse(share(detail, R.id.btn_cancel).isShowing());
        // The SMS intent was already taken above, so nothing else may have been started by the
        // other buttons.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void groupLinkOpensTheGroupOrAsksForLogin() throws Exception {
        LessonDetailActivity detail = open("3001").get();
        TextView link = detail.findViewById(R.id.tv_lesson_relative_group);
        // The link gets its listener only once the lesson's group has loaded.
        waitFor(link::hasOnClickListeners);
        link.performClick();
        assertEquals("登录后才能使用该功能，现在就去登录", prompt());
        assertNull(shadowOf(detail).getNextStartedActivity());

        loginAs("13800000001", "123456");
        link.performClick();
        Intent group = started(detail, GroupDetailActivity.class).intent;
        // The group is passed as a Serializable extra keyed by the Group class's simple name.
        assertEquals("雅思备考圈", ((Group) group.getSerializableExtra(Group.class.getSimpleName())).getName());
    }

    @Test
    public void loggedOutActionsAskForLoginInsteadOfRunning() throws Exception {
        // Logged out, each action below shows a login prompt instead of running; the prompt texts
        // differ by action.
        LessonDetailActivity detail = open("3001").get();
        detail.findViewById(R.id.ibtn_collect).performClick();
        assertEquals("登录后可以收藏课程，现在就去登录", prompt());
        detail.findViewById(R.id.ibtn_comment).performClick();
        assertEquals("登录后可以进行评价，现在就去登录", prompt());
        detail.findViewById(R.id.btn_purchase).performClick();
        assertEquals("登录后才能使用该功能，现在就去登录", prompt());
        clickChapter(detail, "真题精练");
        assertEquals("登录后才能使用该功能，现在就去登录", prompt());
        ListView comments = detail.findViewById(R.id.lv_lesson_comment);
        waitFor(() -> comments.getCount() - comments.getFooterViewsCount() == 20);
        // Even one's own name opens no delete menu while logged out.
        assertNull(longPress(comments, "学习达人"));
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /** Long-presses the comment row showing the text; returns the dialog that opened, or null. */
    private static AlertDialog longPress(ListView list, String text) {
        // Clears earlier dialogs so a stale one cannot be taken as the result of this press.
        ShadowAlertDialog.reset();
        frame();
        int i = 0;
        // Walks the visible children until one shows the text; the row must already be laid out on
        // screen, because the loop has no upper bound.
        while (!texts(list.getChildAt(i)).contains(text)) {
            i++;
        }
        // Child indexes count only visible rows, so the adapter position adds the first visible
        // position.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog opened or it closed at once, so callers can assert that
        // nothing happened.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Opens the share menu and taps one of its buttons; returns the menu. */
    private static PopupWindow share(Activity activity, int button) {
        activity.findViewById(R.id.ibtn_share).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu must be showing before the button is tapped; callers check whether the tap
        // closed it.
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(button).performClick();
        return menu;
    }

    /** Texts MyCollectionActivity shows. */
    private static List<String> myCollection() throws Exception {
        // The collection screen is started through its own launcher from a plain host, so it gets
        // the Intent that launcher builds.
        Activity host = Robolectric.setupActivity(Activity.class);
        MyCollectionActivity.showMyCollectionActivity(host);
        Activity screen = Robolectric.buildActivity(MyCollectionActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.lv_my_collection);
        // Waits for at least one row, so this must not be used while the collection is empty.
        waitFor(() -> list.getChildCount() > 0);
        return texts(screen);
    }

    /** Lesson names of the user's read records, as the server keeps them. */
    private static List<String> readRecords() throws Exception {
        List<String> names = new ArrayList<>();
        // Asks the server for page 1 of the user's lessons directly, bypassing any screen.
        CMRequestManager.getMyLesson(1, new CMRequestManager.MyLessonCallback() {
            @Override
            public void onResult(List<ContentInfo> myLessons) {
                myLessons.forEach(lesson -> names.add(lesson.getContentName()));
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
            }
        });
        // Returns only once at least one name has arrived.
        waitFor(() -> !names.isEmpty());
        return names;
    }

    /**
     * Turns the screen. Android throws SuperNotCalledException when the activity's own handler
     * skips Activity.onConfigurationChanged; Robolectric doesn't check, so check it here.
     */
    private static void rotate(ActivityController<?> controller, int orientation) {
        // Copies the current configuration so only the orientation changes.
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = orientation;
        // Clears the activity's flag that Activity.onConfigurationChanged sets, so a true flag
        // afterwards proves the handler called its super method.
        ReflectionHelpers.setField(Activity.class, controller.get(), "mCalled", false);
        controller.configurationChange(config);
        assertTrue("super.onConfigurationChanged not called",
                ReflectionHelpers.<Boolean>getField(controller.get(), "mCalled"));
    }
}
