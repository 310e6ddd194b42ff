/*
 * Holds a user's profile: a numeric id, a separate string userId, nickname, avatar, sex code and
 * two phone numbers. The class notes give the numeric id and the string userId different jobs: a
 * positive id adds userid to requests, while local storage tells users apart by userId. Code that
 * switches accounts therefore has to keep both in step. Being Serializable, a User can be passed
 * between screens.
 */
package com.obletec.cmlearning.bean;

import java.io.Serializable;

/**
 * 用户信息
 */
public class User implements Serializable {
    /**
     * 用户ID，大于0时请求带上userid
     */
    private long id;

    /**
     * 用户标识，本地数据库以此区分用户
     */
    private String userId;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * 头像地址
     */
    private String userIcon;

    /**
     * 性别，见Gender
     */
    private String sexId;

    /**
     * 登录手机号
     */
    private String msisdn;

    /**
     * 支付手机号
     */
    private String payMsisdn;

    /**
     * Defaults to 0; per the field note only values above 0 are sent as userid, so 0 leaves it out
     * of requests.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * A string, the same type as the TEXT owner_id columns in the local tables.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getSexId() {
        return sexId;
    }

    public void setSexId(String sexId) {
        this.sexId = sexId;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    /**
     * Kept apart from msisdn, so the payment number may differ from the login number.
     */
    public String getPayMsisdn() {
        return payMsisdn;
    }

    public void setPayMsisdn(String payMsisdn) {
        this.payMsisdn = payMsisdn;
    }
}
