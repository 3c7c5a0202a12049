/*
 * Serializable holder for a download notification's text, icon and progress numbers; the
 * Notification itself is transient, so it comes back null after deserialization.
 */
package com.baidu.appx.download;

import android.app.Notification;

public final class NotificationInfo implements java.io.Serializable {
    public String      title;
    public String      text;
    public int         iconId;
    public float       progress;
    public float       speed;
    public long        elapsedTime;
    public int         percent;
    public boolean     ongoing;
    public boolean     clearable;
    public boolean     silent;
    public transient Notification notification;
}
