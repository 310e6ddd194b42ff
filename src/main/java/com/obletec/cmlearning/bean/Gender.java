/*
 * Gender constants are strings, so compare them with equals, not numerically.
 */
package com.obletec.cmlearning.bean;

/**
 * 性别
 */
public class Gender
{
    public static final String GENDER_SECRET = "-1";
    public static final String GENDER_MALE = "0";
    public static final String GENDER_FEMALE = "1";
}
