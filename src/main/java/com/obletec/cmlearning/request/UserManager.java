/*
 * Process-wide holder of the session: tokenId, tId, the user and the login state, created on the
 * first getInstance call through the holder class. CMRequestBuilder reads the tokens and the user
 * to add headers, and CMCallback reads them to replay requests. logout clears them, drops the
 * stored password, sets NOT_LOGIN and posts a LoginEvent.
 */
package com.obletec.cmlearning.request;

import com.obletec.cmlearning.bean.User;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.event.LoginEvent;

import de.greenrobot.event.EventBus;

/**
 * 负责登录验证相关信息
 */
public class UserManager {
    // tokenId、tid和user在登录的时候设置
    // 当且仅当这些值不为空时，才添加Header。未登录的状态下，这些header不添加
    private String tokenId;
    private String tId;
    private User user;

    public enum LoginState {
        NOT_LOGIN,
        DOING_LOGIN,
        LOGIN
    }

    private static class SingletonHolder {
        static final UserManager instance = new UserManager();
    }

    public static UserManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Not initialized, so it stays null until set; until then isLogin returns false and
     * getLoginState returns null.
     */
    private LoginState loginState;


    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getTokenId() {
        return tokenId;
    }


    public String gettId() {
        return tId;
    }

    public void settId(String tId) {
        this.tId = tId;
    }

    public boolean isLogin() {
        return loginState == LoginState.LOGIN;
    }


    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public LoginState getLoginState() {
        return loginState;
    }

    public void setLoginState(LoginState loginState) {
        this.loginState = loginState;
    }

    public void logout() {
        // Clearing the password means CMCallback's relogin check, which needs a stored password,
        // no longer starts a login.
        CMPreferenceManager.getInstance().setPassword(null);
        setUser(null);
        setTokenId(null);
        settId(null);
        setLoginState(LoginState.NOT_LOGIN);

        // 发布事件
        LoginEvent loginEvent = new LoginEvent();
        EventBus.getDefault().post(loginEvent);
    }
}
