package com.obletec.cmlearning;

import android.os.Looper;

import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.request.CMCallback;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.UserManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;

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
