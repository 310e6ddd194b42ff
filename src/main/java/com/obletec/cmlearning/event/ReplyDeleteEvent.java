/*
 * Carries the deleted reply to subscribers; it is set once in the constructor and is read-only.
 */
package com.obletec.cmlearning.event;

import com.obletec.cmlearning.bean.Reply;

/**
 * 回复删除Event
 */
public class ReplyDeleteEvent {
    private Reply reply;

    public ReplyDeleteEvent(Reply reply) {
        this.reply = reply;
    }

    public Reply getReply() {
        return reply;
    }
}
