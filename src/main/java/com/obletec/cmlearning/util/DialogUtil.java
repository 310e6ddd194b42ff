/*
 * Shows a confirm dialog asking the user to log in. The positive button opens LoginActivity with
 * the same context, and cancel only dismisses. The one-argument form supplies the default message
 * resource.
 */
package com.obletec.cmlearning.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.ui.login.LoginActivity;

/**
 * 对话框工具
 */
public class DialogUtil {

    /**
     * 提示登录，确定后打开登录页面
     *
     * @param context
     */
    public static void showLoginDialog(Context context) {
        showLoginDialog(context, context.getString(R.string.account_login_dialog_message));
    }

    /**
     * 提示登录，确定后打开登录页面
     *
     * @param context
     * @param msg     提示内容
     */
    public static void showLoginDialog(final Context context, String msg) {
        // The context must be able to host a dialog, normally an Activity; the button listener
        // also captures it to start the login screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.account_go_login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginActivity.showLoginActivity(context);
            }
        });
        // A null listener makes the cancel button just dismiss the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
