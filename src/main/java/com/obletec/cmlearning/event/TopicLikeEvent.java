/*
 * Carries a topic id and whether that topic is now liked (true) or unliked (false), so listeners
 * can update their copies without receiving the full Topic.
 */
package com.obletec.cmlearning.event;

/**
 * 帖子赞/取消赞Event
 */
public class TopicLikeEvent {
    private long id;
    private boolean like;

    public TopicLikeEvent(long id, boolean like) {
        this.id = id;
        this.like = like;
    }

    public long getId() {
        return id;
    }

    public boolean isLike() {
        return like;
    }
}
