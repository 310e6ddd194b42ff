/*
 * Holds a live cast's start and end time strings and compares the device clock with them. Each
 * time is parsed through DateFormatUtil.getWebcastTime, and its ParseException passes to the
 * caller.
 */
package com.obletec.cmlearning.bean;

import com.obletec.cmlearning.util.DateFormatUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * 直播内容信息
 * 
 */
public class WebcastInfo implements Serializable
{

    /**
     * 是否直播
     */
    private String isWebcast;
    /**
     * 直播开始时间
     */
    private String startTime;
    
    /**
     * 直播结束时间
     */
    private String endTime;

    /**
     * 是否尚未开始直播
     * 
     * @return
     * @throws ParseException
     */
    public boolean isBeforeCast() throws ParseException
    {
        Date nowTime = Calendar.getInstance().getTime();
        // Strictly before, so at the exact start instant this returns false.
        return nowTime.before(DateFormatUtil.getWebcastTime(startTime));

    }
    
    /**
     * 是否结束直播
     * 
     * @return
     * @throws ParseException
     */
    public boolean isAfterCast() throws ParseException
    {
        Date nowTime = Calendar.getInstance().getTime();
        // Strictly after, so between start and end both checks return false.
        return nowTime.after(DateFormatUtil.getWebcastTime(endTime));

    }

}
