/*
 * Thin wrappers over android.util.Log at debug and error level. String.valueOf turns a null
 * message or throwable into the text null, and the Throwable forms also pass the throwable so its
 * stack trace is logged.
 */
package com.obletec.cmlearning.util;

import android.util.Log;

/**
 * Log工具类
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, Throwable tr) {
        Log.d(tag, String.valueOf(tr), tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable tr) {
        Log.e(tag, String.valueOf(tr), tr);
    }
}
