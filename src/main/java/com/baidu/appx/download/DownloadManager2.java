/*
 * Keeps app-download state in three in-memory AppInfo lists (downloading, history of ended
 * downloads, and finished tasks sent to install), each mirrored to a serialized file
 * ("downloading", "history", "as") in the properties dir. A single instance wraps the lower
 * DownloadManager: its listener maps id-keyed events onto tasks, changes their state, tells
 * observers and persists. loadState reads the files once before use; addDownload, pauseDownload
 * and dismissTask drive downloads. Completed tasks move to history, installTask starts install,
 * and a package receiver marks them INSTALLED; notifications summarise counts.
 */
package com.baidu.appx.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Download manager.
 */
public class DownloadManager2{

    private final int idleFlag = 0;
    private final int activeFlag = 1;
    
    /**
     * Built lazily by getInstance.
     */
    private static DownloadManager2 instance = null;
    
    /**
     * Set only at the end of loadState; it stops a second load.
     */
    private boolean initialized = false;
    
    
    /**
     * Kept free of null and duplicate entries by addObserver; they are told in insertion order.
     */
    private List<DownloadObserver> observers = new ArrayList<DownloadObserver>();

    /**
     * Tasks whose download ended (COMPLETED or INSTALLED); persisted to "history".
     */
    private List<AppInfo> historyList = new ArrayList<AppInfo>();
    
    /**
     * Tasks queued, running, paused or failed; persisted to "downloading".
     */
    private List<AppInfo> downloadingList = new ArrayList<AppInfo>();
    
    /**
     * Package-private because SaveFinishedTask reads it when writing the "as" file.
     */
    List<AppInfo> finishedList = new ArrayList<AppInfo>();
 
    /**
     * An interface provides for notifying observed(implements {@link DownloadObserver}) task changed.
     */
    public interface DownloadObserver {
        /**
         * Receive notification on task changed
         * 
         * @param task
         *        The changed task
         */
        public void onTaskChanged(AppInfo task);
    }

    /**
     * Created in the constructor and registered with DownloadManager.
     */
    private DownloadListener listener;

    /**
     * Created and registered on first installTask.
     */
    private PackageAddedReceiver packageReceiver;

    /**
     * Runs once through getInstance, so exactly one listener is registered with DownloadManager.
     */
    private DownloadManager2() {
        DownloadManager.getInstance().restrictConcurrency();
        if (listener == null) {
            listener = new DownloadListener();
            DownloadManager.getInstance().addListener(listener);
        }
    }

    /**
     * Return the instance of {@link DownloadManager2}
     * 
     * @return The instance of {@link DownloadManager2}
     */
    public static DownloadManager2 getInstance() {
        // Checks without the lock and again inside it, so only the first caller constructs the
        // instance.
        if (instance == null) {
            synchronized (DownloadManager2.class) {
                if (instance == null) {
                    instance = new DownloadManager2();
                }
            }
        }
        return instance;
    }
    
    /**
     * Clear finished (installed) tasks
     * 
     * @param context
     *        Context
     */
    public final void clearFinished(Context context) {
        // The in-memory list is cleared at once; the empty list is written to "as" on a background
        // task.
        finishedList.clear();
        saveFinishedAsync(context);
    }

    /**
     * Add observer the object who wants to receive task change notifications
     * 
     * @param o
     *        The observer
     */
    public final synchronized void addObserver(DownloadObserver o) {
        // Null and an observer already present are both ignored.
        if (o != null) {
            if (!observers.contains(o)) {
                observers.add(o);
            }
        }
    }

    /**
     * Remove existed observer
     * 
     * @param o
     *        The observer to be removed
     */
    public final synchronized void removeObserver(DownloadObserver o) {
        observers.remove(o);
    }

    /**
     * Retrieve current downloading tasks list
     * 
     * @return The downloading tasks list
     */
    public final List<AppInfo> getDownloadingList() {
        // Returns the live list, not a copy, so a caller's changes alter the manager's state.
        return downloadingList;
    }
    
    /**
     * Retrieve current completed tasks list
     * 
     * @return The completed tasks list
     */
    public final List<AppInfo> getHistoryList() {
        // Returns the live list, not a copy.
        return historyList;
    }
    
    /**
     * Like findDownloading but without locking the list; returns the first task with that id.
     */
    private AppInfo findPending(String id) {
        for (AppInfo task : downloadingList) {
            if (TextUtils.equals(id, task.id)) {
                return task;
            }
        }
        return null;
    }
    
    /**
     * True only for a non-empty path naming an existing regular file; a directory gives false.
     */
    private static boolean isFileReady(String filePath) {
        return (!TextUtils.isEmpty(filePath)) && new File(filePath).isFile();
    }

    /**
     * Load state from cached file
     * 
     * @param context
     *        Context
     */
    public final synchronized void loadState(Context context) {
        List<AppInfo> list;
        if (!initialized) {
            // String literals are interned, so this is the same lock object SaveHistoryTask holds
            // while writing the file.
            synchronized ("history") {
                // Reads the file only when memory holds no history, so existing entries are not
                // doubled.
                if (historyList.isEmpty()) {
                    list = (List<AppInfo>) SerializeUtil.readObject(StorageUtils.getPropertiesDir(context) + "history");
                    if (list != null) {
                        historyList.addAll(list);
                    }
                }
                // Walks backwards so remove(i) never shifts an entry not yet visited; with three
                // entries, dropping index 2 leaves indexes 1 and 0 in place.
                for (int i = historyList.size() - 1; i >= 0; --i) {
                    AppInfo task = historyList.get(i);
                    // An installed package marks the task INSTALLED; otherwise it is COMPLETED and
                    // kept only while its apk file still exists.
                    if (AppInfoCache.getInstance().containsApp(context,task.packageName)) {
                        task.state = AppState.INSTALLED;
                    } else {
                        task.state = AppState.COMPLETED;
                        if (!isFileReady(task.filePath)) {
                            historyList.remove(i);
                        }
                    }
                }
            }
            // Writes the pruned history back at once, on this thread.
            saveHistory(context);
            // May call addDownload; that method locks this same instance, which this thread
            // already holds.
            restoreDownloading(context);
            // Same interned lock that SaveFinishedTask takes while writing "as".
            synchronized ("as") {
                list = (List<AppInfo>) SerializeUtil.readObject(StorageUtils.getPropertiesDir(context) + "as");
                if (list != null) {
                    finishedList.addAll(list);
                }
            }
            // Set last, so isLoaded reports false until all three lists are read.
            initialized = true;
        }
    }

    /**
     * Check if saved proerties has loaded to memory
     * 
     * @return True if cached properties has loaded in memory, false otherwise
     */
    public final boolean isLoaded() {
        return initialized;
    }

    /**
     * Receives DownloadManager events keyed by task id; ids not in downloadingList are ignored.
     */
    final class DownloadListener implements TaskListener {

        @Override
        public void onAdded(Context context, String id, String path) {
            // Records where the file is written and persists the list so the path survives a
            // restart.
            AppInfo task = findDownloading(id);
            if (task != null) {
                task.filePath = path;
                task.state = AppState.DOWNLOADING;
                notifyObservers(task);
                saveDownloading(context);
            }
        }

        @Override
        public void onDequeued(String id) {
            // Changed in memory only; the list is not saved here.
            AppInfo task = findDownloading(id);
            if (task != null) {
                task.state = AppState.DOWNLOADING;
                notifyObservers(task);
            }
        }

        @Override
        public void onStopped(Context context, String id) {
            // Saved so the paused state survives a restart; restoreDownloading does not resume
            // PAUSE tasks.
            AppInfo task = findDownloading(id);
            if (task != null) {
                task.state = AppState.PAUSE;
                notifyObservers(task);
                saveDownloading(context);
            }
        }

        @Override
        public void onProgress(String id, float progress, long transferred, long total, float avgSpeed, long time) {
            AppInfo task = findDownloading(id);
            if (task != null) {
                // The cast truncates: a progress of 42.9 is stored as 42.
                task.progress = (int) progress;
                task.transferred = transferred;
                task.total = total;
                task.avgSpeed = avgSpeed;
                task.time = time;
                notifyObservers(task);
            }
        }

        @Override
        public void onDownloaded(Context context, String id, String filePath) {
            // Moves the task into history like onCompleted, but starts no install and shows no
            // notification.
            final AppInfo task = findDownloading(id);
            if (task != null) {
                task.filePath = filePath;
                task.state = AppState.COMPLETED;
                removeDownloading(context, task);
                // The contains check keeps history free of duplicates; observers are told and
                // history saved only on the first add.
                if (!historyList.contains(task)) {
                    historyList.add(task);
                    notifyObservers(task);
                    saveHistoryAsync(context);
                }
            }
        }

        @Override
        public void onCompleted(Context context, String id, String filePath) {
            // Same move into history as onDownloaded, followed by install and notifications.
            AppInfo task = findDownloading(id);
            if (task != null) {
                task.filePath = filePath;
                task.state = AppState.COMPLETED;
                removeDownloading(context, task);
                if (!historyList.contains(task)) {
                    historyList.add(task);
                    notifyObservers(task);
                    saveHistoryAsync(context);
                }
                // Runs even when the task was already in history.
                notifyCompleted(context, task);
            }
        }

        @Override
        public void onError(Context context, String id, int errorCode) {
            AppInfo task = findDownloading(id);
            if (task != null) {
                String title = task.url;
                // Code 4 shows the storage-space message, code 6 the check-network message, any
                // other code the plain failure message; the title used is task.url.
                switch (errorCode) {
                    case 4:
                        ToastUtil.show(context, title + "下载失败，内部存储空间不足");
                        break;
                    case 6:
                        ToastUtil.show(context, title + "下载失败，请检查网络");
                        break;
                    default:
                        ToastUtil.show(context, title + "下载失败");
                        break;
                }
                // The code is kept so restoreDownloading can resume tasks that failed with code 6.
                task.state = AppState.FAILED;
                task.errorCode = errorCode;
                notifyObservers(task);
                saveDownloading(context);
            }
        }

        @Override
        public void onWaiting(String id) {
            AppInfo task = findDownloading(id);
            if (task != null) {
                // addDownload leaves a WAITTING task in that state instead of forcing DOWNLOADING.
                task.state = AppState.WAITTING;
                notifyObservers(task);
            }
        }

    }

    /**
     * Marks the history task of an app installed while the program runs INSTALLED and tells the
     * observers. Registered by the first installTask.
     */
    final class PackageAddedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // For a package: data URI the scheme-specific part is the package name; only tasks
            // already in history are matched.
            AppInfo task = findHistory(intent.getData().getSchemeSpecificPart());
            if (task != null) {
                task.state = AppState.INSTALLED;
                notifyObservers(task);
            }
        }
    }

    /**
     * Add download task
     * 
     * @param context
     *        Context
     * @param task
     *        Download task to start
     */
    public final synchronized void addDownload(Context context, AppInfo task) {
        // A null task or one with an empty id is ignored.
        if (task == null || TextUtils.isEmpty(task.id)) {
            return;
        }
        // A task not yet listed, and with no listed task sharing its id, is added as DISPLAY,
        // saved, and reported to the app list service with its type and advId.
        if (!downloadingList.contains(task)) {
            if (findPending(task.id) == null) {
                if (!downloadingList.contains(task)) {
                    downloadingList.add(task);
                    task.state = AppState.DISPLAY;
                    notifyObservers(task);
                    saveDownloading(context);
                }
                ServiceManager.getAppListService().addApp(context, task.type, task.advId);
            }
        } else {
            // An equal task already listed is swapped for the listed instance with that id, so the
            // state changes below apply to the stored object.
            task = findPending(task.id);
        }
        // Only a task still in DISPLAY, such as one just added, refreshes the summary
        // notification.
        if (task.state == AppState.DISPLAY) {
            showProgressNotification(context);
        }
        // Every state but WAITTING becomes DOWNLOADING before the download call; a restored task
        // that FAILED with code 6 becomes DOWNLOADING here.
        if (task.state != AppState.WAITTING) {
            task.state = AppState.DOWNLOADING;
        }
        notifyObservers(task);
        DownloadManager.getInstance().download(context, task.id, task.getApkName());
    }

    /**
     * Pause download task
     * 
     * @param context
     *        Context
     * @param task
     *        The downloading task
     */
    @SuppressWarnings("deprecation")
    public final synchronized void pauseDownload(Context context, final AppInfo task) {
        // The state changes and observers are told before the stop request is sent.
        task.state = AppState.PAUSE;
        notifyObservers(task);
        DownloadManager.getInstance().stop(context, new String[]{task.id});
    }
    
    /**
     * Dismiss current shown task
     * 
     * @param context
     *        Context
     * @param task
     *        The shown task
     * @param isClear
     *        True if clear the task, false otherwise
     */
    @SuppressWarnings("deprecation")
    public final synchronized void dismissTask(Context context, final AppInfo task, boolean isClear) {
        // Either way the task returns to DISPLAY with progress 0; isClear true removes it from
        // downloading and cancels the transfer, false removes it from history.
        task.state = AppState.DISPLAY;//ensure not downloading/paused
        task.progress = 0;
        if (isClear) {
            removeDownloading(context, task);
            DownloadManager.getInstance().cancel(context, task.id);
        } else {
            removeHistory(context, task);
            notifyObservers(task);
        }
        // Any file already written for the task is deleted in both branches.
        if (task != null && !TextUtils.isEmpty(task.filePath)) {
            DownloadManager.getInstance().deleteFile(context, task.filePath);
        }
        if (task.packageName != null) {
            NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This id is the host app's package-name hash, so it cancels the summary notification,
            // not the per-task one keyed by task.packageName.
            manager.cancel(context.getPackageName().hashCode());
        }
    }

    /**
     * Handle the end of download of a specified {@link AppInfo}
     * 
     * @param context
     *        Context
     * @param task
     *        The completed task
     */
    public final void notifyCompleted(Context context, AppInfo task) {
        // Installs first, then refreshes the summary and posts a per-task notification keyed by
        // the hash of task.packageName; any exception while building it is logged and dropped.
        if (task != null) {
            installTask(context, task);
            if (task != null && task.packageName != null) {
                showProgressNotification(context);

                try {
                    Intent notificationIntent = new Intent();
                    String title = task.url;
                    String msg = title + "下载完成。";
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 1, notificationIntent, 1);
                    
                    
                    Notification notification = new Notification();
                    notification.icon = android.R.drawable.stat_sys_download_done;
                    notification.defaults = Notification.DEFAULT_SOUND;
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.tickerText = msg;
                    notification.setLatestEventInfo(context, title, "下载完成。", contentIntent);
                    // The icon bitmap is looked up with task.version as the key; when none is
                    // found the default icon stays.
                    Bitmap bitmap = ImageLoader.getInstance().load(task.version);
                    if (bitmap != null) {
                        notification.contentView.setImageViewBitmap(android.R.id.icon, bitmap);
                    }
                    if (task.packageName != null) {
                        NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(task.packageName.hashCode());
                        // Cancelling first means a later completion for the same package replaces
                        // the earlier notification.
                        manager.notify(task.packageName.hashCode(), notification);
                    }
                } catch (Exception e) {
                    Log.w("notify:", "warn:", e);
                }
            }
        }
    }
    
    /**
     * Start installing the downloaded file of a task, or drop the task from
     * history when its file is missing
     * 
     * @param context
     *        Context
     * @param task
     *        The downloaded task
     */
    public final void installTask(Context context, AppInfo task) {
        // Registered only once, on the application context, so it keeps receiving after the
        // calling component ends.
        if (packageReceiver == null) {
            packageReceiver = new PackageAddedReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            context.getApplicationContext().registerReceiver(packageReceiver, filter);
        }
        // A ready file is made readable with chmod 755 and handed to ApkInstallTask, then recorded
        // once in finishedList; a missing file resets the task to DISPLAY and drops it from
        // history.
        if (isFileReady(task.filePath)) {
            String path = task.filePath;
            String shellCmd = "chmod 755 " + path;
            new ApkInstallTask(shellCmd, path, context).submitEmpty();
            if (!finishedList.contains(task)) {
                finishedList.add(task);
                saveFinishedAsync(context);
            }
        } else {
            task.state = AppState.DISPLAY;
            removeHistory(context, task);
        }
    }

    /**
     * Search {@link AppInfo} whose package name is the specified
     * 
     * @param packageName
     *        The specified package name
     * @return The found {@link AppInfo}
     */
    public final AppInfo findFinished(String packageName) {
        // Returns the first task with that package name, or null.
        synchronized (finishedList) {
            for (AppInfo task : finishedList) {
                if (TextUtils.equals(task.packageName, packageName)) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Search completed {@link AppInfo} whose package name is the specified
     * @param packageName The specified package name
     * @return The completed {@link AppInfo}
     */    
    public final AppInfo findHistory(String packageName) {
        // Returns the first history task with that package name, or null.
        synchronized (historyList) {
            for (AppInfo task : historyList) {
                if (TextUtils.equals(task.packageName, packageName)) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Search {@link AppInfo} whose id equals the specified
     * 
     * @param id
     *        The specified id
     * @return The found {@link AppInfo}
     */
    public final AppInfo findDownloading(String id) {
        // Returns the first task with that id, or null.
        synchronized (downloadingList) {
            for (AppInfo task : downloadingList) {
                if (TextUtils.equals(id, task.id)) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Show a notification telling that the app is already in the download list.
     * Nothing is shown when there are no downloading or completed tasks.
     * 
     * @param context
     *        Context
     */
    public void showQueueNotification(Context context) {
        // Any exception drops the notification silently.
        try {
            int downloadIcon = android.R.drawable.stat_sys_download;

            int downloadingCount = downloadingList.size();
            int doneCount = historyList.size();
            String text = String.format("此应用已在下载列表中，点击查看");

            // Nothing is shown when both lists are empty.
            if (downloadingCount == 0 && doneCount == 0) {
                return;
            }
            PackageManager pm = context.getPackageManager();
            String name = pm.getApplicationLabel(context.getApplicationInfo()).toString();
            Intent serviceIntent = AdWallIntents.createAdWallIntent(context);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, serviceIntent, 1);

            Notification notification = new Notification();
            // The downloading icon is used while any task is in the downloading list, the done
            // icon otherwise.
            notification.icon = downloadingCount != 0 ? downloadIcon : android.R.drawable.stat_sys_download_done;
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.tickerText = text;
            notification.setLatestEventInfo(context, name, text, contentIntent);
            notification.contentView.setImageViewResource(android.R.id.icon, downloadingCount == 0 ? android.R.drawable.stat_sys_download_done : downloadIcon);

            NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id as showProgressNotification, so each replaces the other.
            manager.notify(context.getPackageName().hashCode(), notification);
        } catch (Exception e) {
        }
    }

    private void showProgressNotification(Context context) {
        try {
            int downloadIcon = android.R.drawable.stat_sys_download;

            int downloadingCount = downloadingList.size();
            int doneCount = historyList.size();
            // With 2 tasks downloading and 5 in history the text reads "进行中2个，已完成5个，点击查看".
            String text = String.format("进行中%s个，已完成%s个，点击查看", downloadingCount, doneCount);

            if (downloadingCount == 0 && doneCount == 0) {
                return;
            }
            PackageManager pm = context.getPackageManager();
            String name = pm.getApplicationLabel(context.getApplicationInfo()).toString();
            Intent serviceIntent = AdWallIntents.createAdWallIntent(context);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, serviceIntent, 1);

            Notification notification = new Notification();
            notification.icon = downloadingCount != 0 ? downloadIcon : android.R.drawable.stat_sys_download_done;
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.tickerText = text;
            notification.setLatestEventInfo(context, name, text, contentIntent);
            notification.contentView.setImageViewResource(android.R.id.icon, downloadingCount == 0 ? android.R.drawable.stat_sys_download_done : downloadIcon);

            NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(context.getPackageName().hashCode(), notification);
        } catch (Exception e) {
        }
    }

    /**
     * Saves the downloading list on this thread, unlike removeHistory.
     */
    private void removeDownloading(Context context, final AppInfo task) {
        downloadingList.remove(task);
        notifyObservers(task);
        saveDownloading(context);
    }

    /**
     * History is saved on a background task.
     */
    private void removeHistory(Context context, final AppInfo task) {
        historyList.remove(task);
        notifyObservers(task);
        saveHistoryAsync(context);
    }
    
    /**
     * Observers run on the calling thread, one after another.
     */
    private void notifyObservers(final AppInfo task) {
        for (final DownloadObserver o : observers) {
            o.onTaskChanged(task);
        }
    }

    /**
     * Writes the whole list each time.
     */
    private synchronized void saveDownloading(final Context context) {
        final String target = StorageUtils.getPropertiesDir(context) + "downloading";
        SerializeUtil.writeObject(target, downloadingList);
    }

    private void saveHistoryAsync(final Context context) {
        new SaveHistoryTask(this, context).submitEmpty();
    }

    /**
     * Package-private for SaveHistoryTask, which calls it under the "history" lock; loadState
     * calls it directly.
     */
    final void saveHistory(final Context context) {
        final String target = StorageUtils.getPropertiesDir(context) + "history";
        SerializeUtil.writeObject(target, historyList);
    }
    
    private void saveFinishedAsync(final Context context) {
        new SaveFinishedTask(this, context).submitEmpty();
    }

    /**
     * Restore queue from cached file and resume tasks that were downloading
     * or failed for lack of network
     */
    private void restoreDownloading(Context context) {
        // Only DOWNLOADING tasks and tasks FAILED with code 6 are resumed; PAUSE, WAITTING and
        // DISPLAY tasks are left in the list as they are.
        List<AppInfo> list;
        // Interned literal, so any other code locking on "downloading" shares this lock.
        synchronized ("downloading") {
            // The file is read only when memory holds no downloads, so entries are not doubled.
            if (downloadingList.isEmpty()) {
                list = (List<AppInfo>) SerializeUtil.readObject(StorageUtils.getPropertiesDir(context) + "downloading");
                if (list != null) {
                    downloadingList.addAll(list);
                }
            }
            // Walks from the end; addDownload on a listed task finds it by id rather than adding
            // it again.
            for (int i = downloadingList.size() - 1; i >= 0; --i) {
                final AppInfo task = downloadingList.get(i);
                if (task.state == AppState.DOWNLOADING
                        || (task.state == AppState.FAILED && task.errorCode == 6)) {
                    addDownload(context, task);
                }
            }
        }
    }
}
