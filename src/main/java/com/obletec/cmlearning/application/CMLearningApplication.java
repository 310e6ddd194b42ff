/*
 * Stores the application instance in a static field for code that has no Context of its own, and
 * starts the shared image loader with its default configuration when the process starts.
 */
package com.obletec.cmlearning.application;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Application：保存全局Context，初始化图片加载
 */
public class CMLearningApplication extends Application {
    private static Context sContext;

    /**
     * 全局Context，onCreate之后可用
     */
    public static Context getContext() {
        // Null until onCreate below has run, so callers made earlier get null.
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 最先设置，其他单例（CMPreferenceManager等）初始化时要用
        sContext = this;

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
