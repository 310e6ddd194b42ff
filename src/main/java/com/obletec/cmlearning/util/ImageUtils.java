/*
 * Image helpers for downloading, resizing and compressing. LoadImage2File saves a URL to a given
 * path with blocking I/O on the calling thread, and resizeTopicImage shrinks an image file into
 * JPEG bytes for upload. resizeWXShareThumb scales a bitmap into a small JPEG share thumbnail.
 */
package com.obletec.cmlearning.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obletec.cmlearning.application.CMLearningApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具类
 */
public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();
    /**
     * 上传话题图片的最长边
     */
    private static final int TOPIC_IMAGE_MAX_SIZE = 1280;
    /**
     * 微信分享缩略图的最长边（微信要求缩略图小于32K）
     */
    private static final int WX_THUMB_MAX_SIZE = 120;

    /**
     * 启动广告图片的缓存目录（已存在，末尾不带“/”）
     */
    public static String getADStartUpCachePath() {
        // Lives under the app cache directory, which the system may clear when storage runs low.
        File dir = new File(CMLearningApplication.getContext().getCacheDir(), "startup_ad");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 在当前线程下载图片保存到path，失败时不留下文件
     */
    public static void LoadImage2File(String url, String path) {
        File file = new File(path);
        HttpURLConnection connection = null;
        // Set only after the copy and both closes succeed. The finally block deletes the file
        // whenever this is still false, so an error mid-copy leaves no partial image.
        boolean saved = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 is logged with the URL and leaves no file.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                saved = true;
            } else {
                LogUtil.e(TAG, url + ":" + connection.getResponseCode());
            }
        } catch (IOException e) {
            LogUtil.e(url, e);
        } finally {
            if (connection != null) {
                // Releases the connection on every path, including after an IOException.
                connection.disconnect();
            }
            if (!saved) {
                file.delete();
            }
        }
    }

    /**
     * 缩小话题图片（最长边不超过1280）并压缩为JPEG，返回上传用的字节
     */
    public static byte[] resizeTopicImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only reads the image size into outWidth and outHeight, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // Doubles the sample size until the longest side fits. For example, 5000 x 3000 goes 5000,
        // 2500, 1250, giving sampleSize 4 and a bitmap of about 1250 x 750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > TOPIC_IMAGE_MAX_SIZE) {
            sampleSize *= 2;
        }
        // A fresh Options object clears inJustDecodeBounds, so this pass decodes the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses as JPEG at quality 80; the bitmap is recycled right after, because only the
        // bytes are returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * 微信分享缩略图：按比例缩到最长边120，压缩为JPEG字节。不回收传入的bitmap
     */
    public static byte[] resizeWXShareThumb(Bitmap bitmap) {
        // The min with 1 means the image is never enlarged: 640 x 480 gives scale 0.1875 and a 120
        // x 90 thumb, while 100 x 80 keeps scale 1.
        float scale = Math.min(1f, (float) WX_THUMB_MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // At least 1 pixel on each side, so a very thin image still gets a valid size.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, width, height, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        // When the size is unchanged, createScaledBitmap can return the same bitmap, so this check
        // keeps the caller's bitmap from being recycled.
        if (thumb != bitmap) {
            thumb.recycle();
        }
        return out.toByteArray();
    }
}
