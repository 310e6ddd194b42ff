/*
 * Pairs a chapter id with the address used to play that chapter, both kept as strings exactly as
 * received.
 */
package com.obletec.cmlearning.bean;

/**
 * 播放地址
 */
public class UrlInfo {
    /**
     * 章节ID
     */
    private String chapterId;

    /**
     * 播放地址
     */
    private String url;

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
