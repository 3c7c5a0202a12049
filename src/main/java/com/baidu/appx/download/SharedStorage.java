/*
 * Implements Storage with Java serialization: the value is written to bytes, Base64-encoded on one
 * line (NO_WRAP) and stored as a string under the key in a private preferences file.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/**
 * Saves a serializable value as Base64 text in the app's SharedPreferences.
 */
public final class SharedStorage implements Storage {
    private static final String PREFS_NAME = "download_storage";

    @Override
    public void save(Context context, String key, Object value) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(value);
            oos.close();
            // commit writes at once. Any failure, such as a value that is not Serializable, is
            // logged with the key and nothing is stored.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(key, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            Logger.error(this, e, key);
        }
    }
}
