/*
 * Wraps one shared Gson instance for converting JSON to objects and back. Both fromJson forms
 * return null for null or empty input instead of calling Gson.
 */
package com.obletec.cmlearning.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson工具类，全局共用一个Gson
 */
public class GsonUtil {
    private static final Gson GSON = new Gson();

    /**
     * 按Type解析（泛型用TypeToken），null或空串返回null
     */
    public static <T> T fromJson(String json, Type type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Malformed JSON still throws from Gson; only empty input is screened out above.
        return GSON.fromJson(json, type);
    }

    /**
     * 按Class解析，null或空串返回null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        // Uses the default Gson settings, so null fields are left out of the output.
        return GSON.toJson(object);
    }
}
