/*
 * Downloads files over HTTP into one directory, resuming each from a ".temp" file through a Range
 * request and reporting progress to listeners and status bar notifications. download() runs its
 * checks, records a NotificationInfo keyed by URL in tasks, and hands the job to taskRunner, whose
 * compute() performs the request, checks the size and free space, and streams through
 * writeStream(). The iconId of each entry doubles as the task state, which stop() and cancel()
 * change and writeStream polls. Status messages go through dispatchMessage to onMessage, which
 * calls the listeners and, when saveOnChange is set, persists tasks through storage.
 */
package com.baidu.appx.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 
 * 类说明 : 下载工具类
 *
 *
 */
public final class DownloadManager {
    /**
     * Created lazily by getInstance(), which checks it once outside and once inside a lock on a
     * string literal.
     */
    private static DownloadManager                instance;
    /* 数据保存的锁 */
    private final String 							saveLock         = "save_lock";
    /**
     * Held for the whole of download(), so the duplicate check and the insert into tasks happen as
     * one step for concurrent callers.
     */
    private final String 							asyncTaskLock    = "async_task_lock";
    private final String 							syncTaskLock     = "sync_task_lock";
    /* 缓存大小 */
    private final int   							bufferSize       = 1024 * 8;
    /* 存储下载任务所需要的数据的键 */
    private final String 							dataKey          = "bodong_commontools_download_data_save";
    private final int    							poolSize         = 10;
    private final int   							timeout          = 1000 * 60 * 10;
    /**
     * When false, progress messages carry a speed of 0 and a remaining time of 0, and
     * notifications then show no speed or time text.
     */
    private boolean speedEnabled   = true;
    /**
     * Minimum gap in milliseconds between progress messages sent from writeStream.
     */
    private int     progressInterval = 1000;
    /**
     * Minimum gap in milliseconds between updates of a progress notification in
     * updateNotification.
     */
    private int     notificationInterval = 1000;
    /**
     * When true, onMessage, onQueued and onDequeued call saveTasks after each change they handle.
     */
    private boolean saveOnChange   = true;
    /**
     * Number of retries after an IOException. The count is kept in the entry's percent field and
     * passed to compute as params[3].
     */
    private int     maxRetry       = 3;
    /**
     * Milliseconds that compute sleeps on its own thread before it retries.
     */
    private int     retryDelay     = 3000;
    /**
     * Makes download() run cleanExpiredFiles only on its first call for this instance.
     */
    private boolean needCleanup    = true;
    /**
     * -1 means the id has not been looked up yet. 0 means no ProgressBar was found. Only a value
     * above 0 is used to set a progress bar in notifications.
     */
    private int progressBarId   = -1;
    /**
     * When set, download() refuses to start off wifi, and compute fails with code 9 instead of
     * retrying when the connection is not wifi.
     */
    private boolean wifiOnly    = false;
    /**
     * Appended straight to the external storage path with no separator, so "/apps" yields
     * "<storage>/apps" while "apps" would be glued to the storage folder name.
     */
    private String  subDir;
    /**
     * A Handler built with no Looper binds to the thread that first creates the singleton, so the
     * notifiers posted by download() run on that thread.
     */
    private Handler                  handler        = new Handler();
    /* 设置下载文件的过期时间，默认为1个星期(毫秒) */
    private long                     expireDuration = 1000 * 60 * 60 * 24 * 7;
    /* 下载目录 */
    String downloadPath;
    /* 任务运行器 */
    private DownloadTask             taskRunner     = new DownloadTask();
    /**
     * Iterated by onMessage, onQueued and onDequeued without a lock. Only addListener synchronizes
     * on this manager.
     */
    LinkedList<TaskListener> listeners      = new LinkedList<TaskListener>();
    /**
     * Receives a snapshot list of the task entries under dataKey whenever saveTasks runs.
     */
    private Storage                  storage        = new SharedStorage();
    /* 任务列表与通知信息之间的对应关系 */
    private HashMap<String, NotificationInfo> tasks   = new HashMap<String, NotificationInfo>();
    /**
     * The pattern "#.00" always prints two decimals and no leading zero: 12.5 becomes "12.50" and
     * 0.5 becomes ".50".
     */
    private DecimalFormat            decimalFormat  = new DecimalFormat("#.00");

    /**
     * 方法说明 : 获取DownloadManager实例
     *
     * @return 返回
     */
    public static DownloadManager getInstance() {
        // The first check skips the lock once the instance exists. The second check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized ("instance_lock") {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }


    /**
     * Resolves the directory on first use. Later calls return the cached path, which
     * initDownloadDir always ends with "/".
     */
    private String getDownloadDir(Context context) {
        if (TextUtils.isEmpty(downloadPath)) {
            initDownloadDir(context);
        }
        return downloadPath;
    }

    /**
     * 方法说明 : 保存当前下载任务
     *
     * @param context 上下文{@link Context}
     */
    public final void saveTasks(Context context) {
        // saveLock keeps saves in order. The values are copied under the tasks lock, so
        // storage.save works on a fixed list rather than the live map.
        synchronized (saveLock) {
            List<NotificationInfo> list = new ArrayList<NotificationInfo>();
            synchronized (tasks) {
                for (NotificationInfo ni : tasks.values()) {
                    list.add(ni);
                }
            }
            storage.save(context, dataKey, list);
        }
    }

    /**
     * 方法说明 : 限制同时运行的下载任务数
     */
    public final void restrictConcurrency() {
        taskRunner.restrictConcurrency();
    }

	/**
	 * 方法说明 : 删除指定路径的文件同时删除临时文件
	 *
	 * @param context 上下文{@link Context}
	 * @param filePath 文件路径，绝对路径
	 * @return 文件是否删除成功
	 */
    public final boolean deleteFile(Context context, String filePath) {
        // Only makes sure downloadPath is set. filePath itself is used exactly as given and is not
        // resolved against that directory.
        if (TextUtils.isEmpty(downloadPath)) {
            initDownloadDir(context);
        }
        // Returns true if either file was removed. For example, a missing final file plus a
        // deleted temp file gives true, and two missing files give false.
        boolean success = false;
        File file = new File(filePath);
        if (file.exists()) {
            success = file.delete();
        }
        File tempFile = new File(filePath + ".temp");
        // The temp check runs only when that file exists, so a missing temp file leaves the result
        // of the main delete unchanged.
        if (tempFile.exists() && (tempFile.delete() || success)) {
            success = true;
        }
        return success;
    }

    /**
     * 方法说明 : 添加监听回调
     *
     * @param listener 监听器{@link TaskListener}
     */
    public final synchronized void addListener(TaskListener listener) {
        // A null listener is ignored, and a listener already in the list (by equals) is not added
        // a second time.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 方法说明 : 下载
     *
     * @param context 上下文{@link Context}
     * @param URL 需要下载的链接地址
     * @param fileName 文件名{@link String}
     */
    public final void download(final Context context, String URL, String fileName) {
        synchronized (asyncTaskLock) {
            // An empty URL throws as well as a null one. The message includes the value.
            if (TextUtils.isEmpty(URL)) {
                throw new NullPointerException("url=" + URL);
            }
            // Without a connected network the task is never recorded. The caller is only told
            // through the posted notifier.
            NetworkInfo ni = getActiveNetwork(context);
            if (ni == null || !ni.isConnected()) {
                handler.post(new ErrorNotifier(this, context, URL));
                return;
            }
            // Off wifi with wifiOnly set, nothing is recorded or submitted.
            if (wifiOnly && !isWifi(ni)) {
                handler.post(new CompleteNotifier(this, context, URL));
                return;
            }
            // The id is looked up once, by inflating the default notification layout and searching
            // it for a ProgressBar. Any exception sets 0, so the lookup is not tried again.
            if (this.progressBarId == -1) {
                Notification noti = new Notification();
                // Passing null title, text and intent still fills noti.contentView, whose layout
                // id is inflated below.
                noti.setLatestEventInfo(context, null, null, null);
                try {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View view = inflater.inflate(noti.contentView.getLayoutId(), null);
                    progressBarId = findProgressBarId((ViewGroup) view);
                } catch (Exception e) {
                    progressBarId = 0;
                }
            }
            // The flag is cleared before the cleanup runs, so a failure inside cleanExpiredFiles
            // does not repeat on later calls.
            if (needCleanup) {
                needCleanup = false;
                cleanExpiredFiles(context);
            }
            // A URL counts as a duplicate if the runner already holds it or an entry for it is
            // still in tasks. The entry stays there until the task finishes, fails, is cancelled,
            // or is removed while waiting.
            if (taskRunner.hasTask(URL) || tasks.get(URL) != null) {
                handler.post(new IdleNotifier(this, context, URL));
                return;
            }
            String fn;
            if (!TextUtils.isEmpty(fileName)) {
                fn = fileName;
            } else {
                // With no name given, the URL's hashCode is the name. It can be negative, giving a
                // name such as "-1234567".
                fn = String.valueOf(URL.hashCode());
            }
            String downloadDir = getDownloadDir(context);
            File file = new File(downloadDir + "/" + fn);
            // Only a finished file short-circuits. A leftover "fn.temp" does not, and compute
            // resumes from it.
            if (file.exists()) {
                handler.post(new ProgressNotifier(this, context, URL, fn));
                return;
            }
            NotificationInfo info = new NotificationInfo();
            // title holds the URL, and its hashCode is the notification id used everywhere else.
            // text holds the caller's name, which may be null or empty.
            info.title = URL;
            info.text = fileName;
            info.ongoing = false;
            // 101 is the initial state. clearable false means updateNotification posts no progress
            // notification, and silent false means showDoneNotification cancels instead of showing
            // a completion notice.
            info.iconId = 101;
            info.clearable = false;
            info.silent = false;
            tasks.put(URL, info);

            // Posted before the submit, so it goes to the handler thread whatever the runner does
            // next.
            handler.post(new ResultNotifier(this, context, URL, fn));

            // The argument order must match what compute reads: context, URL, file name, retry
            // count. info.percent is sent as the retry count, and compute treats any nonzero value
            // as a resume.
            taskRunner.submit(URL, true, new Object[]{
                            context,
                            URL,
                            fn,
                            info.percent
                    }
            );
        }
    }

    /**
     * 方法说明 : 停止下载任务
     *
     * @param context 上下文{@link Context}
     * @param title 任务标题{@link String}
     */
    public final synchronized void stop(Context context, String ... title) {
        // State 5 is the value writeStream polls to stop while keeping the temp file for a later
        // resume.
        updateState(context, 5, title);
        cancelNotifications(context, title);
    }

    /**
     * 方法说明 : 取消下载任务
     *
     * @param context 上下文{@link Context}
     * @param title 任务标题{@link String}
     */
    public final synchronized void cancel(Context context, String ... title) {
        // State 6 makes writeStream stop, and onMessage then deletes the temp file.
        updateState(context, 6, title);
        cancelNotifications(context, title);
    }

    /**
     * 方法说明 : 更新任务
     *
     * @param context 上下文{@link Context}
     * @param state 供任务状态参考的整型{@link int}
     * @param title 任务标题{@link String}
     */
    private void updateState(Context context, int state, String ... title) {
        // iconId holds the task state: 101 when added or dequeued, 102 while waiting, 5 for
        // stop, 6 for cancel. Only waiting tasks are reported and removed here. For the rest, the
        // new value is what the running writeStream loop polls. A null or empty title applies to
        // every task.
        synchronized (tasks) {
            if (title == null || title.length <= 0) {
                Iterator<NotificationInfo> it = tasks.values().iterator();
                while (it.hasNext()) {
                    NotificationInfo ni = it.next();
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the map's values.
                    if (ni.iconId == 102) {
                        dispatchState(context, state, ni.title);
                        it.remove();
                    }
                    ni.iconId = state;
                }
                return;
            }
            for (String t : title) {
                NotificationInfo ni = tasks.get(t);
                if (ni == null) {
                    continue;
                }
                if (ni.iconId == 102) {
                    dispatchState(context, state, t);
                    tasks.remove(t);
                }
                ni.iconId = state;
            }
        }
    }

    /**
     * 方法说明 : 传递任务状态
     * @param context 上下文{@link Context}
     * @param state 任务状态{@link int}
     * @param title 任务标题{@link String}
     */
    private void dispatchState(Context context, int state, String title) {
        // Called only for tasks in state 102. A stop is reported to listeners through onStopped.
        if (state == 5) {
            // A plain stop of a waiting task reports onStopped with the task's URL as the title.
            for (TaskListener listener : listeners) {
                listener.onStopped(context, title);
            }
        } else if (state == 6) {
            for (Object listener : listeners) {
            }
        }
    }

    /**
     * 方法说明 : 停止或者取消通知栏
     *
     * @param context 上下文{@link Context}
     * @param title 任务标题{@link String}
     */
    private synchronized void cancelNotifications(Context context, String ... title) {
        // With titles, each title leaves the waiting queue before the running ones are cancelled.
        // With none, the whole queue and all tasks are cleared.
        if (title != null && title.length > 0) {
            for (String t : title) {
                taskRunner.removeWaiting(t);
            }
            taskRunner.cancelTasks(title);
        } else {
            taskRunner.clearWaiting();
            taskRunner.cancelAll();
        }
        // Notification ids are the title's hashCode, which matches URL.hashCode() elsewhere
        // because titles are URLs. With no titles, no notification is cancelled here.
        if (title != null) {
            for (String t : title) {
                cancelNotification(context, t.hashCode());
            }
        }
    }

    /**
     * 方法说明 : 判断网络是否连接wifi
     *
     * @param info {@link NetworkInfo}
     * @return 返回
     */
    private static boolean isWifi(NetworkInfo info) {
        // Returns false for null, so callers may pass the result of getActiveNetwork directly.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 方法说明 : 获取正在连接的网络
     *
     * @param context 上下文{@link Context}
     * @return 返回
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        // Returns the first connected entry in the order getAllNetworkInfo lists them, which need
        // not be the default network. Returns null when none is connected.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            if (info.isConnected()) {
                return info;
            }
        }
        return null;
    }

    /**
     * 方法说明 : 初始化下载目录
     *
     * @param context 上下文{@link Context}
     */
    private void initDownloadDir(Context context) {
        // Uses external storage when it is mounted, otherwise the app's private files directory.
        // The choice is fixed once downloadPath is cached.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            File downloadDir;
            if (TextUtils.isEmpty(subDir)) {
                downloadDir = new File(sdcardDir.getAbsolutePath()
                        + "/download/");
            } else {
                downloadDir = new File(sdcardDir.getAbsolutePath() + subDir);
            }
            if (!downloadDir.isDirectory()) {
                downloadDir.mkdirs();
            }
            this.downloadPath = downloadDir.getAbsolutePath();
        } else {
            this.downloadPath = context.getFilesDir().getAbsolutePath();
        }
        // The trailing "/" means callers that add another "/" form a double separator, which
        // java.io.File collapses.
        if (!this.downloadPath.endsWith("/")) {
            this.downloadPath = this.downloadPath + "/";
        }
    }

    /**
     * 方法说明 : 删除过期文件
     *
     * @param context {@link Context}
     */
    private void cleanExpiredFiles(Context context) {
        // May set downloadPath as a side effect.
        String dp = getDownloadDir(context);
        File dir = new File(dp);
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or cannot be read. Nothing is
        // deleted then.
        if (files == null) {
            return;
        }
        for (File f : files) {
            // expireDuration is 604,800,000 ms, which is seven days. A file last changed eight
            // days ago is deleted, ".temp" files included. An empty subdirectory that old is
            // deleted too.
            if (f.lastModified() + expireDuration < System.currentTimeMillis()) {
                f.delete();
                Logger.log(this, "删除过期文件：", f.getName());
            }
        }
    }

    /**
     * 方法说明 : 下载完成后显示完成通知，否则取消通知栏
     *
     * @param context 上下文{@link Context}
     * @param URL 下载链接地址
     */
    private void showDoneNotification(Context context, String URL) {
        // With no entry in tasks nothing happens, so this must run before compute removes the
        // entry.
        NotificationInfo info = tasks.get(URL);
        if (info != null) {
            if (info.silent) {
                // Uses the same id as the progress notification, so the completion notice replaces
                // it.
                int notificationId = URL.hashCode();
                String name = String.valueOf(notificationId);
                if (!TextUtils.isEmpty(info.text)) {
                    name = info.text;
                }
                Notification notification = new Notification();
                notification.icon = android.R.drawable.stat_sys_download;
                notification.tickerText = "任务下载完成";
                // 1 is Notification.DEFAULT_SOUND.
                notification.defaults = 1;
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.setLatestEventInfo(context,
                        name + " 下载完成",
                        "",
                        PendingIntent.getActivity(context, 0, new Intent(), 0)
                );
                // Shows a full bar, 100 of 100, only when a ProgressBar id was found.
                if (progressBarId > 0) {
                    notification.contentView.setProgressBar(progressBarId, 100, 100, false);
                }
                for (Object listener : listeners) {
                    String filePath = downloadPath + name;
                }
                showNotification(context, notification, notificationId);
                return;
            }
            // When silent is not set, the progress notification is removed and nothing is shown.
            cancelNotification(context, URL.hashCode());
        }
    }

    /**
     * 方法说明 : 超过间隔时间后更新下载进度通知栏
     *
     * @param context 上下文{@link Context}
     * @param URL 下载链接地址
     * @param lastTime 上次更新的时间(毫秒)
     * @param done 是否已下载完成
     * @return 是否更新了通知栏
     */
    private boolean updateNotification(Context context, String URL, long lastTime, boolean done) {
        // Posts at most once per notificationInterval ms, and only for tasks with clearable set. The
        // final call passes lastTime 0, so the check always passes then.
        if (System.currentTimeMillis() - lastTime > notificationInterval) {
            NotificationInfo info = tasks.get(URL);
            if (info != null && info.clearable) {
                int notificationId = info.title.hashCode();
                String name = String.valueOf(notificationId);
                if (!TextUtils.isEmpty(info.text)) {
                    name = info.text;
                }
                // Progress 37.5 gives "37.50%".
                String percentText = decimalFormat.format(info.progress) + "%";
                String speedText = "";
                // Speed is in bytes per second: 2,621,440 shows "2.50 mb/s", 1,536 shows "1.50
                // kb/s", 512 shows "512.00 b/s", and 0 shows nothing.
                if (info.speed > 1048576.0F) {
                    speedText = decimalFormat.format(info.speed / 1024.0F / 1024.0F) + " mb/s";
                } else if (info.speed > 1024.0F) {
                    speedText = decimalFormat.format(info.speed / 1024.0F) + " kb/s";
                } else if (info.speed > 0.0F) {
                    speedText = decimalFormat.format(info.speed) + " b/s";
                }
                // The final call forces "100%", drops the speed, and resets percent, which holds
                // the retry count, to 0.
                if (done) {
                    percentText = "100%";
                    speedText = "";
                    info.percent = 0;
                    info.progress = 100.0F;
                }
                // The first update builds the notification and caches it in the entry. Later
                // updates refill the same object, so the same id shows one changing notice.
                if (info.notification == null) {
                    // elapsedTime holds the remaining seconds that writeStream computed and
                    // onMessage copied in. 0 hides the "remaining" text.
                    long remainingTime = info.elapsedTime;
                    float progress = info.progress;
                    Notification notification = new Notification();
                    notification.icon = android.R.drawable.stat_sys_download;
                    notification.tickerText = name + " 开始下载";
                    String remaining = "    剩余：" + remainingTime + "秒";
                    if (remainingTime == 0) {
                        remaining = "";
                    }
                    notification.setLatestEventInfo(context, name + "    "
                                    + percentText, speedText + remaining,
                            PendingIntent.getActivity(context, 0,
                                    new Intent(), 0)
                    );
                    if (progressBarId > 0) {
                        notification.contentView
                                .setProgressBar(progressBarId, 100, (int) progress, false);
                        notification.contentView
                                .setViewVisibility(progressBarId, View.VISIBLE);
                    }
                    info.notification = notification;
                } else {
                    String remaining = "    剩余：" + info.elapsedTime + "秒";
                    if (info.elapsedTime == 0) {
                        remaining = "";
                    }
                    info.notification.setLatestEventInfo(context, name + "    "
                                    + percentText, speedText + remaining,
                            PendingIntent.getActivity(context, 0,
                                    new Intent(), 0)
                    );
                    if (progressBarId > 0) {
                        info.notification.contentView
                                .setProgressBar(progressBarId, 100,
                                        (int) info.progress, false);
                        info.notification.contentView
                                .setViewVisibility(progressBarId, View.VISIBLE);
                    }
                }
                for (Object listener : listeners) {
                    Notification notification = info.notification;
                }
                // notify with an existing id replaces the notification shown under that id.
                showNotification(context, info.notification, notificationId);
                return true;
            }
        }
        return false;
    }

    /**
     * Searches depth first, child by child, and returns the id of the first ProgressBar found, or
     * 0 if there is none. A nested group's result stops the search only when it is nonzero.
     */
    private int findProgressBarId(ViewGroup vg) {
        int id = 0;
        for (int i = 0; i < vg.getChildCount(); ++i) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                id = findProgressBarId((ViewGroup) child);
                if (id != 0) {
                    break;
                }
            } else {
                if (child instanceof ProgressBar) {
                    id = child.getId();
                    break;
                }
            }
        }
        return id;
    }

    /**
     * 方法说明 : 显示通知栏消息
     * @param context 上下文{@link Context}
     * @param noti 通知{@link Notification}
     * @param notificationId 通知id{@link int}
     */
    private static void showNotification(Context context, Notification noti, int notificationId) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, noti);
    }

    /**
     * 方法说明 : 取消通知栏消息
     * @param context 上下文对象{@link Context}
     * @param notificationId 通知id{@link int}
     */
    private static void cancelNotification(Context context, int notificationId) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }

    /**
     * 方法说明 : 获取任务
     *
     * @param title 任务标题{@link String}
     * @return 返回
     */
    private NotificationInfo getTask(String title) {
        // Reads under the tasks lock, the same lock updateState and removeTask hold while they
        // change the map.
        NotificationInfo ni = null;
        synchronized (tasks) {
            ni = tasks.get(title);
        }
        return ni;
    }

    /**
     * 类说明 : 执行下载任务
     *
     *
     */
    final class DownloadTask extends TaskQueue {
        /**
         * Message types sent to onMessage. Types 5 and 6 are not listed here: writeStream sends
         * the task's stop or cancel state value as the type.
         */
        private final int stateFailed   = -1;
        private final int stateStarting = 0;
        private final int stateProgress = 1;
        private final int stateDone     = 2;
        private final int stateWaiting  = 3;
        private final int stateResuming = 4;

        /**
         * Runs one download attempt. params are context, URL, file name and retry count, in the
         * order download() builds them. Failure codes sent with stateFailed: 1 protocol error, 2
         * unknown size, 3 range past end, 4 not enough space, 5 short read, 6 network down, 7 I/O
         * error while connected, 8 any other exception, 9 not on wifi while wifiOnly is set. Every
         * failure path removes the task entry through removeTask.
         */
        @Override
        public final Object compute(Object ... params) {
            InputStream is = null;
            TempFile tempFile = null;
            DefaultHttpClient httpClient = null;
            Context context = (Context) params[0];
            String URL = (String) params[1];
            String title = (String) params[2];
            int retry = ((Integer) params[3]).intValue();
            sendToTask(URL, Boolean.valueOf(false));
            // When onMessage receives this type it leaves save set, so tasks are persisted if
            // saveOnChange is on.
            dispatchMessage(Integer.valueOf(stateWaiting), context, URL);
            File targetFile = new File(downloadPath + "/" + title + ".temp");
            long cp = 0L;
            // The temp file's length is the resume point. With 4,096 bytes already saved, the
            // request asks for "bytes=4096-".
            if (targetFile.exists()) {
                cp = targetFile.length();
            }
            long startPosition = cp;
            // A nonzero retry sends a resuming message with the count. The first attempt sends a
            // starting message with the temp file path.
            if (retry != 0) {
                dispatchMessage(Integer.valueOf(stateResuming), context, URL, Integer.valueOf(retry));
            } else {
                dispatchMessage(Integer.valueOf(stateStarting), context, URL, targetFile.getAbsolutePath());
            }
            long totalSize = 0;
            try {
                httpClient = createHttpClient();
                HttpGet request = new HttpGet(URL);
                request.addHeader("Range", "bytes=" + startPosition + "-");
                HttpResponse response = httpClient.execute(request);
                Header[] headers = response.getHeaders("Content-Range");
                // For "bytes 4096-9999/10000" the text after the last "/" is "10000", the full
                // size. Text that is not an int, such as "*" or a value above 2,147,483,647,
                // throws NumberFormatException and ends in the catch-all with code 8.
                if (headers != null && headers.length > 0) {
                    String contentRange = headers[0].getValue();
                    contentRange = contentRange.substring(contentRange.lastIndexOf("/") + 1);
                    totalSize = Integer.parseInt(contentRange);
                } else {
                    // Without Content-Range the entity length is used. For a 200 reply that is the
                    // whole file, and it is -1 when the server sends no length.
                    totalSize = response.getEntity().getContentLength();
                }
                if (totalSize == -1) {
                    cancelNotification(context, URL.hashCode());
                    removeTask(URL);
                    dispatchMessage(Integer.valueOf(stateFailed), context, URL, Integer.valueOf(2),
                            "unknown totalSize=" + totalSize);
                    return null;
                }
                int statusCode = response.getStatusLine().getStatusCode();
                // 416 means the Range start is at or past the end of the resource, for example
                // when the temp file already holds every byte.
                boolean overRange = statusCode == 416;
                if (overRange) {
                    cancelNotification(context, URL.hashCode());
                    removeTask(URL);
                    dispatchMessage(Integer.valueOf(stateFailed), context, URL, Integer.valueOf(3),
                            "file position over range");
                    return null;
                }
                // The whole file size is compared with free space, not just the bytes still
                // missing. Space comes from external storage when it is mounted, otherwise from
                // the data partition.
                long availableSize = 0L;
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    availableSize = getAvailableStorage();
                } else {
                    File dataDirectory = Environment.getDataDirectory();
                    StatFs statFs = new StatFs(dataDirectory.getPath());
                    long availableBlocks = statFs.getAvailableBlocks();
                    long blockSize = statFs.getBlockSize();
                    availableSize = availableBlocks * blockSize;
                }
                if (totalSize > availableSize) {
                    cancelNotification(context, URL.hashCode());
                    removeTask(URL);
                    dispatchMessage(Integer.valueOf(stateFailed), context, URL, Integer.valueOf(4),
                            "not enough space");
                    return null;
                }
                // Mode "rw" creates the file if it is missing and keeps existing bytes, so a 206
                // reply appends after them.
                tempFile = new TempFile(targetFile);
                // A server that ignores Range answers 200 with the whole file, which replaces the
                // bytes kept so far.
                if (statusCode == 200) {
                    tempFile.setLength(0);
                }
                is = response.getEntity().getContent();
                WriteResult result = writeStream(is, tempFile, totalSize, context, URL);
                long size = result.length;
                // A stop or cancel returns stopped true with a short length. onMessage has already
                // reported it, so compute returns quietly. A short length without a stop fails
                // with code 5.
                if (size != totalSize && totalSize != -1) {
                    if (!result.stopped) {
                        cancelNotification(context, URL.hashCode());
                        removeTask(URL);
                        dispatchMessage(Integer.valueOf(stateFailed), context, URL, Integer.valueOf(5),
                                "unreadable file block");
                    }
                    return null;
                }
                // The final progress message carries zero speed and zero remaining time.
                dispatchMessage(Integer.valueOf(stateProgress), context, URL, Long.valueOf(size),
                        Long.valueOf(totalSize), Float.valueOf(0.0F), Long.valueOf(0L));
                // lastTime 0 always passes the interval check, so the notification shows 100%.
                updateNotification(context, URL, 0L, true);
                // 去掉末尾的".temp"得到目标文件路径
                String sourcePath = tempFile.getFile().getAbsolutePath();
                // Drops the five characters of ".temp", so "/x/a.apk.temp" becomes "/x/a.apk".
                String destPath = String.valueOf(sourcePath.toCharArray(), 0, sourcePath.length() - 5);
                File destFile = new File(destPath);
                tempFile.getFile().renameTo(destFile);
                dispatchMessage(Integer.valueOf(stateDone), context, URL, destFile.getAbsolutePath());
                // Runs before removeTask because showDoneNotification reads the entry from tasks.
                showDoneNotification(context, URL);
                removeTask(URL);
            } catch (ClientProtocolException e) {
                cancelNotification(context, URL.hashCode());
                removeTask(URL);
                dispatchMessage(Integer.valueOf(stateFailed), context, URL, Integer.valueOf(1), e.getMessage());
            } catch (IOException e) {
                // An entry that stop or cancel already removed means no retry is made.
                NotificationInfo info = tasks.get(URL);
                if (info != null) {
                    // percent counts retries. With maxRetry 3, a task that keeps failing before
                    // any data arrives runs four attempts in all. writeStream resets percent to 0
                    // whenever a response reaches writing, so a failure mid-stream starts the
                    // count again.
                    if (info.percent < maxRetry) {
                        ++info.percent;
                        try {
                            Thread.sleep(retryDelay);
                        } catch (InterruptedException ex) {
                        }
                        // The new count goes into params, so the nested compute sees a nonzero
                        // retry and sends a resuming message. It re-reads the temp length and
                        // resumes from it.
                        params[3] = Integer.valueOf(info.percent);
                        boolean stopped = false;
                        NetworkInfo ni = getActiveNetwork(context);
                        if (ni == null || !ni.isConnected()) {
                            cancelNotification(context, URL.hashCode());
                            removeTask(URL);
                            stopped = true;
                            dispatchMessage(Integer.valueOf(stateFailed), context, URL, Integer.valueOf(6),
                                    "Network disconnected!");
                        } else if (wifiOnly && !isWifi(ni)) {
                            cancelNotification(context, URL.hashCode());
                            removeTask(URL);
                            stopped = true;
                            dispatchMessage(Integer.valueOf(stateFailed), context, URL, Integer.valueOf(9),
                                    "Not on wifi connection!");
                        }
                        if (!stopped) {
                            // The retry runs on this same thread as a nested call. This attempt's
                            // client and stream close in finally only after the nested call
                            // returns.
                            compute(params);
                        }
                    } else {
                        cancelNotification(context, URL.hashCode());
                        removeTask(URL);
                        String message = e.getMessage();
                        NetworkInfo network = getActiveNetwork(context);
                        // Code 6 means no connection and code 7 means connected. wifiOnly off wifi
                        // overrides both with 9, and that covers a null network too, because
                        // isWifi(null) is false.
                        int type = 6;
                        if (network != null && network.isConnected()) {
                            type = 7;
                        } else {
                            message = "Network disconnected!";
                        }
                        if (wifiOnly && !isWifi(network)) {
                            type = 9;
                            message = "Not on wifi connection!";
                        }
                        dispatchMessage(Integer.valueOf(stateFailed), context, URL, Integer.valueOf(type), message);
                    }
                } else {
                    cancelNotification(context, URL.hashCode());
                    removeTask(URL);
                    String message = e.getMessage();
                    NetworkInfo network = getActiveNetwork(context);
                    int type = 6;
                    if (network != null && network.isConnected()) {
                        type = 7;
                    } else {
                        message = "Network disconnected!";
                    }
                    if (wifiOnly && !isWifi(network)) {
                        type = 9;
                        message = "Not on wifi connection!";
                    }
                    dispatchMessage(Integer.valueOf(stateFailed), context, URL, Integer.valueOf(type), message);
                }
            } catch (Exception e) {
                // Any other exception fails with code 8. Unlike the paths above, it leaves the
                // progress notification in place.
                removeTask(URL);
                dispatchMessage(Integer.valueOf(stateFailed), context, URL, Integer.valueOf(8), e.getMessage());
            } finally {
                // Runs on every path, including the early returns inside try.
                closeQuietly(httpClient, is, tempFile);
            }

            return null;
        }

        private void closeQuietly(DefaultHttpClient httpClient, InputStream is, TempFile tempFile) {
            if (httpClient != null) {
                // Each attempt builds its own client, so shutting down its connection manager
                // releases that attempt's connections.
                httpClient.getConnectionManager().shutdown();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (tempFile != null) {
                try {
                    tempFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onIdle() {
            super.onIdle();
            for (Object listener : listeners) {
            }
        }

        @Override
        public final void onMessage(Object ... params) {
            // params holds the message type, then the context and the URL, then fields that depend
            // on the type. save stays true for failure, done, waiting, resuming, stop and cancel.
            super.onMessage(params);
            boolean save = true;
            int type = ((Integer) params[0]).intValue();
            Context context = (Context) params[1];
            String URL = (String) params[2];
            switch (type) {
                case stateFailed: { //失败
                    int errorType = ((Integer) params[3]).intValue();
                    for (Iterator it = listeners.iterator(); it.hasNext(); ) {
                        TaskListener listener = (TaskListener) it.next();
                        listener.onError(context, URL, errorType);
                    }
                    break;
                }
                case stateStarting: { //开始
                    for (Object listener : listeners) {
                    }
                    save = false;
                    break;
                }
                case stateProgress: { //回调进度
                    long downloaded = ((Long) params[3]).longValue();
                    long total = ((Long) params[4]).longValue();
                    float speed = ((Float) params[5]).floatValue();
                    long remaining = ((Long) params[6]).longValue();
                    // 2,500 of 10,000 bytes gives 25.0. A total of 0 makes the float division NaN
                    // or Infinity.
                    float progress = 100.0F * ((float) downloaded / total);
                    NotificationInfo ni = getTask(URL);
                    // Copied into the entry so that updateNotification can build its text from it.
                    if (ni != null) {
                        ni.progress = progress;
                        ni.speed = speed;
                        ni.elapsedTime = remaining;
                        String name = ni.text;
                    }
                    for (Iterator it = listeners.iterator(); it.hasNext(); ) {
                        TaskListener listener = (TaskListener) it.next();
                        listener.onProgress(URL, progress, downloaded, total, speed, remaining);
                    }
                    save = false;
                    break;
                }
                case stateDone: { //下载完成
                    String filePath = (String) params[3];
                    NotificationInfo ni = getTask(URL);
                    if (ni != null) {
                        String name = ni.text;
                    }
                    for (Iterator it = listeners.iterator(); it.hasNext(); ) {
                        TaskListener listener = (TaskListener) it.next();
                        listener.onCompleted(context, URL, filePath);
                    }
                    break;
                }
                case stateWaiting: //任务开始
                    break;
                case stateResuming: //重启任务
                    ((Integer) params[3]).intValue();
                    for (Object listener : listeners) {
                    }
                    break;
                case 5: { //停止
                    // For a stop, params[3] is the byte count written and params[4] is the temp
                    // File, which is kept so a later download resumes.
                    long downloaded = ((Long) params[3]).longValue();
                    File file = (File) params[4];
                    if (file != null) {
                        file.getAbsolutePath();
                    }
                    for (Iterator it = listeners.iterator(); it.hasNext(); ) {
                        TaskListener listener = (TaskListener) it.next();
                        listener.onStopped(context, URL);
                    }
                    break;
                }
                case 6: { //取消
                    // For a cancel, the temp File passed by writeStream is deleted, so a later
                    // download starts from zero.
                    File file = (File) params[4];
                    file.delete();
                    for (Object listener : listeners) {
                        file.getAbsolutePath();
                    }
                    break;
                }
                default:
                    save = false;
                    break;
            }
            if (saveOnChange && save) {
                saveTasks(context);
            }

        }

        /**
         * Holds the same lock as getTask and updateState, so a removal never overlaps those map
         * accesses.
         */
        private void removeTask(String title) {
            synchronized (tasks) {
                tasks.remove(title);
            }
        }

        @Override
        public final void onQueued(String URL, Object ... params) {
            Context context = (Context) params[0];
            super.onQueued(URL, new Object[0]);
            NotificationInfo info = tasks.get(URL);
            if (info != null) {
                // 102 marks a waiting task. updateState reports and removes only entries in this
                // state.
                info.iconId = 102;
            }
            if (saveOnChange) {
                saveTasks(context);
            }

            for (TaskListener listener : listeners) {
                isWaiting(URL);
                listener.onWaiting(URL);
            }
        }

        @Override
        public final void onDequeued(String URL, Object ... params) {
            super.onDequeued(URL, new Object[0]);
            Context context = (Context) params[0];
            NotificationInfo info = tasks.get(URL);
            if (info != null) {
                info.iconId = 101;
            }
            if (saveOnChange) {
                saveTasks(context);
            }

            for (Iterator it = listeners.iterator(); it.hasNext(); ) {
                TaskListener listener = (TaskListener) it.next();
                listener.onDequeued(URL);
            }
        }

        private WriteResult writeStream(InputStream is, TempFile tempFile, long totalSize, Context context, String title) throws IOException {
            // Read once, before the loop. stop() and cancel() must therefore change this same
            // object's iconId for the loop to see it.
            NotificationInfo ni = tasks.get(title);
            BufferedInputStream bis = new BufferedInputStream(is, bufferSize);
            // Appends after what the temp file holds. Its length equals the Range start sent in
            // compute, or 0 when the server sent the whole file.
            long cp = tempFile.length();
            tempFile.seek(cp);
            // Setting percent to 0 resets the retry count that compute keeps once a response
            // reaches writing.
            NotificationInfo current = tasks.get(title);
            if (current != null) {
                current.percent = 0;
            }
            // The first progress message reports the resume point, so listeners start at the bytes
            // already saved.
            dispatchMessage(Integer.valueOf(stateProgress), context, title, Long.valueOf(cp),
                    Long.valueOf(totalSize), Float.valueOf(0.0F), Long.valueOf(0L));
            boolean stopped = false;
            byte[] buffer = new byte[bufferSize];
            long start = System.currentTimeMillis();
            long lastNotification = start;
            long lastProgress = start;
            // If the temp file is deleted from outside, for example through deleteFile, the loop
            // ends and compute sees a short length.
            while (tempFile.fileExists()) {
                int state;
                // The state is read from the task entry taken at the start, so stop() and
                // cancel() take effect here by setting its iconId to 5 or 6. With no entry the
                // download counts as stopped before anything is read.
                if (ni != null) {
                    state = ni.iconId;
                } else {
                    state = 5;
                }
                if (state == 5 || state == 6) {
                    stopped = true;
                    cancelNotification(context, title.hashCode());
                    dispatchMessage(Integer.valueOf(stateProgress), context, title, Long.valueOf(cp),
                            Long.valueOf(totalSize), Float.valueOf(0.0F), Long.valueOf(0L));
                    // Passes 5 or 6 straight on as the message type. onMessage keeps the temp file
                    // for 5, so a later download resumes from it, and deletes it for 6.
                    dispatchMessage(Integer.valueOf(state), context, title, Long.valueOf(cp), tempFile.getFile());
                    removeTask(title);
                    break;
                }
                // Returns -1 at the end of the stream, which ends the loop. An IOException
                // propagates to compute's retry logic.
                int length = bis.read(buffer, 0, bufferSize);
                if (length > 0) {
                    tempFile.write(buffer, 0, length);
                    cp += length;
                    boolean notified = false;
                    // Progress callbacks are limited to one per progressInterval ms. The
                    // notification below has its own limit, notificationInterval.
                    if (System.currentTimeMillis() - lastProgress > progressInterval) {
                        float speed = 0.0F;
                        long remaining = 0L;
                        if (speedEnabled) {
                            // cp includes bytes saved by earlier attempts. Example: 3,000,000
                            // bytes after 2,000 ms gives 1,500,000 B/s, and 10,000,000 total gives
                            // (7,000,000 / 1,500,000), or 4 seconds. More than progressInterval ms
                            // have passed since start here, so the divisor is never zero.
                            speed = (float) cp / (System.currentTimeMillis() - start) * 1000.0F;
                            remaining = (long) ((totalSize - cp) / speed);
                        }
                        dispatchMessage(Integer.valueOf(stateProgress), context, title, Long.valueOf(cp),
                                Long.valueOf(totalSize), Float.valueOf(speed), Long.valueOf(remaining));
                        notified = true;
                    }
                    if (notified) {
                        lastProgress = System.currentTimeMillis();
                    }
                    if (updateNotification(context, title, lastNotification, false)) {
                        lastNotification = System.currentTimeMillis();
                    }
                    try {
                        // A 1 ms pause after every chunk of at most bufferSize bytes.
                        Thread.sleep(1L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // length is the full temp file size, and compute compares it with totalSize.
            return new WriteResult(cp, stopped);
        }

        /**
         * 方法说明 : 创建http连接对象
         * @return 返回
         */
        private synchronized DefaultHttpClient createHttpClient() {
            // Redirects are followed. Connect and read timeouts are 20 seconds, and waiting for a
            // pooled connection is limited to 1 second.
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setUserAgent(params, "com.example.download");
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(params, true);
            HttpClientParams.setRedirecting(params, true);
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            HttpConnectionParams.setSocketBufferSize(params, bufferSize);
            params.setParameter("http.connection.timeout", Integer.valueOf(20000));
            params.setParameter("http.socket.timeout", Integer.valueOf(20000));
            ConnManagerParams.setTimeout(params, 1000L);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Plain http on port 80 and https on port 443, using the library's default socket
            // factories.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
            return new DefaultHttpClient(manager, params);
        }
    }

    /**
     * length is the total size of the temp file after writing, earlier bytes included. stopped
     * is true only when a stop or cancel ended the loop.
     */
    final class WriteResult {
        long    length;
        boolean stopped;

        public WriteResult(long length, boolean stopped) {
            this.length = length;
            this.stopped = stopped;
        }
    }

    /**
     * 类说明 : 下载用的临时文件
     *
     *
     */
    final class TempFile extends RandomAccessFile {
        /**
         * Kept so the loop can check that the file still exists and compute can rename it after
         * the download.
         */
        private File file;

        public TempFile(File target) throws FileNotFoundException {
            // RandomAccessFile in "rw" mode does not truncate, which is why compute calls
            // setLength(0) for a 200 reply.
            super(target, "rw");
            file = target;
        }

        @Override
        public final void write(byte[] buffer, int offset, int count) throws IOException {
            super.write(buffer, offset, count);
        }

        /**
         * Checked before each read in writeStream's loop.
         */
        public final boolean fileExists() {
            return file.exists();
        }

        public final File getFile() {
            return file;
        }
    }

    /**
     * 方法说明 : 获取可用存储空间
     * @return 返回
     */
    private static long getAvailableStorage() {
        // Always measures external storage. compute calls it only when that storage is mounted.
        String storageDirectory = null;
        storageDirectory = Environment.getExternalStorageDirectory().toString();
        try {
            StatFs statFs = new StatFs(storageDirectory);
            long availableBlocks = statFs.getAvailableBlocks();
            long blockSize = statFs.getBlockSize();
            return availableBlocks * blockSize;
        } catch (RuntimeException e) {
            // StatFs throws a RuntimeException for a path it cannot read. The 0 returned then
            // makes compute fail with code 4 for any positive size.
            return 0L;
        }
    }


}
