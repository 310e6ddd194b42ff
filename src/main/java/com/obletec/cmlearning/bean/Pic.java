/*
 * Describes one image attached to a topic or comment, as an id, a full-size url and a thumbnail
 * url. Per the class note, an empty id means the image is not uploaded yet, and url then holds a
 * local path instead of a server address.
 */
package com.obletec.cmlearning.bean;

import java.io.Serializable;

/**
 * 图片：id为空表示未上传，url为本地路径或服务器地址
 */
public class Pic implements Serializable {
    /**
     * 图片ID
     */
    private String id;

    /**
     * 图片地址
     */
    private String url;

    /**
     * 缩略图地址
     */
    private String thumbUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
}
