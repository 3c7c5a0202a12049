/*
 * Resolves an image by name. Type 0 reads it from the app's assets; any other type first tries a
 * cached file under the SDK storage directory and falls back to the asset of the same name.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * 广告SDK图片资源加载类.
 */
public final class DrawableLoader {

    /**
     * @param context Context
     * @param type 0 表示从assets中读取图片，其他值先从缓存路径中读取
     * @param pic_name 图片名称
     * @return 返回缓存路径中查找图片
     */
    public static Drawable loadDrawable(Context context, int type, String pic_name) {
        Drawable drawable = null;
        if (type == 0) {
            drawable = DrawableUtils.loadAssetDrawable(context, pic_name);
        } else {
            // For type 3 and "a.png" the path is the storage dir, then "apk/", then the package
            // name, then "3", then "a.png", joined by separators.
            drawable = DrawableUtils.loadFileDrawable(
                    StorageUtils.getStorageDir(context) +
                            File.separator + "apk/" +
                            context.getApplicationContext().getPackageName() +
                            File.separator + type +
                            File.separator + pic_name);
            // loadFileDrawable returns null on any failure, including a missing file, and that
            // null triggers the asset fallback.
            if (drawable == null) {
                drawable = DrawableUtils.loadAssetDrawable(context,
                        pic_name);
            }
        }
        return drawable;
    }
}
