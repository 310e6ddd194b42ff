/*
 * Models one post in a group: group id, text, pictures, author, publish time, like and comment
 * counts, the current user's like state, a paging cursor and a delete flag. Per the class note, a
 * topic drafted locally and not yet sent has a negative id equal to minus its creation time, so a
 * draft created at time t gets id -t. Two drafts from one user only collide if they are created in
 * the same millisecond. The picture list starts out empty, not null.
 */
package com.obletec.cmlearning.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 帖子：本地未发送的帖子id为负数（-创建时间）
 */
public class Topic implements Serializable {
    /**
     * 帖子ID
     */
    private long id;

    /**
     * 所属圈子ID
     */
    private long circleId;

    /**
     * 内容
     */
    private String content;

    /**
     * 图片
     */
    private List<Pic> picList = new ArrayList<>();

    /**
     * 发帖人
     */
    private User owner;

    /**
     * 发布时间戳
     */
    private long publishTime;

    /**
     * 点赞数
     */
    private int likeCount;

    /**
     * 当前用户是否已赞
     */
    private boolean liked;

    /**
     * 评论数
     */
    private int commentCount;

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

    /**
     * Kept as a long, the same type as Group.id.
     */
    public long getCircleId() {
        return circleId;
    }

    public void setCircleId(long circleId) {
        this.circleId = circleId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the list object itself, so changes the caller makes affect this topic.
     */
    public List<Pic> getPicList() {
        return picList;
    }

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

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * The count and the liked flag are separate fields and neither is derived from the other, so
     * toggling a like must update both.
     */
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public long getItemCursor() {
        return itemCursor;
    }

    public void setItemCursor(long itemCursor) {
        this.itemCursor = itemCursor;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }
}
