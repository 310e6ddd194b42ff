/*
 * Holds fixed maximum lengths for topics (5000), comments and replies (500 each) and lesson
 * comments (300), exposed both as public constants and through static getters that only return
 * them.
 */
package com.obletec.cmlearning.constants;

public class CMConfig {

    public static final int TOPIC_LENGTH = 5000;
    public static final int COMMENT_LENGTH = 500;
    public static final int REPLY_LENGTH = 500;
    public static final int LESSON_COMMENT_LENGTH = 300;

    public static int getTopicLength() {
        return TOPIC_LENGTH;
    }

    public static int getCommentLength() {
        return COMMENT_LENGTH;
    }

    public static int getReplyLength() {
        return REPLY_LENGTH;
    }
    public static int getLessonCommentLength() {
        return LESSON_COMMENT_LENGTH;
    }
}
