/*
 * Describes a group (circle) with its name, avatar and member count, and records the current
 * user's role in it as one of three string constants. Role checks are done through the two boolean
 * helpers instead of comparing strings at each call site.
 */
package com.obletec.cmlearning.bean;

import java.io.Serializable;

/**
 * 圈子
 */
public class Group implements Serializable {
    /**
     * These three values are the only roles the helpers below recognise.
     */
    public static final String ROLE_MASTER = "master";
    public static final String ROLE_MEMBER = "member";
    public static final String ROLE_GUEST = "guest";

    /**
     * 圈子ID
     */
    private long id;

    /**
     * 圈子名称
     */
    private String name;

    /**
     * 圈子头像地址
     */
    private String avatar;

    /**
     * 成员数
     */
    private int memberCount;

    /**
     * 当前用户的角色：master、member或guest
     */
    private String role;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * The constant is compared against role, so a null role gives false instead of throwing.
     */
    public boolean isMaster() {
        return ROLE_MASTER.equals(role);
    }

    /**
     * Only an exact "member" value counts: a master is not a member by this test, so callers
     * looking for anyone who has joined must check both.
     */
    public boolean isMember() {
        return ROLE_MEMBER.equals(role);
    }
}
