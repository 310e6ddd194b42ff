/*
 * Measures and clears cache files. Both the size and delete methods walk directories recursively,
 * and FormetFileSize turns a byte total into a short label.
 */
package com.obletec.cmlearning.util;

import java.io.File;
import java.util.Locale;

/**
 * 文件工具类，用于缓存大小的统计和清理
 */
public class FileUtils {

    /**
     * 文件或目录（含全部子目录）的字节数
     */
    public static long getFileSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null when the directory cannot be read, which counts as zero bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * 字节数转为B、KB、MB、GB显示
     */
    public static String FormetFileSize(long size) {
        if (size < 1024) {
            // For example, 500 gives 500B, 1536 gives 1.50KB and 3145728 gives 3.00MB; Locale.US
            // keeps the decimal point a dot.
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        } else {
            return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * 删除文件；目录则删除其下全部内容，目录本身保留。null时不做任何事
     */
    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Each child directory is emptied first, because File.delete fails on a
                    // directory that still has content.
                    deleteFile(child);
                    child.delete();
                }
            }
        } else {
            file.delete();
        }
    }
}
