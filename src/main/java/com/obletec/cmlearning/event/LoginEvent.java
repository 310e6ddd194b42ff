package com.obletec.cmlearning.event;

/**
 * 登录状态改变
 */
public class LoginEvent {
}
