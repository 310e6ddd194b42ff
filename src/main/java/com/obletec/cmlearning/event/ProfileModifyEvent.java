package com.obletec.cmlearning.event;

/**
 * 个人资料修改
 */
public class ProfileModifyEvent {
}
