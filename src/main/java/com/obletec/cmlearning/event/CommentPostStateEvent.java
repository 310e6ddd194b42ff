package com.obletec.cmlearning.event;

/**
 * Comment发送状态改变
 */
public class CommentPostStateEvent {
}
