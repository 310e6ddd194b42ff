/*
 * UI helpers for toasts, resources, sizes and the soft keyboard, all going through the application
 * context from CMLearningApplication rather than an activity. Every toast method funnels into
 * showToast, which checks the current looper and posts to the main looper when called off the main
 * thread.
 */
package com.obletec.cmlearning.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.obletec.cmlearning.application.CMLearningApplication;

/**
 * UI工具类，资源取自Application的Context。Toast可在任意线程调用（非主线程时转到主线程显示）。
 */
public class UIUtils {
    /**
     * The application context lives as long as the process, so holding it does not keep an
     * activity alive.
     */
    private static Context getContext() {
        return CMLearningApplication.getContext();
    }

    public static void showShortToast(int resId) {
        showToast(getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showShortToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(int resId) {
        showToast(getString(resId), Toast.LENGTH_LONG);
    }

    public static void showLongToast(String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }

    private static void showToast(final String msg, final int duration) {
        // Comparing loopers tells whether this is the main thread. A background thread may have no
        // looper and give null, which also takes the post branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(getContext(), msg, duration).show();
        } else {
            // msg and duration are final so the posted Runnable can read them later on the main
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), msg, duration).show();
                }
            });
        }
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * 按格式字符串资源格式化
     */
    public static String getFormattedString(int resId, Object... args) {
        // args fill the format placeholders of the resource, for example the minute count that
        // DateFormatUtil passes.
        return getContext().getString(resId, args);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(getContext(), resId);
    }

    /**
     * 尺寸资源的像素值
     */
    public static float getDimension(int resId) {
        return getContext().getResources().getDimension(resId);
    }

    public static int dip2px(float dip) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 15 dp at density 1.5 is 22.5,
        // which gives 23.
        return (int) (dip * density + 0.5f);
    }

    public static int getScreenWidth() {
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 让输入框获得焦点并弹出软键盘
     */
    public static void showInputMethod(EditText editText) {
        // Focus comes first, because the input method only opens for the view that has focus.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 收起view所在窗口的软键盘
     */
    public static void hideInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window. Flags 0 put no
        // restriction on hiding, however the keyboard was opened.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
