/*
 * Wraps one private SharedPreferences file, named after the app's package, behind a lazily created
 * singleton with typed getters and setters for login credentials, the chosen lesson category, a
 * 2G-video switch, a debug-platform flag, read flags for three hints and the cached start-up ad.
 * Each setter writes through commit(), which blocks until the value is on disk. Each getter falls
 * back to null or false when its key is absent. Only the password passes through AESUtil on the
 * way in and out, so only its encrypted form is stored.
 */
package com.obletec.cmlearning.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.obletec.cmlearning.application.CMLearningApplication;
import com.obletec.cmlearning.util.AESUtil;

public class CMPreferenceManager {
    private static final String KEY_LESSON_CATEGORY = "lesson_category";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    private static final String KEY_ALLOW_2G_VIDEO = "2g_video";

    private static final String KEY_DEBUG_PLATFORM = "debug_platform";

    private static final String KEY_INTRODUCTION_READ = "introduction_read";
    private static final String KEY_CHOSEN_HINT_READ = "chosen_hint_read";
    private static final String KEY_PLAYER_HINT_READ = "player_hint_read";

    private static final String KEY_STARTUP_AD_CLICK = "key_startup_ad_click";
    private static final String KEY_STARTUP_AD_PICURL = "key_startup_ad_picUrl";
    private static final String KEY_STARTUP_AD_LINKURL = "key_startup_ad_linkUrl";

    /**
     * Resolved once, when the singleton is built, so CMLearningApplication.getContext() must
     * already return a context by the first getInstance() call.
     */
    private SharedPreferences sharedPreferences = CMLearningApplication.getContext()
            .getSharedPreferences(CMLearningApplication.getContext().getPackageName(), Context.MODE_PRIVATE);

    /**
     * SingletonHolder is loaded on the first call only, so the instance and its preferences are
     * created lazily. The JVM's class initialization keeps them from being built twice.
     */
    public static CMPreferenceManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Stores the output of AESUtil.encryptPassword rather than the plain text; getPassword
     * reverses it.
     */
    public void setPassword(String password) {
        sharedPreferences.edit().putString(KEY_PASSWORD, AESUtil.encryptPassword(password)).commit();
    }

    /**
     * When no password was saved, the stored value is null and that null is what gets passed to
     * AESUtil.decryptPassword.
     */
    public String getPassword() {
        return AESUtil.decryptPassword(sharedPreferences.getString(KEY_PASSWORD, null));
    }

    public void setUsername(String username) {
        sharedPreferences.edit().putString(KEY_USERNAME, username).commit();
    }

    public String getUsername() {
        return sharedPreferences.getString(KEY_USERNAME, null);
    }

    public void setLessonCategory(String categoryId) {
        sharedPreferences.edit().putString(KEY_LESSON_CATEGORY, categoryId).commit();
    }

    public String getLessonCategory() {
        return sharedPreferences.getString(KEY_LESSON_CATEGORY, null);
    }

    public void setAllow2GVideo(boolean state) {
        sharedPreferences.edit().putBoolean(KEY_ALLOW_2G_VIDEO, state).commit();
    }

    /**
     * An unset key reads as false.
     */
    public boolean getAllow2GVideo() {
        return sharedPreferences.getBoolean(KEY_ALLOW_2G_VIDEO, false);
    }

    public boolean getDebugPlatform() {
        return sharedPreferences.getBoolean(KEY_DEBUG_PLATFORM, false);
    }

    public void setDebugPlatform(boolean state) {
        sharedPreferences.edit().putBoolean(KEY_DEBUG_PLATFORM, state).commit();
    }

    public boolean getIntroductionRead() {
        return sharedPreferences.getBoolean(KEY_INTRODUCTION_READ, false);
    }

    public void setIntroductionRead(boolean state) {
        sharedPreferences.edit().putBoolean(KEY_INTRODUCTION_READ, state).commit();
    }

    public boolean getChosenHintRead() {
        return sharedPreferences.getBoolean(KEY_CHOSEN_HINT_READ, false);
    }

    public void setChosenHintRead(boolean state) {
        sharedPreferences.edit().putBoolean(KEY_CHOSEN_HINT_READ, state).commit();
    }

    public boolean getPlayerHintRead() {
        return sharedPreferences.getBoolean(KEY_PLAYER_HINT_READ, false);
    }

    public void setPlayerHintRead(boolean state) {
        sharedPreferences.edit().putBoolean(KEY_PLAYER_HINT_READ, state).commit();
    }

    /**
     * Resets all three start-up ad keys in three separate commits. Passing null to putString
     * removes the key, so both URL getters return null again afterwards.
     */
    public void clearStartUpCache() {
        setStartUpADPicUrl(null);
        setStartUpADLinkUrl(null);
        setStartUpADIsClick(false);
    }

    /**
     * Records whether the cached start-up ad was clicked; clearStartUpCache sets it back to false.
     */
    public void setStartUpADIsClick(boolean isClick) {
        sharedPreferences.edit().putBoolean(KEY_STARTUP_AD_CLICK, isClick).commit();
    }

    public boolean getStartUpADIsClick() {
        return sharedPreferences.getBoolean(KEY_STARTUP_AD_CLICK, false);
    }

    public void setStartUpADLinkUrl(@Nullable String linkUrl) {
        sharedPreferences.edit().putString(KEY_STARTUP_AD_LINKURL, linkUrl).commit();
    }

    public String getStartUpADLinkUrl() {
        return sharedPreferences.getString(KEY_STARTUP_AD_LINKURL, null);
    }

    public void setStartUpADPicUrl(@Nullable String picUrl) {
        sharedPreferences.edit().putString(KEY_STARTUP_AD_PICURL, picUrl).commit();
    }

    public String getStartUpADPicUrl() {
        return sharedPreferences.getString(KEY_STARTUP_AD_PICURL, null);
    }

    /**
     * Holder idiom: instance is initialized when this class is first touched, which happens inside
     * getInstance.
     */
    private static class SingletonHolder {
        static CMPreferenceManager instance = new CMPreferenceManager();
    }
}
