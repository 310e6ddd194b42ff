package com.obletec.cmlearning.bean;

import com.obletec.cmlearning.request.UserManager;

import java.io.Serializable;

/**
 * 课程回复的信息
 *
 */
public class Reply implements Serializable {

	/**
	 * Fixed so that previously serialized replies still deserialize.
	 */
	private static final long serialVersionUID = 7195993725222085641L;
	
	/**
	 * 回复ID
	 */
	private long id;
	
	/**
	 * 回复者信息
	 */
	private User owner;

	/**
	 * 发布回复的时间戳
	 */
	private long publicTime;
	
	/**
	 * 回复内容
	 */
	private String content;
	
	/**
	 * 回复的父级ID
	 */
	private long replyTo;
	
	/**
	 * 评论ID
	 */
	private long commentId;
	
	/**
	 * 被回复人ID
	 */
	private int replyToUser;
	
	/**
	 * 被回复人信息
	 */
	private User userToReply;
	
	/**
	 * 当前回复的cursor
	 */
	private long itemCursor;
	
	/**
	 * 用户是否能够删除该回复
	 */
	private boolean canDelete;
	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the owner
	 */
	public User getOwner() {
		return owner;
	}

	/**
	 * @param owner the owner to set
	 */
	public void setOwner(User owner) {
		this.owner = owner;
	}

	/**
	 * @return the publicTime
	 */
	public long getPublicTime() {
		return publicTime;
	}

	/**
	 * @param publicTime the publicTime to set
	 */
	public void setPublicTime(long publicTime) {
		this.publicTime = publicTime;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the replyTo
	 */
	public long getReplyTo() {
		return replyTo;
	}

	/**
	 * @param replyTo the replyTo to set
	 */
	public void setReplyTo(long replyTo) {
		this.replyTo = replyTo;
	}

	/**
	 * @return the commentId
	 */
	public long getCommentId() {
		return commentId;
	}

	/**
	 * @param commentId the commentId to set
	 */
	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	/**
	 * @return the replyToUser
	 */
	public int getReplyToUser() {
		return replyToUser;
	}

	/**
	 * @param replyToUser the replyToUser to set
	 */
	public void setReplyToUser(int replyToUser) {
		this.replyToUser = replyToUser;
	}

	/**
	 * @return the userToReply
	 */
	public User getUserToReply() {
		return userToReply;
	}

	/**
	 * @param userToReply the userToReply to set
	 */
	public void setUserToReply(User userToReply) {
		this.userToReply = userToReply;
	}

	/**
	 * @return the itemCursor
	 */
	public long getItemCursor() {
		return itemCursor;
	}

	/**
	 * @param itemCursor the itemCursor to set
	 */
	public void setItemCursor(long itemCursor) {
		this.itemCursor = itemCursor;
	}

	/**
	 * 是否是回复某人
	 * @return 是否回复某人
	 */
	public boolean isReplyToUser() {
		// Either source is enough. For example, a null userToReply with replyToUser 5 still
		// returns true, and both unset returns false.
		return (getUserToReply() != null && 0 !=getUserToReply().getId()) || getReplyToUser() != 0;
	}

	/**
	 * 能否删除该回复：标记为可删除，或回复者为当前用户
	 * @return  是否能删除
	 */
	public boolean isCanDelete() {
		// With no owner, only the server flag decides.
		if(getOwner() == null){
			return this.canDelete;
		}else{
			// The current user in UserManager and the owner's userId must both be non-null here.
			return this.canDelete || getOwner().getUserId().equals(UserManager.getInstance().getUser().getUserId());
		}
	}

	/**
	 * @param canDelete the canDelete to set
	 */
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

}
