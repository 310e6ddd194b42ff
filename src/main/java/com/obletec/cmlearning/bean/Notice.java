/*
 * Models one notification: who acted (id, name, icon, sex code), when, what kind of action (type
 * and its description), the text, a link to open and the object acted on. The target's class is
 * fixed by the generic parameter T and must agree with type. As the class note says, topicComment
 * and topicLiked carry a Topic, while commentReply and replyReply carry a Comment.
 */
package com.obletec.cmlearning.bean;

/**
 * 消息通知：type为topicComment、topicLiked时target是Topic，commentReply、replyReply时是Comment
 */
public class Notice<T> {
    /**
     * 消息ID
     */
    private long id;

    /**
     * 发送时间戳
     */
    private long sendTime;

    /**
     * 操作者ID
     */
    private long operatorId;

    /**
     * 操作者昵称
     */
    private String operatorName;

    /**
     * 操作者头像
     */
    private String operatorIcon;

    /**
     * 操作者性别
     */
    private String operatorSexId;

    /**
     * 类型
     */
    private String type;

    /**
     * 类型描述
     */
    private String typeDesc;

    /**
     * 内容
     */
    private String content;

    /**
     * 消息对象
     */
    private T target;

    /**
     * 点击后跳转的链接
     */
    private String href;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Stored as the raw long sent by the server; no unit conversion happens here.
     */
    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorIcon() {
        return operatorIcon;
    }

    public void setOperatorIcon(String operatorIcon) {
        this.operatorIcon = operatorIcon;
    }

    /**
     * A string code, in the same form as User.sexId.
     */
    public String getOperatorSexId() {
        return operatorSexId;
    }

    public void setOperatorSexId(String operatorSexId) {
        this.operatorSexId = operatorSexId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    public void setTypeDesc(String typeDesc) {
        this.typeDesc = typeDesc;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * T is erased at runtime, so if a notice built as Notice<Topic> really holds a Comment, the
     * ClassCastException only shows up where the caller uses the returned value.
     */
    public T getTarget() {
        return target;
    }

    public void setTarget(T target) {
        this.target = target;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
