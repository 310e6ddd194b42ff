/*
 * Serializable chapter record whose values are all strings. It adds helpers that read them: a
 * formatted duration built from the seconds in videoTime, and a charge flag that is true only for
 * the TRUE code.
 */
package com.obletec.cmlearning.bean;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * 
 * 章节详细信息
 * 
 */
public class ChapterInfo implements Serializable
{
    /**
     * 是
     */
    public static final String TRUE = "1";
    /**
     * 否
     */
    public static final String FALSE = "0";
    
    /**
     * 章节ID
     */
    private String chapterId;
    
    /**
     * 章节名称
     */
    private String chapterName;
    
    /**
     * 章节类型<br/>
     * 1：可播放视频<br/>
     * 2：可预览视频<br/>
     * 3：文本考试<br/>
     * 4：PPT<br/>
     * 5：章节下只有一个未项目化考试<br/>
     * 6：章节下只有一个项目化考试<br/>
     */
    private String chapterType;
    
    /**
     * 视频时长，单位：秒
     */
    private String videoTime;
    
    /**
     * 上一章ID
     */
    private String preChapterId;
    
    /**
     * 下一章ID
     */
    private String nextChapterId;
    
    /**
     * 是否收费
     */
    private String isCharge;

    public String getChapterId()
    {
        return chapterId;
    }

    public void setChapterId(String chapterId)
    {
        this.chapterId = chapterId;
    }

    public String getChapterName()
    {
        return chapterName;
    }

    public void setChapterName(String chapterName)
    {
        this.chapterName = chapterName;
    }

    public String getChapterType()
    {
        return chapterType;
    }

    public void setChapterType(String chapterType)
    {
        this.chapterType = chapterType;
    }

    public String getIsCharge()
    {
        return isCharge;
    }

    public void setIsCharge(String isCharge)
    {
        this.isCharge = isCharge;
    }

    public String getNextChapterId()
    {
        return nextChapterId;
    }

    public void setNextChapterId(String nextChapterId)
    {
        this.nextChapterId = nextChapterId;
    }

    public String getPreChapterId()
    {
        return preChapterId;
    }

    public void setPreChapterId(String preChapterId)
    {
        this.preChapterId = preChapterId;
    }
    
    public String getVideoTime()
    {
        return videoTime;
    }
    
    /**
     * 获取格式化视频时长：时：分：秒
     * @return
     */
    public String getFormattedVideoTime()
    {
        // A null videoTime counts as zero seconds; any other value must parse as an int, or
        // NumberFormatException is thrown.
        int videoTime = getVideoTime() == null ? 0 : Integer.parseInt(getVideoTime());
        String videoTimeString = "";
        // The "00" pattern pads each field to at least two digits but does not cap it, so 100
        // hours print as "100".
        DecimalFormat format = new DecimalFormat("00");
        // Durations of 3600 seconds or more get an hour field, for example 3725 gives "01:02:05".
        if(videoTime >= 3600)
        {
            videoTimeString += format.format(videoTime / 60 / 60) + ":";
            videoTimeString += format.format(videoTime / 60 % 60) + ":";
        }
        else if (videoTime >= 60)
        {
            // Under an hour only minutes and seconds are shown, for example 125 gives "02:05".
            videoTimeString += format.format(videoTime / 60) + ":";
        }
        else
        {
            // Under a minute the minute field is fixed at zero, for example 45 gives "00:45" and
            // null gives "00:00".
            videoTimeString += "00:";
        }
        videoTimeString += format.format(videoTime % 60);
        // The label is prepended in every branch, so callers get a string such as "时长：02:05"
        // rather than the bare time.
        return "时长：" + videoTimeString;
    }

    public void setVideoTime(String videoTime)
    {
        this.videoTime = videoTime;
    }

    public boolean isCharge()
    {
        // Only an isCharge of exactly "1" counts as charged; null, "0" and any other value give
        // false.
        return TRUE.equals(this.getIsCharge());
    }

}
