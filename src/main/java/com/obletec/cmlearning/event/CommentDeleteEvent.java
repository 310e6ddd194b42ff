/*
 * Carries the deleted comment to subscribers; it is set once in the constructor and cannot be
 * changed.
 */
package com.obletec.cmlearning.event;

import com.obletec.cmlearning.bean.Comment;

/**
 * 评论删除Event
 */
public class CommentDeleteEvent {
    private Comment comment;

    public CommentDeleteEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
