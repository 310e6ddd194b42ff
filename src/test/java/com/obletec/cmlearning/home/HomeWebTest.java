/*
 * Exercises the home screen's two web tabs, the links in their pages, the standalone web-page
 * screen and the lesson-category fragment under Robolectric. Each test builds a real activity or
 * fragment and reads what its WebView last loaded through the WebView shadow. A tap on a link is
 * simulated by asking the page's WebViewClient to override the URL, and the test then checks the
 * Intent that was started. link() fetches a served page over HTTP and picks one of its hrefs.
 * Before clicking, tests clear the starts made while the screen opened with allStarted, so
 * nextStarted then returns the link's screen.
 */
package com.obletec.cmlearning.home;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.obletec.cmlearning.AppTestCase;
import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.event.RefreshWebViewEvent;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.CMWebViewActivity;
import com.obletec.cmlearning.ui.CategoryActivity;
import com.obletec.cmlearning.ui.ChosenHintActivity;
import com.obletec.cmlearning.ui.ChosenLessonFragment;
import com.obletec.cmlearning.ui.HomeActivity;
import com.obletec.cmlearning.ui.SplashActivity;
import com.obletec.cmlearning.ui.lesson.LessonCategoryActivity;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;
import com.obletec.cmlearning.ui.lesson.LessonSearchActivity;
import com.obletec.cmlearning.ui.login.LoginActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;

import static com.obletec.cmlearning.home.HomeStartTest.allStarted;
import static com.obletec.cmlearning.home.HomeStartTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5, jobs 7-10: the chosen and category tabs, links in their pages, CMWebViewActivity,
 * ChosenLessonFragment.
 */
public class HomeWebTest extends AppTestCase {
    /**
     * Page addresses the tabs load and the assertions compare against; link() fetches CHOSEN and
     * CATEGORY to read their hrefs, while AGREEMENT is only used as a plain link target.
     */
    static final String CHOSEN = "http://wap.learning.example/client/p/mgqc.jsp";
    static final String CATEGORY = "http://wap.learning.example/client/t/zt_kcfl.jsp";
    static final String AGREEMENT = "http://wap.learning.example/client/p/agreement.jsp";

    /**
     * EventBus subscriber that records whether the watched WebView had already reloaded with a
     * tokenId header at the moment the refresh event was delivered.
     */
    public static class RefreshSeen {
        WebView web;
        /**
         * Null means no event yet, and the login test polls it for that. It is volatile because
         * onEvent runs on the posting thread while the test thread reads it.
         */
        volatile Boolean reloadedWhenPosted;

        public void onEvent(RefreshWebViewEvent event) {
            // The last additional headers belong to the most recent loadUrl, so this is true only
            // if the token-bearing reload had already happened when the event was posted.
            reloadedWhenPosted = shadowOf(web).getLastAdditionalHttpHeaders().containsKey("tokenId");
        }
    }

    @Test
    public void chosenAndCategoryTabsLoadStubPagesRefreshAndOpenSearch() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(CHOSEN, shadowOf(web(tab(home, "chosen"))).getLastLoadedUrl());

        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("category");
        // The tab switch leaves work queued on the main looper; idling runs it so the category
        // fragment and its view exist before tab() looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        View category = tab(home, "category");
        assertEquals(CATEGORY, shadowOf(web(category)).getLastLoadedUrl());
        assertEquals("课程分类", ((TextView) category.findViewById(R.id.tv_title)).getText().toString());
        // One pull must cause exactly one reload of the category page, not a fresh loadUrl.
        pull(category.findViewById(R.id.swipyrefreshlayout));
        assertEquals(1, shadowOf(web(category)).getReloadInvocations());

        // Takes away the starts made while the home screen opened, so the search button's start is
        // the next one.
        allStarted();
        category.findViewById(R.id.ibtn_search).performClick();
        assertEquals(LessonSearchActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void switchingTabsKeepsChosenPageWithoutAnotherSplash() throws Exception {
        // Opening the home screen starts the splash once; the nextStarted call below consumes that
        // start, so the final assertNull proves tab switching starts nothing more.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView chosen = web(tab(home, "chosen"));
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        TabHost tabs = home.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("category");
        shadowOf(Looper.getMainLooper()).idle();
        tabs.setCurrentTabByTag("chosen");
        shadowOf(Looper.getMainLooper()).idle();
        // The same WebView instance comes back, so the chosen fragment's view is kept and only
        // hidden while the other tab shows.
        assertSame(chosen, web(tab(home, "chosen")));
        assertEquals(View.VISIBLE, tab(home, "chosen").getVisibility());
        assertEquals(View.GONE, tab(home, "category").getVisibility());
        // Zero reloads shows that returning to the tab neither reloads nor re-creates the page.
        assertEquals(0, shadowOf(chosen).getReloadInvocations());
        assertNull(nextStarted());
    }

    @Test
    public void pageLinksOpenTheirScreens() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView web = web(tab(home, "chosen"));
        allStarted();

        // Each link is taken from the served page, so these checks follow the page's real hrefs.
        // The query values asserted below (content id, category id, key) come from those hrefs.
        Intent intent = click(web, link(CHOSEN, "course/index"));
        assertEquals(LessonDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3001", ((ContentInfo) intent.getSerializableExtra("ContentInfo")).getContentId());

        intent = click(web, link(CHOSEN, "searchCourse"));
        assertEquals(LessonSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1000", intent.getStringExtra("categoryId"));
        assertEquals("英语", intent.getStringExtra("key"));

        intent = click(web, link(CHOSEN, "courseCategory"));
        assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());

        // The part can carry more query text: this matches an href containing
        // "page=courseCategory&classId=1001&subClassId=1102" once &amp; is unescaped.
        intent = click(web, link(CATEGORY, "courseCategory&classId=1001&subClassId=1102"));
        assertEquals(LessonCategoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("classId"));
        assertEquals("1102", intent.getStringExtra("subClassId"));

        // A link whose page is not handled specially opens the web-page screen and passes the full
        // URL as its url extra.
        intent = click(web, AGREEMENT);
        assertEquals(CMWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(AGREEMENT, intent.getStringExtra("url"));
    }

    @Test
    public void loginLinkReloadsOpenPagesOnMainThreadAfterLogin() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView web = web(tab(home, "chosen"));
        // Before login the page is loaded without the session header.
        assertFalse(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("tokenId"));
        allStarted();
        Intent intent = click(web, link(CHOSEN, "login"));
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        // The subscriber is registered before the login is sent, so it cannot miss the refresh
        // event.
        RefreshSeen seen = new RefreshSeen();
        seen.web = web;
        EventBus.getDefault().register(seen);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // The event comes from okhttp's thread: wait without running the main looper.
        for (int i = 0; i < 500 && seen.reloadedWhenPosted == null; i++) {
            Thread.sleep(20);
        }
        // False means the page had not reloaded when the event was posted, so the reload was
        // handed on rather than done on the posting thread.
        assertFalse(seen.reloadedWhenPosted);
        // The reload then arrives with the token header and keeps the same page address.
        waitFor(() -> shadowOf(web).getLastAdditionalHttpHeaders().containsKey("tokenId"));
        assertEquals(CHOSEN, shadowOf(web).getLastLoadedUrl());
        assertTrue(login.isFinishing());
    }

    @Test
    public void webViewActivityShowsTitleWalksBackAndCarriesTId() throws Exception {
        loginAs("13800000001", "123456");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Opening the home screen starts a login of its own; waiting until it leaves DOING_LOGIN
        // keeps gettId() below from reading a value that is still changing.
        waitFor(() -> UserManager.getInstance().getLoginState() != UserManager.LoginState.DOING_LOGIN); // the home screen's own login
        Intent intent = click(web(tab(home, "chosen")), AGREEMENT);
        CMWebViewActivity page = Robolectric.buildActivity(CMWebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webview);
        // The expected first address is the page URL with "?tId=" and the current tId appended,
        // and the load also carries the tokenId header.
        String first = AGREEMENT + "?tId=" + UserManager.getInstance().gettId();
        assertEquals(first, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("tokenId"));
        // A link to another host opens without the session's headers
        Intent other = click(web(tab(home, "chosen")), "http://other.example/page.html");
        WebView otherWeb = Robolectric.buildActivity(CMWebViewActivity.class, other).setup().get().findViewById(R.id.webview);
        assertEquals("http://other.example/page.html", shadowOf(otherWeb).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(otherWeb).getLastAdditionalHttpHeaders();
        // None of the session headers may be sent to a host other than the page's own.
        assertFalse(headers.containsKey("tokenId") || headers.containsKey("tId") || headers.containsKey("userid"));
        TextView title = page.findViewById(R.id.tv_title);
        // Gives the shadow a history entry so a later goBack has somewhere to go before the title
        // is received for it.
        shadowOf(web).pushEntryToHistory(first);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "用户协议");
        assertEquals("用户协议", title.getText().toString());

        // A link inside this screen opens in place.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CHOSEN));
        shadowOf(web).pushEntryToHistory(CHOSEN);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "精选");
        assertEquals("精选", title.getText().toString());

        // With an earlier history entry, Back walks back once, brings back the title received for
        // that entry, and leaves the screen open.
        page.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("用户协议", title.getText().toString());
        assertFalse(page.isFinishing());
        // The close button finishes the screen whatever history remains.
        page.findViewById(R.id.btn_close).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void chosenLessonFragmentLoadsStoredCategoryAndSwitches() throws Exception {
        // The stored category chooses the first page: "1001" maps to ENGLISH_URL and its title
        // below.
        CMPreferenceManager.getInstance().setLessonCategory("1001");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChosenLessonFragment fragment = new ChosenLessonFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        WebView web = web(view);
        TextView title = view.findViewById(R.id.tv_title);
        assertEquals(ChosenLessonFragment.ENGLISH_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals("英语", title.getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ibtn_home).getVisibility());
        // The fragment starts the hint screen first and then the splash, in that order.
        List<Intent> started = allStarted();
        assertEquals(ChosenHintActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), started.get(1).getComponent().getClassName());

        // Tapping the title opens the category popup; choosing the school entry dismisses it,
        // loads SCHOOL_URL, stores "1002" and shows that title.
        title.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_school).performClick();
        assertFalse(popup.isShowing());
        assertEquals(ChosenLessonFragment.SCHOOL_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals("1002", CMPreferenceManager.getInstance().getLessonCategory());
        assertEquals("学校", title.getText().toString());

        // The home button returns to the synthetic page, stores "1000" and then hides itself,
        // which is why it was visible only while another category showed.
        view.findViewById(R.id.ibtn_home).performClick();
        assertEquals(ChosenLessonFragment.SYNTHETIC_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals("1000", CMPreferenceManager.getInstance().getLessonCategory());
        assertEquals(View.GONE, view.findViewById(R.id.ibtn_home).getVisibility());
    }

    static View tab(HomeActivity home, String tag) {
        // Throws NullPointerException if no fragment with that tag has been created yet, which is
        // why tests idle the looper after switching tabs.
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static WebView web(View view) {
        return view.findViewById(R.id.webview);
    }

    /** A tap on a link: the page asks its WebViewClient; returns the screen it started. */
    static Intent click(WebView web, String url) {
        // Marks the URL as a tapped anchor, so a client that checks the hit-test result sees a
        // user click rather than a redirect.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Every link these tests click must be taken over by the client; the returned Intent is
        // the screen that handling started.
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        return nextStarted();
    }

    /** The first link of the stub's page that contains the given part. */
    static String link(String page, String part) throws Exception {
        try (InputStream in = new URL(page).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // Captures every double-quoted href value in the page, decoded as UTF-8.
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(out.toString(StandardCharsets.UTF_8.name()));
            while (m.find()) {
                // Undoes HTML escaping, so "a&amp;b" becomes "a&b" and multi-parameter parts can
                // match.
                String url = m.group(1).replace("&amp;", "&");
                // The first href containing "page=" followed by the part wins, so "course/index"
                // matches "...page=course/index&...".
                if (url.contains("page=" + part)) {
                    return url;
                }
            }
        }
        // Fails the test with the page and part named when no href matched.
        throw new AssertionError("no link " + part + " in " + page);
    }

    /** A pull in the layout's direction, as the layout reports it to its listener. */
    static void pull(SwipyRefreshLayout layout) throws Exception {
        // The layout keeps its listener in a private field with no getter, so reflection reads it
        // to reach the refresh callback.
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set first, as the real gesture does, so the listener sees a layout that is already
        // refreshing.
        layout.setRefreshing(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh(layout.getDirection());
    }
}
