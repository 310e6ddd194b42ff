/*
 * Update-check record from the server. It builds a download URL by prefixing the server constant,
 * and cuts a display version out of an underscore-separated version string.
 */
package com.obletec.cmlearning.bean;

import com.obletec.cmlearning.request.CMRequestManager;

public class ClientVersionInfo
{
    /**
     * 升级确认信息：是否更新<br/>
     * 1：可查询更新信息<br/>
     * 2：只能升级到指定版本
     */
    private String isCurVerChecking;
    /**
     * 升级版本信息
     */
    private String updateVersion;
    /**
     * 存放MCP/txt包下载地址
     */
    private String updateURL;
    /**
     * 升级信息（可能会存在升级信息换行时的"\r\n"字符串）
     */
    private String updateMessage;
    /**
     * 是否强制升级<br/>
     * 0：可选升级<br/>
     * 1：强制升级
     */
    private String mustUpdate;
    public String getUpdateVersion()
    {
        return updateVersion;
    }
    public void setUpdateVersion(String updateVersion)
    {
        this.updateVersion = updateVersion;
    }
    
    public String getFormattedUpdateVersion()
    {
        // Takes the second underscore segment and drops a leading v or V, for example
        // "app_V1.2_b3" gives "1.2". With no underscore the raw value is returned, and a null
        // updateVersion throws NullPointerException.
        String[] array = getUpdateVersion().split("_");
        if(array.length > 1)
        {
            if(array[1].toLowerCase().startsWith("v"))
            {
                return array[1].substring(1);
            }
            return array[1];
        }
        else
        {
            return getUpdateVersion();
        }
    }
    
    public String getIsCurVerChecking()
    {
        return isCurVerChecking;
    }
    public void setIsCurVerChecking(String isCurVerChecking)
    {
        this.isCurVerChecking = isCurVerChecking;
    }
    public String getDownloadUrl()
    {
        // Plain concatenation of CMRequestManager.HUAWEI_SERVER and updateURL, so updateURL must
        // hold a path relative to that prefix.
        return CMRequestManager.HUAWEI_SERVER + getUpdateURL();
    }
    public String getUpdateURL()
    {
        return updateURL;
    }
    public void setUpdateURL(String updateURL)
    {
        this.updateURL = updateURL;
    }
    public String getMustUpdate()
    {
        return mustUpdate;
    }
    public void setMustUpdate(String mustUpdate)
    {
        this.mustUpdate = mustUpdate;
    }
    public String getUpdateMessage()
    {
        return updateMessage;
    }
    public void setUpdateMessage(String updateMessage)
    {
        this.updateMessage = updateMessage;
    }
}
