/*
 * Shows messages through one shared Toast, created lazily on the application context, so each new
 * text replaces the one showing instead of queueing behind it.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {

    private static Toast toast = null;

    public static void show(Context context, String str) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
        }
        toast.setText(str);
        toast.show();
    }
}
