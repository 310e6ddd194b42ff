package com.obletec.cmlearning.event;

/**
 * 帖子发送状态改变
 */
public class TopicPostStateEvent {
}
