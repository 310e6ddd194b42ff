/*
 * Wraps one popular search keyword in a single name property.
 */
package com.obletec.cmlearning.bean;

/**
 * 热门搜索词
 */
public class HotKeywordInfo {
    /**
     * 关键词
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
