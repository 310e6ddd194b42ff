/*
 * Wraps one page of a list response: list holds the whole page as T (usually a List type), and
 * totalCount holds the server's count across all pages.
 */
package com.obletec.cmlearning.bean;

/**
 * 分页列表
 */
public class ResultList<T> {
    /**
     * 列表
     */
    private T list;

    /**
     * 总数
     */
    private int totalCount;

    public T getList() {
        return list;
    }

    public void setList(T list) {
        this.list = list;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
