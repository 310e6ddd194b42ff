/*
 * Holds app-wide constants: three sets of WX and WEIBO key/secret pairs (basic, default and
 * young), the numeric version codes, and the AES key string that AESUtil uses for passwords.
 */
package com.obletec.cmlearning.constants;

public class Constants {

    public static final String BASIC_WX_KEY = "YOUR_BASIC_WX_APP_ID";
    public static final String BASIC_WX_SECRET = "YOUR_BASIC_WX_APP_SECRET";
    public static final String WX_KEY = "YOUR_WX_APP_ID";
    public static final String WX_SECRET = "YOUR_WX_APP_SECRET";
    public static final String YOUNG_WX_KEY = "YOUR_WX_APP_ID";
    public static final String YOUNG_WX_SECRET = "YOUR_WX_APP_SECRET";
    public static final String BASIC_WEIBO_KEY = "YOUR_BASIC_WEIBO_APP_KEY";
    public static final String BASIC_WEIBO_SECRET = "YOUR_BASIC_WEIBO_APP_SECRET";
    public static final String WEIBO_KEY = "YOUR_WEIBO_APP_KEY";
    public static final String WEIBO_SECRET = "YOUR_WEIBO_APP_SECRET";
    public static final String YOUNG_WEIBO_KEY = "YOUR_WEIBO_APP_KEY";
    public static final String YOUNG_WEIBO_SECRET = "YOUR_WEIBO_APP_SECRET";

    public static final int VERSION_BASIC = 1;
    public static final int VERSION_YOUNG = 4;
    /**
     * VERSION is fixed at compile time to VERSION_YOUNG (4). As a compile-time constant its value
     * is inlined into every class that reads it, so a change only takes effect once those classes
     * are recompiled.
     */
    public static final int VERSION = VERSION_YOUNG;


    /**
     * Key AESUtil uses for the password, both the stored one and the one sent to the server.
     */
    public static final String AES = "YOUR_AES_KEY_16B";

}
