/*
 * Supplies device identity for request headers: a client-agent string built from the app version
 * and build info, a device id cached in sDeviceId, and an MD5 hex hash of that id. getClientHash
 * relies on getDeviceId, which reads ANDROID_ID once and falls back to a random UUID for this
 * process.
 */
package com.obletec.cmlearning.util;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.obletec.cmlearning.application.CMLearningApplication;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 设备信息，用于请求头
 */
public class DeviceUtil {
    /**
     * Filled lazily under the class lock; once set, it does not change for the life of the
     * process.
     */
    private static String sDeviceId;

    /**
     * 客户端描述：应用名/版本 (Android 系统版本; 机型)
     */
    public static String getClientAgent() {
        return "CMLearning/" + PackageUtil.getVersionName() + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
    }

    /**
     * 设备ID的MD5（32位小写十六进制）
     */
    public static String getClientHash() {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(getDeviceId().getBytes(Charset.forName("UTF-8")))) {
                // Masking gives 0-255, so each byte prints as exactly two hex digits; for example,
                // -1 becomes ff. The 16 digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 设备ID：ANDROID_ID，取不到时用本进程内固定的随机UUID
     */
    public static synchronized String getDeviceId() {
        // synchronized keeps two first callers from each storing a different UUID.
        if (sDeviceId == null) {
            sDeviceId = Settings.Secure.getString(CMLearningApplication.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(sDeviceId)) {
                sDeviceId = UUID.randomUUID().toString();
            }
        }
        return sDeviceId;
    }
}
