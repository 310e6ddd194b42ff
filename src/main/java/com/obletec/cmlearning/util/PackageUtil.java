/*
 * Reads this app's own package data through the application context: the versionName used in the
 * client-agent string, and the channel value from the UMENG_CHANNEL meta-data. A failed lookup of
 * the package name is caught and logged, giving an empty string or null.
 */
package com.obletec.cmlearning.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.obletec.cmlearning.application.CMLearningApplication;

/**
 * 应用包信息
 */
public class PackageUtil {
    private static final String TAG = PackageUtil.class.getSimpleName();
    /**
     * 渠道号在manifest中的meta-data名
     */
    private static final String META_UMENG_CHANNEL = "UMENG_CHANNEL";

    /**
     * manifest中的versionName，取不到时为""
     */
    public static String getVersionName() {
        Context context = CMLearningApplication.getContext();
        try {
            // Flags 0 request only the basic package info, which is enough for versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, e);
            return "";
        }
    }

    /**
     * manifest中meta-data UMENG_CHANNEL的值，没有时为null
     */
    public static String getUmengChannelFromManifest() {
        Context context = CMLearningApplication.getContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest application element has no meta-data at all.
            if (info.metaData == null || info.metaData.get(META_UMENG_CHANNEL) == null) {
                return null;
            }
            // String.valueOf also handles a value the manifest parser stored as a number, turning
            // the integer 123 into "123".
            return String.valueOf(info.metaData.get(META_UMENG_CHANNEL));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, e);
            return null;
        }
    }
}
