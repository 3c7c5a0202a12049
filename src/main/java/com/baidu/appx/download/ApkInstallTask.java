/*
 * A queued task whose compute runs the given command through Runtime.exec only when external
 * storage is not mounted, ignoring any failure. Its onUpdate then starts the system
 * package-archive viewer for the APK at apkPath. The Intent carries NEW_TASK because the stored
 * context may not be an activity, plus a read grant for the file URI.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Apk安装类
 */
final class ApkInstallTask extends TaskQueue {
    private final String command;
    private final String apkPath;
    private final Context context;

    ApkInstallTask(String cmd,
            String path, 
            Context ctx) {
        this.command = cmd;
        this.apkPath = path;
        this.context = ctx;
    }

    @Override
    public final Object compute(Object... params) {
        try {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	Runtime.getRuntime().exec(command);
            }
        } catch (Exception e) {
            
        }
        return null;
    }

    @Override
    public final void onUpdate(Object result, String tag) {
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_FROM_BACKGROUND);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setAction("android.intent.action.VIEW");
        i.setDataAndType(
                Uri.fromFile(new File(apkPath)),
                "application/vnd.android.package-archive");
        context.startActivity(i);
    }
}
