/*
 * Carries a course category's id and display name as strings; being Serializable, it can be passed
 * in an Intent extra or a Bundle.
 */
package com.obletec.cmlearning.bean;

import java.io.Serializable;

/**
 * 课程分类
 */
public class ClassInfo implements Serializable {
    /**
     * 分类ID
     */
    private String classId;

    /**
     * 分类名称
     */
    private String className;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
