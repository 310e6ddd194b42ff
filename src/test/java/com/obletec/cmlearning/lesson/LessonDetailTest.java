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
import com.obletec.cmlearning.bean.Group;
import com.obletec.cmlearning.bean.OrderInfo;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.ui.PurchaseLessonActivity;
import com.obletec.cmlearning.ui.group.GroupDetailActivity;
import com.obletec.cmlearning.ui.lesson.LessonCommentActivity;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;
import com.obletec.cmlearning.ui.lesson.LessonSearchActivity;
import com.obletec.cmlearning.ui.player.PowerPlayerFragment;
import com.obletec.cmlearning.ui.player.RTPlayerFragment;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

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
        LessonSearchActivity.showLessonSearchActivity(host, "1000", "雅思英语听力");
        LessonSearchActivity search = Robolectric.buildActivity(LessonSearchActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView rows = search.findViewById(R.id.lv_lesson);
        waitFor(() -> rows.getCount() > rows.getHeaderViewsCount());
        frame();
        int first = rows.getHeaderViewsCount();
        rows.performItemClick(rows.getChildAt(first), first, 0);
        LessonDetailActivity detail = Robolectric.buildActivity(LessonDetailActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        waitFor(() -> loaded(detail) && texts(detail).contains("评论（22）"));

        String shown = texts(detail).toString();
        assertTrue(shown, shown.contains("雅思英语听力精讲, 价格：19.90元, 主讲老师：王磊, 环球外语, "
                + "课程简介：按题型拆解雅思听力，配场景词汇与真题精练。"));
        assertTrue(shown, shown.contains("视频（3）, 听力题型概览, 时长：10:20, 免费, 场景词汇, 时长：14:05, 收费, "
                + "真题精练, 时长：20:10, 收费"));
        assertTrue(shown, shown.contains("相关推荐, 雅思英语口语突破, 环球外语"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_purchase).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_start).getVisibility());
    }

    @Test
    public void collectAndUncollectFollowTheIconAndMyCollection() throws Exception {
        loginAs("13800000001", "123456");
        LessonDetailActivity detail = open("3002").get();
        ImageButton collect = detail.findViewById(R.id.ibtn_collect);
        assertEquals(R.drawable.ic_lesson_collect_nor, shadowOf(collect.getDrawable()).getCreatedFromResId());

        collect.performClick();
        waitFor(() -> shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.ic_lesson_collect_pressed);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertTrue(myCollection().contains("雅思英语口语突破"));

        collect.performClick();
        waitFor(() -> shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.ic_lesson_collect_nor);
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertFalse(myCollection().contains("雅思英语口语突破"));
    }

    @Test
    public void freeChapterPlaysPausesAndMovesToTheNextChapterWhenFinished() throws Exception {
        loginAs("13800000001", "123456");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(540000, 0));
        LessonDetailActivity detail = open("3002").get();
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.flyt_player) instanceof PowerPlayerFragment);
        TextView start = detail.findViewById(R.id.btn_start);
        assertEquals("开始学习", start.getText().toString());

        // On mobile data, not yet allowed (AppTestCase keeps this setting across tests), the player
        // asks first; the user goes on.
        CMPreferenceManager.getInstance().setAllow2GVideo(false);
        start.performClick();
        AlertDialog traffic = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("流量提醒", shadowOf(traffic).getTitle().toString());
        traffic.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "学习中".contentEquals(start.getText()));
        assertFalse(start.isEnabled());
        assertEquals("Part1 答题思路", currentChapter(detail));
        waitFor(() -> readRecords().get(0).equals("雅思英语口语突破"));

        View playPause = detail.findViewById(R.id.float_play_pause);
        playPause.performClick();
        assertEquals("开始学习", start.getText().toString());
        assertTrue(start.isEnabled());
        playPause.performClick();
        assertEquals("学习中", start.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(541));
        waitFor(() -> "Part2 话题串联".equals(currentChapter(detail)) && "学习中".contentEquals(start.getText()));
    }

    @Test
    public void liveLessonUsesTheLivePlayerAndJoinsAndLeaves() throws Exception {
        LessonDetailActivity detail = open("3022").get();
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.flyt_player) instanceof RTPlayerFragment);
        TextView start = detail.findViewById(R.id.btn_start);
        assertEquals("进入直播", start.getText().toString());
        assertTrue(start.isEnabled());
        CMPreferenceManager.getInstance().setAllow2GVideo(true);

        start.performClick();
        waitFor(() -> "学习中".contentEquals(start.getText()));
        assertFalse(start.isEnabled());
        detail.findViewById(R.id.float_play_pause).performClick();
        waitFor(() -> "开始学习".contentEquals(start.getText()));
        assertTrue(start.isEnabled());
    }

    @Test
    public void chargedChapterNotBoughtGoesToTheOrder() throws Exception {
        loginAs("13800000001", "123456");
        LessonDetailActivity detail = open("3001").get();
        clickChapter(detail, "场景词汇");
        Intent order = started(detail, PurchaseLessonActivity.class);
        assertEquals(PurchaseLessonActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("雅思英语听力精讲", ((OrderInfo) order.getSerializableExtra("orderInfo")).getContentName());
    }

    @Test
    public void fullScreenFromThePlayerButtonAndBackToSmallScreen() throws Exception {
        ActivityController<LessonDetailActivity> controller = open("3002");
        LessonDetailActivity detail = controller.get();
        View fullScreen = detail.findViewById(R.id.float_full_screen);

        fullScreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, detail.getRequestedOrientation());
        assertEquals(View.GONE, detail.findViewById(R.id.rlyt_toolbar).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.viewpager).getVisibility());
        fullScreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, detail.getRequestedOrientation());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rlyt_toolbar).getVisibility());

        // The screen turns: the activity handles it itself, then Back leaves full screen only.
        fullScreen.performClick();
        rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
        detail.onBackPressed();
        assertFalse(detail.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, detail.getRequestedOrientation());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.viewpager).getVisibility());
        rotate(controller, Configuration.ORIENTATION_PORTRAIT);
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void commentsPageAndAPostedCommentAppears() throws Exception {
        loginAs("13800000001", "123456");
        LessonDetailActivity detail = open("3001").get();
        ListView comments = detail.findViewById(R.id.lv_lesson_comment);
        waitFor(() -> comments.getCount() - comments.getFooterViewsCount() == 20);
        SwipyRefreshLayout swipy = detail.findViewById(R.id.swipyrefreshlayout_comment);
        pullUp(swipy);
        waitFor(() -> comments.getCount() - comments.getFooterViewsCount() == 22);
        assertFalse(swipy.isRefreshing());

        detail.findViewById(R.id.ibtn_comment).performClick();
        ActivityController<LessonCommentActivity> write = Robolectric.buildActivity(LessonCommentActivity.class,
                started(detail, LessonCommentActivity.class)).setup();
        TextView content = write.get().findViewById(R.id.et_content);
        View send = write.get().findViewById(R.id.btn_send);
        send.performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        content.setText(new String(new char[301]).replace('\0', '好'));
        send.performClick();
        assertEquals("评论不能超过300个字", ShadowToast.getTextOfLatestToast());
        assertFalse(write.get().isFinishing());

        content.setText("听完第一章，收获很大。");
        send.performClick();
        waitFor(() -> write.get().isFinishing() && texts(detail).contains("评论（23）"));
        List<String> shown = texts(detail);
        assertEquals("学习达人", shown.get(shown.indexOf("听完第一章，收获很大。") - 2));
        assertEquals(20, comments.getCount() - comments.getFooterViewsCount());
    }

    @Test
    public void longPressDeletesOnlyOnesOwnComment() throws Exception {
        loginAs("13800000001", "123456");
        LessonDetailActivity detail = open("3001").get();
        ListView comments = detail.findViewById(R.id.lv_lesson_comment);
        waitFor(() -> comments.getCount() - comments.getFooterViewsCount() == 20);
        frame();

        assertNull(longPress(comments, "圈主老师"));
        AlertDialog menu = longPress(comments, "学习达人");
        String own = ((TextView) rowOf(comments, "学习达人").findViewById(R.id.tv_content)).getText().toString();
        shadowOf(menu).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除该评论吗？", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> comments.getCount() - comments.getFooterViewsCount() == 19);
        frame();
        assertFalse(texts(detail).contains(own));

        // No comments: the empty row and the footer hold none.
        LessonDetailActivity free = open("3002").get();
        ListView none = free.findViewById(R.id.lv_lesson_comment);
        assertNull(longPress(none, "还没有评论，快来抢沙发吧"));
        assertNull(longPress(none, "相关推荐"));
    }

    @Test
    public void shareMenuSendsSmsReportsMissingAppsAndCancels() throws Exception {
        LessonDetailActivity detail = open("3002").get();
        PopupWindow menu = share(detail);
        menu.getContentView().findViewById(R.id.btn_sms).performClick();
        assertFalse(menu.isShowing());
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains("《雅思英语口语突破》") && body.contains("enjoy.jsp?cid=3002"));

        for (int button : new int[] {R.id.btn_session, R.id.btn_timeline}) {
            share(detail).getContentView().findViewById(button).performClick();
            assertEquals("未安装微信或微信版本不支持", ShadowToast.getTextOfLatestToast());
        }
        menu = share(detail);
        menu.getContentView().findViewById(R.id.btn_weibo).performClick();
        assertEquals("未安装微博或微博版本不支持", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isShowing());

        menu = share(detail);
        menu.getContentView().findViewById(R.id.btn_cancel).performClick();
        assertFalse(menu.isShowing());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void groupLinkOpensTheGroupOrAsksForLogin() throws Exception {
        LessonDetailActivity detail = open("3001").get();
        TextView link = detail.findViewById(R.id.tv_lesson_relative_group);
        waitFor(link::hasOnClickListeners);
        link.performClick();
        assertEquals("登录后才能使用该功能，现在就去登录", loginPrompt());
        assertNull(shadowOf(detail).getNextStartedActivity());

        loginAs("13800000001", "123456");
        link.performClick();
        Intent group = started(detail, GroupDetailActivity.class);
        assertEquals("雅思备考圈", ((Group) group.getSerializableExtra(Group.class.getSimpleName())).getName());
    }

    @Test
    public void loggedOutActionsAskForLoginInsteadOfRunning() throws Exception {
        LessonDetailActivity detail = open("3001").get();
        detail.findViewById(R.id.ibtn_collect).performClick();
        assertEquals("登录后可以收藏课程，现在就去登录", loginPrompt());
        detail.findViewById(R.id.ibtn_comment).performClick();
        assertEquals("登录后可以进行评价，现在就去登录", loginPrompt());
        detail.findViewById(R.id.btn_purchase).performClick();
        assertEquals("登录后才能使用该功能，现在就去登录", loginPrompt());
        clickChapter(detail, "真题精练");
        assertEquals("登录后才能使用该功能，现在就去登录", loginPrompt());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
