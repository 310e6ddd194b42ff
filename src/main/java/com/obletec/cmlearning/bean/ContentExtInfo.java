/*
 * Serializable extension data for a content item: prices held as strings in fen, an update time,
 * and ordered and collected flags. The boolean readers for the flags return true only for the
 * string "1".
 */
package com.obletec.cmlearning.bean;

import java.io.Serializable;

/**
 * 
 * 内容扩展信息
 * 
 */
public class ContentExtInfo implements Serializable
{
    /**
     * 状态：是
     */
    public static final String TRUE = "1";
    
    /**
     * 状态：否
     */
    public static final String FALSE = "0";

    /**
     * 内容原价
     */
    private String infoFee;
    /**
     * 内容优惠价
     */
    private String realFee;
    /**
     * 系列或直播最近更新时间
     */
    private String lastUpdateTime;
    /**
     * 是否已订购 
     */
    private String isOrdered;
    /**
     * 是否已收藏<br/>
     * 0：未收藏<br/>
     * 1：收藏
     */
    private String isCollected;
    
    public String getInfoFee()
    {
        return infoFee;
    }
    
    /**
     * 获取格式化内容原价，单位：元，保留两位小数（分转换为元）
     * @return
     */
    public String getFormattedInfoFee()
    {
        // Divides fen by 100 and keeps two decimals, so "1990" becomes "19.90元". A null or
        // non-numeric infoFee throws from Double.parseDouble, and String.format uses the default
        // locale's decimal separator.
        return String.format("%.2f元", Double.parseDouble(getInfoFee()) / 100);
    }
    
    public void setInfoFee(String infoFee)
    {
        this.infoFee = infoFee;
    }
    public String getRealFee()
    {
        return realFee;
    }
    public void setRealFee(String realFee)
    {
        this.realFee = realFee;
    }
    public String getLastUpdateTime()
    {
        return lastUpdateTime;
    }
    public void setLastUpdateTime(String lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }
    
    public String getIsOrdered()
    {
        return isOrdered;
    }

    public boolean isOrdered()
    {
        // Uses the literal "1", which is the same value as TRUE.
        return "1".equals(getIsOrdered());
    }

    public void setIsOrdered(String isOrdered)
    {
        this.isOrdered = isOrdered;
    }

    public String getIsCollected()
    {
        return isCollected;
    }
    public void setIsCollected(String isCollected)
    {
        this.isCollected = isCollected;
    }
    public boolean isCollected()
    {
        return TRUE.equals(getIsCollected());
    }
}
