package com.obletec.cmlearning;

import android.app.Activity;
import android.app.Instrumentation;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.db.CMSqliteManager;
import com.obletec.cmlearning.request.CMCallback;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.OkHttpUtil;
import com.obletec.cmlearning.request.UserManager;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import com.squareup.okhttp.OkHttpClient;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stub servers run (stubs/hosts points the app's host names here),
 * each test starts from the seed data, logged out, with a fresh EventBus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServer.start();
    }

    @Before
    public void resetState() throws Exception {
        StubServer.reset();
        // The app keeps its singletons across tests in one sandbox: start each test clean.
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
        // CMCallback's re-login (at most once a minute) and its held requests are static too.
        Field lastLogin = CMCallback.class.getDeclaredField("lastLoginMillis");
        lastLogin.setAccessible(true);
        lastLogin.setLong(null, 0);
        Field cachedRequests = CMCallback.class.getDeclaredField("cachedRequests");
        cachedRequests.setAccessible(true);
        cachedRequests.set(null, new HashMap<>());
        UserManager.getInstance().setUser(null);
        UserManager.getInstance().setTokenId(null);
        UserManager.getInstance().settId(null);
        UserManager.getInstance().setLoginState(UserManager.LoginState.NOT_LOGIN);
        CMPreferenceManager preferences = CMPreferenceManager.getInstance();
        preferences.setUsername(null);
        preferences.setPassword(null);
        preferences.setIntroductionRead(true);
        preferences.setChosenHintRead(false);
        preferences.setAllow2GVideo(false);
        preferences.clearStartUpCache();
        // The app's database too: no unsent topics or comments, no notices.
        Field helper = CMSqliteManager.class.getDeclaredField("mCmSqliteOpenHelper");
        helper.setAccessible(true);
        SQLiteDatabase database = ((SQLiteOpenHelper) helper.get(CMSqliteManager.getInstance())).getWritableDatabase();
        for (String table : new String[]{"table_topic", "table_comment", "table_notice"}) {
            database.delete(table, null, null);
        }
    }

    /**
     * Closes the screens a test left open, as leaving them does: their countdowns would otherwise
     * tick into the next test.
     */
    @After
    public void closeScreens() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Stage stage : new Stage[]{Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.RESTARTED, Stage.STOPPED, Stage.CREATED}) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (stage == Stage.RESUMED) {
                    instrumentation.callActivityOnPause(activity);
                }
                instrumentation.callActivityOnDestroy(activity);
            }
        }
    }

    /**
     * Lets the requests a test started answer within it: a late answer would otherwise reach
     * the screens of this test during the next one, with another user or none.
     */
    @After
    public void finishRequests() throws Exception {
        Field field = OkHttpUtil.class.getDeclaredField("mOkHttpClient");
        field.setAccessible(true);
        ThreadPoolExecutor calls = (ThreadPoolExecutor) ((OkHttpClient) field.get(null)).getDispatcher().getExecutorService();
        long end = System.currentTimeMillis() + 5000;
        while (calls.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in as the app does at start with a stored account (HomeActivity.login): stores the
     * account, then waits for UserManager's LOGIN state.
     */
    protected static void loginAs(String username, String password) throws Exception {
        CMPreferenceManager.getInstance().setUsername(username);
        CMPreferenceManager.getInstance().setPassword(password);
        CMRequestManager.login(username, password, new CMRequestManager.LoginCallback() {
            @Override
            public void onResult() {
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
            }
        });
        waitFor(() -> UserManager.getInstance().isLogin());
    }

    /**
     * Runs the main looper until the condition holds: okhttp answers arrive on its own threads
     * and reach the screens through the main looper.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in 10 s");
    }
}
