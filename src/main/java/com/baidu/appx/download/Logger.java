/*
 * Thin wrappers over android.util.Log at debug, info and error levels; each line is tagged with
 * the owner's simple class name.
 */
package com.baidu.appx.download;

import android.util.Log;

/**
 * Log lines tagged with the caller's class name; extra values are appended to the message.
 */
public final class Logger {

    private static String tag(Object owner) {
        return owner.getClass().getSimpleName();
    }

    private static String join(String msg, Object... args) {
        StringBuilder sb = new StringBuilder(msg);
        for (Object arg : args) {
            // Values are appended with no separator, e.g. msg "id=" and 7 give "id=7".
            sb.append(arg);
        }
        return sb.toString();
    }

    public static void debug(Object owner, String msg) {
        Log.d(tag(owner), msg);
    }

    public static void log(Object owner, String msg, Object... args) {
        Log.i(tag(owner), join(msg, args));
    }

    public static void error(Object owner, Throwable e, Object... args) {
        Log.e(tag(owner), join("", args), e);
    }
}
