/*
 * Tests the app's start: Home with stored login, the first-run introduction, the splash with its
 * start-up ad cache, the update dialog, the double back press and the chosen hint. Activities are
 * built with Robolectric, and the intents the app starts are drained through `nextStarted` and
 * `allStarted`, which drive the next screen and check what was launched. The stub server's answers
 * for the ad and the client version are changed between starts to reach each case. Ad pictures are
 * checked as files in the ad cache folder, named after the URL-encoded picture path.
 */
package com.obletec.cmlearning.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.obletec.cmlearning.AppTestCase;
import com.obletec.cmlearning.R;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.event.LoginEvent;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.CMWebViewActivity;
import com.obletec.cmlearning.ui.ChosenHintActivity;
import com.obletec.cmlearning.ui.HomeActivity;
import com.obletec.cmlearning.ui.IntroductionActivity;
import com.obletec.cmlearning.ui.SplashActivity;
import com.obletec.cmlearning.util.ImageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5, jobs 1-6: launch, first run, splash and start-up ad, update check, leaving Home, chosen hint.
 */
public class HomeStartTest extends AppTestCase {

    /**
     * Counts the login events posted on the default EventBus; `onEvent` is the subscriber method
     * the bus delivers them to.
     */
    public static class LoginEvents {
        int count;

        public void onEvent(LoginEvent event) {
            count++;
        }
    }

    @Test
    public void launchShowsChosenTabAndLogsInWithStoredAccount() throws Exception {
        CMPreferenceManager.getInstance().setUsername("13800000001");
        CMPreferenceManager.getInstance().setPassword("123456");
        LoginEvents events = new LoginEvents();
        EventBus.getDefault().register(events);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabHost tabs = home.findViewById(android.R.id.tabhost);
        // Home has 4 tabs and opens on the one tagged "chosen".
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertEquals("chosen", tabs.getCurrentTabTag());

        // With a stored username and password, Home logs in by itself as user 1.
        waitFor(() -> UserManager.getInstance().isLogin());
        assertEquals(1, UserManager.getInstance().getUser().getId());
        waitFor(() -> events.count == 2); // DOING_LOGIN, then LOGIN
    }

    @Test
    public void firstRunShowsIntroductionThenLaterStartsShowSplash() throws Exception {
        CMPreferenceManager.getInstance().setIntroductionRead(false);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // On a first run, Home starts only the introduction and no splash.
        Intent intent = nextStarted();
        assertEquals(IntroductionActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(nextStarted());

        IntroductionActivity introduction = Robolectric.buildActivity(IntroductionActivity.class, intent).setup().get();
        ViewPager pager = introduction.findViewById(R.id.vp_introduction);
        View start = introduction.findViewById(R.id.btn_start);
        assertEquals(View.GONE, start.getVisibility());
        // The start button stays hidden until the pager reaches its last page.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertTrue(introduction.isFinishing());
        assertTrue(CMPreferenceManager.getInstance().getIntroductionRead());
        // Finishing the introduction marks it read and launches nothing new.
        assertNull(nextStarted()); // Home is already beneath it

        Robolectric.buildActivity(HomeActivity.class).setup();
        // Once the introduction is read, Home starts the splash.
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void splashCachesAdAndNextHomeOpensTappedLinkOnce() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent intent = nextStarted();
        long shown = System.nanoTime();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // No picture is shown while no ad is cached yet; the splash fetches it and saves it in the
        // background.
        assertNull(((ImageView) splash.findViewById(R.id.ad_img)).getDrawable());
        File cached = adFile("pic/ad/startup.png");
        waitFor(() -> decodes(cached));
        assertEquals("http://wap.learning.example/client/p/mgqc.jsp", CMPreferenceManager.getInstance().getStartUpADLinkUrl());

        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        // Back does not close the splash; it closes by itself, and only after 3000 ms or more
        // since it was built.
        waitFor(splash::isFinishing);
        assertTrue((System.nanoTime() - shown) / 1000000 >= 3000);

        SplashActivity next = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        ImageView ad = next.findViewById(R.id.ad_img);
        // A second splash shows the ad from the cache, and a tap records that it was clicked.
        assertNotNull(ad.getDrawable());
        ad.performClick();
        assertTrue(CMPreferenceManager.getInstance().getStartUpADIsClick());

        Robolectric.buildActivity(HomeActivity.class).setup();
        List<Intent> started = allStarted();
        // The Home after the tap opens the ad link in the web view first, with the link as its
        // "url" extra.
        assertEquals(CMWebViewActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("http://wap.learning.example/client/p/mgqc.jsp", started.get(0).getStringExtra("url"));
        Robolectric.buildActivity(HomeActivity.class).setup();
        // A further Home no longer opens the link, so each tap leads to one opening.
        for (Intent again : allStarted()) {
            assertFalse(again.getComponent().getClassName().equals(CMWebViewActivity.class.getName()));
        }
    }

    @Test
    public void newAdPictureReplacesOldAndNotOkAnswerClearsCache() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent intent = nextStarted();
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        File first = adFile("pic/ad/startup.png");
        waitFor(() -> decodes(first));

        StubServer.setStartUpAd("pic/ad/autumn.png", "http://wap.learning.example/client/t/zt_kcfl.jsp");
        // A different ad from the server is fetched into its own file, which replaces the old one.
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        File second = adFile("pic/ad/autumn.png");
        waitFor(() -> decodes(second));
        assertFalse(first.exists());
        assertEquals("http://wap.learning.example/client/t/zt_kcfl.jsp", CMPreferenceManager.getInstance().getStartUpADLinkUrl());

        StubServer.setStartUpAd(null, null);
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        // When the server names no ad, the stored link and picture path are cleared, the cached
        // file is deleted and the splash shows nothing.
        waitFor(() -> CMPreferenceManager.getInstance().getStartUpADLinkUrl() == null);
        assertNull(CMPreferenceManager.getInstance().getStartUpADPicUrl());
        assertFalse(second.exists());
        SplashActivity bare = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertNull(((ImageView) bare.findViewById(R.id.ad_img)).getDrawable());
    }

    @Test
    public void updateDialogHasCancelUnlessUpdateIsForced() throws Exception {
        // The second argument picks the update type: "0" gives an optional update, "1" a forced
        // one.
        StubServer.setClientVersion("cmlearning_V1.1_release", "0");
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(optional.isShowing());
        assertTrue(shadowOf(optional).getTitle().toString().endsWith("1.1"));
        assertEquals(View.VISIBLE, optional.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        optional.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the update starts an intent whose data is the download address.
        assertEquals("http://wap.learning.example/client/download/cmlearning.apk", nextStarted().getDataString());

        StubServer.setClientVersion("cmlearning_V1.2_release", "1");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Waiting for a dialog other than the first one makes sure the forced update dialog is the
        // one being read.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != optional);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        // A forced update offers no cancel button and cannot be dismissed.
        assertFalse(shadowOf(forced).isCancelable());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeavesHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onBackPressed();
        // The first back shows the exit toast and keeps Home open; a second press right after
        // closes it.
        waitFor(() -> "再按一次退出程序".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void chosenHintSwapsPictureThenClosesAsRead() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drains what Home itself started, so the next list holds only intents started by the call
        // below.
        allStarted();
        ChosenHintActivity.showChosenHintActivity(home);
        List<Intent> started = allStarted();
        // In start order, the splash comes second, and the first intent is used to build the hint.
        assertEquals(SplashActivity.class.getName(), started.get(1).getComponent().getClassName());
        Intent intent = started.get(0);

        ChosenHintActivity hint = Robolectric.buildActivity(ChosenHintActivity.class, intent).setup().get();
        ImageView image = (ImageView) ((ViewGroup) hint.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.ic_chosen_hint_category, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();
        // The first tap swaps the category picture for the tab picture, while the hint stays open.
        assertEquals(R.drawable.ic_chosen_hint_tab, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertFalse(hint.isFinishing());
        image.performClick();
        assertTrue(hint.isFinishing());
        // The second tap closes the hint and marks it read.
        assertTrue(CMPreferenceManager.getInstance().getChosenHintRead());
    }

    /**
     * The name is the URL-encoded picture path, so "pic/ad/startup.png" becomes
     * "pic%2Fad%2Fstartup.png" in the ad cache folder.
     */
    static File adFile(String picUrl) throws Exception {
        return new File(ImageUtils.getADStartUpCachePath(), URLEncoder.encode(picUrl, "utf-8"));
    }

    /**
     * Reads only the image bounds; a missing or unreadable file gives no positive width, so a wait
     * on it keeps going.
     */
    static boolean decodes(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return file.exists() && options.outWidth > 0;
    }

    /** The activity started last. */
    static Intent nextStarted() {
        // The shadow hands out started intents last first and drops each one it returns.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The activities started since the last call, in the order they were started. */
    static List<Intent> allStarted() {
        List<Intent> started = new ArrayList<>();
        // Intents come out newest first, and inserting each at the front restores start order: A
        // then B come out as B, A and end as [A, B].
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            started.add(0, intent);
        }
        return started;
    }
}
