/*
 * Describes one launch-page advert: the image to display and the link to open when it is tapped,
 * both kept as plain strings.
 */
package com.obletec.cmlearning.bean;

/**
 * 启动页广告
 */
public class AdvertInfo {
    /**
     * 图片地址（相对服务器）
     */
    private String picUrl;

    /**
     * 点击后打开的链接
     */
    private String linkUrl;

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
