/*
 * Serializable content record parsed from the server. It holds identifiers, a content type code,
 * three logo paths, a charge mode, a study count, and nested extension, single-video and webcast
 * objects. Logo getters come in pairs: the raw path, and a full URL built by prefixing
 * CMRequestManager.HUAWEI_SERVER. getAuthor falls back to the publisher name, so display code can
 * show one name for either field.
 */
package com.obletec.cmlearning.bean;

import com.obletec.cmlearning.request.CMRequestManager;

import java.io.Serializable;

/**
 * 
 * 内容基本信息
 * 
 */
public class ContentInfo implements Serializable
{
    /**
     * A fixed serialVersionUID lets instances serialized by one build be read by another as long
     * as the fields stay compatible; change it only to break that compatibility.
     */
    private static final long serialVersionUID = -6638320906049613812L;
    
    /**
     * Content type codes are compared against contentType as strings and follow the numbering in
     * the contentType field comment, for example CONTENT_TYPE_LIVE is "5" and CONTENT_TYPE_THIRD
     * is "6".
     */
    public static final String CONTENT_TYPE_LIVE = "5";
    public static final String CONTENT_TYPE_SYNTHETIC = "1";
    public static final String CONTENT_TYPE_MULTI = "2";
    public static final String CONTENT_TYPE_TESTS = "3";
    public static final String CONTENT_TYPE_VIDEO = "4";
    public static final String CONTENT_TYPE_THIRD = "6";
    
    /**
     * 内容ID
     */
    private String contentId;
    
    /**
     * 内容名称
     */
    private String contentName;
    
    /**
     * 内容类型<br/>
     * 1：综合系列芯版块<br/>
     * 2：多媒体系列<br/>
     * 3：考试系列<br/>
     * 4：单视频<br/>
     * 5：直播<br/>
     * 6：三方内容
     */
    private String contentType;
    
    /**
     * 内容小图
     */
    private String smallLogo;
    
    /**
     * 内容中图
     */
    private String middleLogo;
    
    /**
     * 内容大图
     */
    private String bigLogo;
    
    /**
     * MCP ID
     */
    private String mcpId;
    
    /**
     * 讲师名字
     */
    private String author;
    
    /**
     * 发布者名字
     */
    private String publisher;
    
    /**
     * 内容描述
     */
    private String description;
    
    /**
     * 收费方式<br/>
     * 0：免订购免资费<br/>
     * 1：按次<br/>
     * 2：按本<br/>
     * 3：包月<br/>
     * 8：基地包月<br/>
     * 9：包年
     */
    private String chargeMode;
    
    /**
     * 学习人数
     */
    private String studyCount;
    
    /**
     * 扩展信息
     */
    private ContentExtInfo contentExtInfo;
    
    /**
     * 单视频信息
     */
    private VideoInfo videoInfo;
    
    /**
     * 直播信息
     */
    private WebcastInfo webcastInfo;

    public String getContentId()
    {
        return contentId;
    }

    public void setContentId(String contentId)
    {
        this.contentId = contentId;
    }

    public String getContentName()
    {
        return contentName;
    }

    public void setContentName(String contentName)
    {
        this.contentName = contentName;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String getSmallLogo()
    {
        return smallLogo;
    }
    
    public void setSmallLogo(String smallLogo)
    {
        this.smallLogo = smallLogo;
    }
    
    /**
     * String concatenation, so a null smallLogo yields the server prefix followed by "null" rather
     * than a null URL.
     */
    public String getSmallLogoUrl(){
        return CMRequestManager.HUAWEI_SERVER + getSmallLogo();
    }

    public String getMiddleLogo()
    {
        return middleLogo;
    }

    public void setMiddleLogo(String middleLogo)
    {
        this.middleLogo = middleLogo;
    }
    
    /**
     * Same pattern as getSmallLogoUrl; the stored path must be relative to the server prefix.
     */
    public String getMiddleLogoUrl(){
        return CMRequestManager.HUAWEI_SERVER + getMiddleLogo();
    }

    public String getBigLogo()
    {
        return bigLogo;
    }

    public void setBigLogo(String bigLogo)
    {
        this.bigLogo = bigLogo;
    }
    
    /**
     * Full URL for the large image; an empty bigLogo returns just the server prefix.
     */
    public String getBigLogoUrl(){
        return CMRequestManager.HUAWEI_SERVER + getBigLogo();
    }

    public String getMcpId()
    {
        return mcpId;
    }

    public void setMcpId(String mcpId)
    {
        this.mcpId = mcpId;
    }

    public String getAuthor()
    {
        // Only a null author falls back to publisher; an empty author string is returned as it is,
        // and when both are null the result is null.
        return author == null ? publisher : author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }
    
    public String getPublisher()
    {
        return publisher;
    }
    
    public void setPublisher(String publisher)
    {
        this.publisher = publisher;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getChargeMode()
    {
        return chargeMode;
    }

    public void setChargeMode(String chargeMode)
    {
        this.chargeMode = chargeMode;
    }

    /**
     * The study count is kept as the server's string; parse it before doing arithmetic.
     */
    public String getStudyCount()
    {
        return studyCount;
    }

    public void setStudyCount(String studyCount)
    {
        this.studyCount = studyCount;
    }

    /**
     * Nested objects are returned as held, not copied, so changes made through them affect this
     * record.
     */
    public ContentExtInfo getContentExtInfo()
    {
        return contentExtInfo;
    }

    public void setContentExtInfo(ContentExtInfo contentExtInfo)
    {
        this.contentExtInfo = contentExtInfo;
    }

    public VideoInfo getVideoInfo()
    {
        return videoInfo;
    }

    public void setVideoInfo(VideoInfo videoInfo)
    {
        this.videoInfo = videoInfo;
    }

    public WebcastInfo getWebcastInfo()
    {
        return webcastInfo;
    }

    public void setWebcastInfo(WebcastInfo webcastInfo)
    {
        this.webcastInfo = webcastInfo;
    }
}
