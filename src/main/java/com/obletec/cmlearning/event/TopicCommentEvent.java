/*
 * Carries the newly posted topic comment to subscribers; it is set once in the constructor and is
 * read-only.
 */
package com.obletec.cmlearning.event;

import com.obletec.cmlearning.bean.Comment;

/**
 * 帖子评论成功Event
 */
public class TopicCommentEvent {
    private Comment comment;

    public TopicCommentEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
