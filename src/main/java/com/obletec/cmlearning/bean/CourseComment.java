/*
 * Holds one comment on a course: its id, author, publish time, text and a paging cursor. It has no
 * pictures, topic or reply count, unlike Comment. Being Serializable, it can be passed between
 * screens in an Intent.
 */
package com.obletec.cmlearning.bean;

import java.io.Serializable;

/**
 * 课程评论
 */
public class CourseComment implements Serializable {
    /**
     * 评论ID
     */
    private long id;

    /**
     * 评论者
     */
    private User owner;

    /**
     * 发布时间戳
     */
    private long publishTime;

    /**
     * 评论内容
     */
    private String content;

    /**
     * 分页游标
     */
    private long itemCursor;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returned exactly as stored; nothing in the class derives or validates it.
     */
    public long getItemCursor() {
        return itemCursor;
    }

    public void setItemCursor(long itemCursor) {
        this.itemCursor = itemCursor;
    }
}
