/*
 * Event posted when a topic is sent successfully: TopicPoster sets fakeTopic to the topic it
 * stored locally and sent, and topic to the copy parsed from the server's reply.
 */
package com.obletec.cmlearning.event;

import com.obletec.cmlearning.bean.Topic;

/**
 * Topic发送Event
 */
public class PostTopicEvent {
    private Topic fakeTopic;
    private Topic topic;

    public Topic getFakeTopic() {
        return fakeTopic;
    }

    public void setFakeTopic(Topic fakeTopic) {
        this.fakeTopic = fakeTopic;
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }
}
