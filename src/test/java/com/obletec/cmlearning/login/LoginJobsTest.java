/*
 * Tests logging in, registering, retrieving and resetting a password, changing it, replaying after
 * a stale session, and refused or failed requests. Each flow runs through screens built by
 * Robolectric against the stub server. next builds the screen a previous one started and consumes
 * that started intent. back hands a finished child's result code and intent to its parent against
 * the recorded request. Checks read the stored account from the CMPreferenceManager and
 * UserManager singletons. toast() drains the main looper so local validation messages can be read
 * at once, while server answers need waitFor.
 */
package com.obletec.cmlearning.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obletec.cmlearning.AppTestCase;
import com.obletec.cmlearning.R;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.AccountSettingFragment;
import com.obletec.cmlearning.ui.HomeActivity;
import com.obletec.cmlearning.ui.login.GetVerifyCodeActivity;
import com.obletec.cmlearning.ui.login.LoginActivity;
import com.obletec.cmlearning.ui.login.ModifyPasswordActivity;
import com.obletec.cmlearning.ui.login.RegisterActivity;
import com.obletec.cmlearning.ui.login.ResetPasswordActivity;
import com.obletec.cmlearning.ui.login.RetrievePasswordActivity;
import com.obletec.cmlearning.ui.setting.AccountManagementActivity;
import com.obletec.cmlearning.ui.setting.SettingActivity;
import com.obletec.cmlearning.widget.CMFragmentTabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in, registering and passwords (issue 9), from the account tab through the login screens.
 */
public class LoginJobsTest extends AppTestCase {

    @Test
    public void loginFromAccountTabChecksInputStoresAccountAndCloses() throws Exception {
        // Clicking the avatar on the account tab without a login must start the login screen.
        View tab = accountTab();
        click(tab, R.id.iv_avatar);
        LoginActivity login = next(tab, LoginActivity.class);

        // These three are refused locally: an empty phone, a 10-digit phone and an empty password.
        // The toast comes back without waiting.
        assertEquals("请输入手机号码", login(login, "", "123456"));
        assertEquals("请输入正确的11位手机号码", login(login, "1380000000", "123456"));
        assertEquals("请输入密码，两次输入须一致", login(login, "13800000001", ""));
        // A wrong password goes to the stub, so the refusal is awaited rather than returned by the
        // helper.
        login(login, "13800000001", "654321");
        waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        login(login, "13800000001", "123456");
        // Success closes the screen and stores both username and password. Remember-password
        // starts checked, as the next test's click on it shows.
        waitFor(login::isFinishing);
        assertEquals("13800000001", CMPreferenceManager.getInstance().getUsername());
        assertEquals("123456", CMPreferenceManager.getInstance().getPassword());
        // the tab heard LoginEvent
        waitFor(() -> "学习达人".equals(text(tab, R.id.tv_nickname)));
    }

    @Test
    public void loginWithoutRememberPasswordKeepsNoPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // One click unchecks the remember box, so after login no password may be stored.
        click(login, R.id.cb_remember);
        login(login, "13800000001", "123456");
        waitFor(login::isFinishing);
        assertNull(CMPreferenceManager.getInstance().getPassword());
        // A new login screen fills in the stored username and leaves the password empty.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800000001", text(again, R.id.et_username));
        assertEquals("", text(again, R.id.et_password));
        // nor after the password is changed
        ModifyPasswordActivity modify = modifyPasswordScreen();
        // Changing the password must still store none while remembering is off.
        modify(modify, "123456", "pass77", "pass77");
        waitFor(modify::isFinishing);
        assertNull(CMPreferenceManager.getInstance().getPassword());
    }

    @Test
    public void registerGetsCodeCountsDownAndLogsInWithTheNewAccount() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_register);
        // The first registration uses a phone the stub already knows, so this screen is expected
        // to close itself.
        RegisterActivity refused = next(login, RegisterActivity.class);
        View code = refused.findViewById(R.id.tv_get_verify_code);
        // A 10-digit phone leaves get-code unclickable; 11 digits enables it. tap asserts that
        // before clicking.
        type(refused, R.id.et_username, "1380000000");
        assertFalse(code.isClickable());
        type(refused, R.id.et_username, "13800000001");
        tap(code);
        waitFor(() -> refused.isFinishing() && "该手机号已注册，请直接登录".equals(ShadowToast.getTextOfLatestToast()));

        click(login, R.id.btn_register);
        // The request is peeked before next consumes it, so the register result can later be
        // handed back against it.
        Intent request = shadowOf(login).peekNextStartedActivity();
        RegisterActivity register = next(login, RegisterActivity.class);
        TextView counter = register.findViewById(R.id.tv_get_verify_code);
        type(register, R.id.et_username, "13800000009");
        tap(counter);
        // Once a code is requested, the button shows the seconds left and cannot be clicked.
        waitFor(() -> counter.getText().toString().matches("\\d+秒后重新获取") && !counter.isClickable());
        type(register, R.id.et_password, "new999");
        type(register, R.id.et_verification, StubServer.verifyCode("13800000009"));
        click(register, R.id.btn_next);
        waitFor(register::isFinishing);

        // The register result makes the login screen log in with the new account and close. The
        // current user's phone proves which account is in.
        back(login, request, register);
        waitFor(login::isFinishing);
        assertEquals("13800000009", UserManager.getInstance().getUser().getMsisdn());
    }

    @Test
    public void retrievedPasswordResetsAndLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_retrieve_password);
        // Each screen's outgoing intent is peeked and kept for handing the results back at the
        // end.
        Intent toRetrieve = shadowOf(login).peekNextStartedActivity();
        RetrievePasswordActivity retrieve = next(login, RetrievePasswordActivity.class);
        type(retrieve, R.id.et_username, "13800000001");
        click(retrieve, R.id.btn_next);
        // The code screen is started only after the stub answers the phone, so the test waits
        // until something was started.
        waitFor(() -> shadowOf(retrieve).peekNextStartedActivity() != null);
        Intent toCode = shadowOf(retrieve).peekNextStartedActivity();
        GetVerifyCodeActivity code = next(retrieve, GetVerifyCodeActivity.class);
        // The code issued by the first request is remembered, so a newly issued code can be told
        // apart from it.
        String first = StubServer.verifyCode("13800000001");

        ShadowToast.reset(); // the retrieve screen's own "code sent" toast is not this answer's
        click(code, R.id.tv_get_verify_code);
        // A second request must replace the code on the stub and toast its own sent message.
        waitFor(() -> !first.equals(StubServer.verifyCode("13800000001")) && "验证码已发送".equals(toast()));
        click(code, R.id.btn_next);
        // The empty code is refused locally, before any request.
        assertEquals("请输入验证码", toast());
        type(code, R.id.et_verification, StubServer.verifyCode("13800000001"));
        click(code, R.id.btn_next);
        Intent toReset = shadowOf(code).peekNextStartedActivity();
        ResetPasswordActivity reset = next(code, ResetPasswordActivity.class);
        type(reset, R.id.et_password1, "fresh1");
        type(reset, R.id.et_password2, "fresh2");
        // Passwords that differ are refused locally with the shared two-entries message.
        click(reset, R.id.btn_complete);
        assertEquals("请输入密码，两次输入须一致", toast());
        type(reset, R.id.et_password2, "fresh1");
        click(reset, R.id.btn_complete);
        waitFor(reset::isFinishing);

        // Results flow back from the innermost screen outward: reset to code, code to retrieve,
        // retrieve to login. Only the last lets login finish with the new password stored.
        back(code, toReset, reset);
        back(retrieve, toCode, code);
        back(login, toRetrieve, retrieve);
        waitFor(login::isFinishing);
        assertEquals("13800000001", UserManager.getInstance().getUser().getMsisdn());
        assertEquals("fresh1", CMPreferenceManager.getInstance().getPassword());
    }

    @Test
    public void modifyPasswordFromAccountManagement() throws Exception {
        loginAs("13800000001", "123456");
        ModifyPasswordActivity modify = modifyPasswordScreen();

        // Local checks: an empty first new password, then two new passwords that differ.
        assertEquals("密码不能为空", modify(modify, "123456", "", "pass77"));
        assertEquals("两次输入的新密码不一致", modify(modify, "123456", "pass77", "pass78"));
        modify(modify, "123456", "pass77", "pass77");
        waitFor(modify::isFinishing);
        assertEquals("pass77", CMPreferenceManager.getInstance().getPassword());

        // the login screen offers the stored account, and the server takes it
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The changed password is stored and offered by a new login screen, and the stub accepts
        // it.
        assertEquals("pass77", text(login, R.id.et_password));
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
    }

    @Test
    public void staleSessionLogsInAgainAndReplaysOnce() throws Exception {
        loginAs("13800000001", "123456");
        ModifyPasswordActivity modify = modifyPasswordScreen();
        // The token is kept to show that a new one is issued. Expiring all tokens on the stub
        // makes the next request fail as stale.
        String staleToken = UserManager.getInstance().getTokenId();
        StubServer.expireTokens();

        // changing a password is not idempotent: a second replay would be refused with 原密码错误
        modify(modify, "123456", "pass77", "pass77");
        // The app must log in again, get a new token and replay the change, ending with the
        // success toast.
        waitFor(() -> modify.isFinishing() && "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(staleToken.equals(UserManager.getInstance().getTokenId()));
        // Real time passes and the looper runs once more, so a second replay would have produced a
        // second toast. Exactly one toast must exist.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("pass77", CMPreferenceManager.getInstance().getPassword());
    }

    @Test
    public void refusedOrFailedRequestsKeepTheScreenAndCloseTheProgress() throws Exception {
        // Opened directly, without any screen before it, since only its own requests are checked.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_username, "13800000008");
        tap(register.findViewById(R.id.tv_get_verify_code));
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.et_password, "pw1234");
        // Appending a digit to the issued code makes it wrong for the stub.
        type(register, R.id.et_verification, StubServer.verifyCode("13800000008") + "9");
        click(register, R.id.btn_next);
        // After the refusal, the progress dialog must be closed and the screen left open.
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(register.isFinishing());

        // Stopping the stub makes the request fail as a network error. The finally restarts it so
        // the login below and later tests still have a server.
        StubServer.stop();
        try {
            click(register, R.id.btn_next);
            waitFor(() -> "网络异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast())
                    && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            StubServer.start();
        }

        loginAs("13800000001", "123456");
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        // A wrong old password is refused by the server. The stored password must stay the one
        // logged in with.
        modify(modify, "654321", "pass77", "pass77");
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(modify.isFinishing());
        assertEquals("123456", CMPreferenceManager.getInstance().getPassword());
    }

    /**
     * Reaches the screen along the app's own path: account tab, settings, account management, then
     * modify password. Each step consumes the intent started by the one before.
     */
    private ModifyPasswordActivity modifyPasswordScreen() throws Exception {
        View tab = accountTab();
        click(tab, R.id.tv_setting);
        SettingActivity setting = next(tab, SettingActivity.class);
        click(setting, R.id.rlyt_account_management);
        AccountManagementActivity management = next(setting, AccountManagementActivity.class);
        click(management, R.id.llyt_password_setting);
        return next(management, ModifyPasswordActivity.class);
    }

    /**
     * Fills the three fields and confirms, returning whatever toast the click left after the
     * looper drained. That is a local validation message or the previous toast.
     */
    private static String modify(Activity modify, String old, String new1, String new2) {
        type(modify, R.id.et_old_password, old);
        type(modify, R.id.et_new_password1, new1);
        type(modify, R.id.et_new_password2, new2);
        click(modify, R.id.btn_confirm);
        return toast();
    }

    /**
     * Same shape as modify: the returned toast is only meaningful for local validation. Server
     * answers must be awaited by the caller.
     */
    private static String login(Activity login, String username, String password) {
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        return toast();
    }

    /** HomeActivity with its account tab shown; returns the tab's view */
    private static View accountTab() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> UserManager.getInstance().getLoginState() != UserManager.LoginState.DOING_LOGIN); // the home screen's own login
        ((CMFragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag(AccountSettingFragment.TAG);
        // The account fragment is added after the tab switch, so its presence is awaited before
        // its view is taken.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(AccountSettingFragment.TAG) != null);
        shadowOf(home).clearNextStartedActivities(); // the splash the chosen tab asks for
        return home.getSupportFragmentManager().findFragmentByTag(AccountSettingFragment.TAG).getView();
    }

    /** starts the activity that the screen of root (an activity or a view) asked for last */
    private static <T extends Activity> T next(Object root, Class<T> type) {
        // A view root is taken to sit in an activity whose context is that activity itself, so the
        // cast can find the screen that started something.
        Activity from = root instanceof Activity ? (Activity) root : (Activity) ((View) root).getContext();
        // Consumes the last started intent. If nothing was started, getComponent fails with a
        // NullPointerException instead of the assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** hands the finished child's result to the parent that asked with request */
    private static void back(Activity parent, Intent request, Activity child) {
        // Passes whatever result code and data the child set before finishing. This includes a
        // child that set none.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static View find(Object root, int id) {
        // An activity root searches its whole window from the decor view, so ids in any part of
        // the screen are found.
        View view = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        return view.findViewById(id);
    }

    private static void tap(View view) {
        // performClick runs the listener even on an unclickable view, so this assertion is what
        // checks that the screen enabled it.
        assertTrue(view.isClickable());
        view.performClick();
    }

    private static void click(Object root, int id) {
        find(root, id).performClick();
    }

    private static void type(Object root, int id, String text) {
        ((EditText) find(root, id)).setText(text);
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    private static String toast() {
        // Runs the work already queued on the main looper, so a toast posted by a click handler is
        // shown. It does not wait for server answers.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
