/*
 * Opens ImagePickerActivity for a result under REQUEST_CODE; the caller reads the chosen paths
 * from EXTRA_CHOSEN in onActivityResult.
 */
package com.obletec.cmlearning.util;

import android.app.Activity;
import android.content.Context;

import com.obletec.cmlearning.ui.ImagePickerActivity;

/**
 * 图片选择：打开本机图片选择界面，结果在onActivityResult中返回，
 * requestCode为REQUEST_CODE，extra "chosen"为所选图片路径的ArrayList&lt;String&gt;
 */
public class ImagePicker {
    public static final int REQUEST_CODE = 10000;
    public static final String EXTRA_CHOSEN = "chosen";

    /**
     * @param context 接收结果的Activity
     * @param max     最多可选图片数
     */
    public static void pick(Context context, int max) {
        // The cast requires context to be an Activity; any other Context throws
        // ClassCastException.
        ImagePickerActivity.showImagePickerActivity((Activity) context, max, REQUEST_CODE);
    }
}
