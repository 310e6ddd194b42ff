// Stand-in for com.gensee.common.RTConstant of the GenSee live SDK, which no registry serves.
// Only LOG_DIR, the member RTLog uses, is given.
package com.gensee.common;

import android.content.Context;

import com.obletec.cmlearning.application.CMLearningApplication;

import java.io.File;

public class RTConstant {
    /**
     * Folder RTLog writes its log into, ending with a separator: "gensee/log" under the app's
     * external files dir (the app's files dir when no external storage is there).
     */
    public static final String LOG_DIR = getLogDir();

    private static String getLogDir() {
        Context context = CMLearningApplication.getContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "gensee" + File.separator + "log").getAbsolutePath() + File.separator;
    }
}
