package com.obletec.cmlearning.event;

/**
 * 消息已读
 */
public class NoticesReadEvent {
}
