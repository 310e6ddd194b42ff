/*
 * Sends log messages to Android logcat under the fixed tag "Gensee" and, for debug, info, warn and
 * error, also appends a timestamped line to a file in RTConstant.LOG_DIR. The overloads that take
 * a tag or function name fold it into the message text with " -> " and pass it to the
 * single-string form, so logcat always sees one tag. Logcat output is filtered per level by
 * Log.isLoggable. File writes run on a new thread for each message, and only while external
 * storage is mounted.
 */
package com.gensee.utils;

import android.os.Environment;
import android.util.Log;

import com.gensee.common.RTConstant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log输出工具类
 */
public class RTLog extends GenseeLog {
    /**
     * TAG 标签
     */
    private static final String GS_TAG = "Gensee";
    /**
     * Log 文件名
     */
    private final static String LOG_FILE = "genseelog.log";
    /**
     * 是否打印本地日志 true 打印
     */
    private final static boolean WRITELOG = true;
    /**
     * Log 时间格式
     */
    private final static SimpleDateFormat M_DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Verbose messages go only to logcat, never to the log file.
     */
    public static void v(String msg) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(GS_TAG, msg);
        }
    }

    public static void v(String TAG, String msg) {
        v(TAG + " -> " + msg);
    }

    public static void d(String msg) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(GS_TAG, msg);
        }

        if (WRITELOG) {
            writeLogtoFile("D", GS_TAG, msg);
        }
    }

    public static void d(String TAG, String msg) {
        d(TAG + " -> " + msg);
    }

    /**
     * For example, d("A", "f", "x") becomes "A -> f -> x" and is logged under the tag Gensee.
     */
    public static void d(String TAG, String funcName, String msg) {
        d(TAG, funcName + " -> " + msg);
    }

    public static void w(String msg) {
        if (isLoggable(Log.WARN)) {
            Log.w(GS_TAG, msg);
        }
        if (WRITELOG) {
            writeLogtoFile("W", GS_TAG, msg);
        }
    }

    /**
     * Filtering checks only the fixed tag, so the TAG arguments callers pass never affect whether
     * a message reaches logcat.
     */
    private static boolean isLoggable(int level) {
        return Log.isLoggable(GS_TAG, level);
    }

    /**
     * e.toString() gives the class name and message but no stack trace.
     */
    public static void e(Exception e) {
        e(e.toString());
    }

    public static void e(String TAG, Exception e) {
        e(TAG, e.toString());
    }

    public static void e(String TAG, String msg) {
        e(TAG + " -> " + msg);
    }

    public static void e(String msg) {
        if (isLoggable(Log.ERROR)) {
            Log.e(GS_TAG, msg);
        }
        if (WRITELOG) {
            writeLogtoFile("E", GS_TAG, msg);
        }
    }

    public static void i(String TAG, String msg) {
        i(TAG + " -> " + msg);
    }

    public static void i(String msg) {
        if (isLoggable(Log.INFO)) {
            Log.i(GS_TAG, msg);
        }

        if (WRITELOG) {
            writeLogtoFile("I", GS_TAG, msg);
        }
    }

    /**
     * Returns null when external storage is not mounted, so callers must handle null.
     */
    public static String getRTLogFilePath() {
        String path = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            path = RTConstant.LOG_DIR + "rtroutine.log";

        }
        return path;
    }

    public static void writeLogtoFile(final String level, final String tag,
            final String text) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {

            Log.e("GenseeLog", "sdcard is not exists ,write log failed!");
        } else {
            // Each call starts its own thread, so lines from calls made close together may reach
            // the file out of order.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // 生成将要写入的内容
                    Date nowtime = new Date();
                    String needWriteMessage;
                    // Many writer threads share the one static SimpleDateFormat, which is not
                    // thread-safe, so formatting happens under its lock.
                    synchronized (M_DATE_FORMAT) {
                        needWriteMessage = M_DATE_FORMAT.format(nowtime)
                                + ":" + level + ":" + tag + "    " + text;
                    }

                    File dir = new File(RTConstant.LOG_DIR);
                    // The result of mkdirs is not checked; if the directory can't be made, the
                    // FileWriter below throws an IOException, which is caught.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(RTConstant.LOG_DIR, LOG_FILE);

                    // 如果不存在则创建新文件
                    // 并将内容写入文件

                    FileWriter fileWriter = null;
                    BufferedWriter bufWriter = null;
                    try {
                        // 创建FileWriter对象，用来写入字符流
                        // 指定要写入的文件
                        fileWriter = new FileWriter(file, true);
                        bufWriter = new BufferedWriter(fileWriter);
                        bufWriter.write(needWriteMessage);
                        bufWriter.newLine();
                        // Closing the buffered writer flushes the line; if write throws, both
                        // close calls are skipped.
                        bufWriter.close();
                        fileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();

        }
    }
}
