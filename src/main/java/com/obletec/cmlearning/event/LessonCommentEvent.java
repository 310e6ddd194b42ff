package com.obletec.cmlearning.event;

/**
 * 课程评论发表成功
 */
public class LessonCommentEvent {
}
