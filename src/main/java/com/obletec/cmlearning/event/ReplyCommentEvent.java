/*
 * Carries the comment that received a reply to subscribers; it is set once in the constructor and
 * is read-only.
 */
package com.obletec.cmlearning.event;

import com.obletec.cmlearning.bean.Comment;

/**
 * 评论被回复Event
 */
public class ReplyCommentEvent {
    private Comment comment;

    public ReplyCommentEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
