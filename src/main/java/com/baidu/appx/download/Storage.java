/*
 * Has one method, save; SharedStorage stores through preferences.
 */
package com.baidu.appx.download;

import android.content.Context;

/**
 * Keeps a value under a key across restarts.
 */
public interface Storage {
    void save(Context context, String key, Object value);
}
