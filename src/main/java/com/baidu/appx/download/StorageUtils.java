/*
 * Picks the SDK's storage root: a hidden folder on external storage when it is mounted, otherwise
 * the app's internal files directory. Properties go under that root in a per-package folder.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 存储工具类
 */
public final class StorageUtils {

    /**
     * 获取存储路径
     * @param context 上下文
     * @return 目录路径
     */
    public static String getStorageDir(Context context) {
        String storageDir = "";

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            storageDir = Environment.getExternalStorageDirectory().getPath()
                    + "/.dianjin/";
        } else {
            storageDir = context.getApplicationContext().getFilesDir()
                    .getAbsolutePath();
        }
        return storageDir;
    }

    /**
     * 获取属性存储目录
     * @param context 上下文
     * @return 路径
     */
    public static String getPropertiesDir(Context context) {
        // Appends the package name and a properties folder to the root. Apps sharing the external
        // root therefore keep separate properties directories.
        String propertiesPath = StorageUtils.getStorageDir(context)
                + File.separator
                + context.getApplicationContext().getPackageName()
                + File.separator
                + "properties/";
        return propertiesPath;
    }
}
