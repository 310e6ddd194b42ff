/*
 * Carries the deleted topic to subscribers; it is set once in the constructor and is read-only.
 */
package com.obletec.cmlearning.event;

import com.obletec.cmlearning.bean.Topic;

/**
 * 帖子删除Event
 */
public class TopicDeleteEvent {
    private Topic topic;

    public TopicDeleteEvent(Topic topic) {
        this.topic = topic;
    }

    public Topic getTopic() {
        return topic;
    }
}
