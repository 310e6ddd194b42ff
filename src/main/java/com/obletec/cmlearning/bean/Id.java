/*
 * Wraps a single id returned by the server, kept as a string.
 */
package com.obletec.cmlearning.bean;

/**
 * 服务器返回的ID
 */
public class Id {
    /**
     * ID
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
