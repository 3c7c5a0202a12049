/*
 * Saves an object to a file with Java serialization and reads it back. Errors are printed and
 * never thrown, so callers see only a missing file or a null result.
 */
package com.baidu.appx.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * 序列化
 *
 */
public final class SerializeUtil {

    /**
     * A null object writes nothing and leaves any existing file untouched.
     */
    public static void writeObject(String file, Object object) {
        if (object == null) {
            return;
        }
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        File f = new File(file);
        f.getParentFile().mkdirs();
        try {
            fos = new FileOutputStream(f);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write deletes the file, so readObject does not later meet a partial stream.
            f.delete();
        } finally {
            // The object stream is closed before the file stream underneath it, which flushes its
            // buffered bytes into the file.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the file is absent, cannot be read, holds a corrupt stream or names a
     * class that cannot be loaded.
     */
    public static Object readObject(String file) {
        Object object = null;
        if (new File(file).exists()) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                object = ois.readObject();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return object;
    }

}
