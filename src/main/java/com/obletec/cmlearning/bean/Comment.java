/*
 * Models one comment on a topic, either received from the server or drafted on the device,
 * together with its pictures, author, reply count, paging cursor and delete permission. Per the
 * class note, a negative id marks a comment kept locally and not yet sent, so code that posts,
 * deletes or matches comments has to check the sign. The picture list starts empty rather than
 * null, so pictures can be added at once unless setPicList later replaces the list.
 */
package com.obletec.cmlearning.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 帖子评论：本地未发送的评论id为负数
 */
public class Comment implements Serializable {
    /**
     * 评论ID
     */
    private long id;

    /**
     * 所属帖子ID
     */
    private long topicId;

    /**
     * 内容
     */
    private String content;

    /**
     * 图片
     */
    private List<Pic> picList = new ArrayList<>();

    /**
     * 评论者
     */
    private User owner;

    /**
     * 发布时间戳
     */
    private long publishTime;

    /**
     * 回复数
     */
    private int replyCount;

    /**
     * 分页游标
     */
    private long itemCursor;

    /**
     * 当前用户能否删除
     */
    private boolean canDelete;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTopicId() {
        return topicId;
    }

    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the list object itself, not a copy, so any change the caller makes also changes this
     * comment.
     */
    public List<Pic> getPicList() {
        return picList;
    }

    /**
     * Replaces the list outright; passing null removes the empty-list default.
     */
    public void setPicList(List<Pic> picList) {
        this.picList = picList;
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

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    /**
     * Cursor value as received from the server; it is only stored and returned, never computed
     * here.
     */
    public long getItemCursor() {
        return itemCursor;
    }

    public void setItemCursor(long itemCursor) {
        this.itemCursor = itemCursor;
    }

    /**
     * Flag as delivered; the class does not compare it with owner or the current user.
     */
    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }
}
