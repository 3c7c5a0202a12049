/*
 * Exercises the download list activity, opened from AdWallIntents.createAdWallIntent, together
 * with DownloadManager2, which keeps the downloading and history lists and saves them under
 * StorageUtils.getPropertiesDir, and DownloadManager, whose taskRunner runs the transfers. A local
 * HttpServer serves one random 20000-byte body from the requested Range; gated paths stop part
 * way, so a download can be caught while it runs. Each test first resets both singletons by
 * reflection, so any state comes only from the saved files. The screen is read as the visible
 * non-empty TextView texts in view-tree order and driven by clicking a view by its text, while
 * background work is awaited by polling and advancing the main looper.
 */
package com.baidu.appx.download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.appx.AppXAdWallAcitivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The native download list from its intent; downloads from its rows, the downloader and its saved lists. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled from a fixed seed in setUp, so every run serves the same bytes.
     */
    private final byte[] body = new byte[20000];
    /**
     * Each entry is the request path and its Range header, for example "/notes.apk bytes=0-".
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * A path with a latch here is served in parts, as serve describes.
     */
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Clears singletons left over from earlier tests, so no lists or tasks carry over.
        restart();
        // The manifest's targetSdkVersion (Robolectric raises it), under which notifications get their default layout.
        context.getApplicationInfo().targetSdkVersion = 22;
        // Reports free space on the data directory; the failures test sets it to zero to make a
        // download fail.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100);
        new Random(1).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() {
        // Opens every gate first, so serve threads blocked on a latch return before the server
        // stops.
        gates.values().forEach(CountDownLatch::countDown);
        server.stop(0);
    }

    /**
     * Serves body from the Range start; a gated file sends 4000 bytes, 1000 more 1.1 s later, the rest when its gate opens;
     * /whole.apk ignores Range and sends all of body.
     */
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range);
        if (path.equals("/whole.apk")) {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            return;
        }
        // Keeps only the digits of the header, so "bytes=5000-" gives 5000.
        int from = Integer.parseInt(range.replaceAll("\\D", ""));
        // For 5000 this gives "bytes 5000-19999/20000" and a 206 with 15000 bytes to send.
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        ex.sendResponseHeaders(206, body.length - from);
        OutputStream out = ex.getResponseBody();
        try {
            // Only the first request for a gated path is held back; a resume from a later offset
            // gets the rest at once.
            if (gates.containsKey(path) && from == 0) {
                out.write(body, 0, 4000);
                out.flush();
                Thread.sleep(1100);
                out.write(body, 4000, 1000);
                out.flush();
                // Waits for the gate, or at most 10 s, then sends from byte 5000, since 5000 bytes
                // have already gone out. If the client closed meanwhile, the writes throw and are
                // ignored.
                gates.get(path).await(10, TimeUnit.SECONDS);
                from = 5000;
            }
            out.write(body, from, body.length - from);
        } catch (IOException | InterruptedException stopped) {
            // the client went away
        }
        ex.close();
    }

    /** A new process: the downloader's singletons start over. */
    public static void restart() {
        try {
            // Sets the private static instance field of both classes to null, so the next
            // getInstance builds fresh objects.
            for (Class<?> c : Arrays.asList(DownloadManager.class, DownloadManager2.class)) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The app gets installed while the program runs: the system says so with its broadcast. */
    public static void install(Context context, String packageName) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(pkg);
        // The package is registered first, so whatever handles the broadcast finds it installed.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    private AppInfo app(String name, AppState state) {
        AppInfo a = new AppInfo();
        // The id is the download URL on this server's port; url holds the text the rows show as
        // the name, for example "App a".
        a.id = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".apk";
        a.packageName = "com.example." + name;
        a.url = "App " + name;
        a.state = state;
        return a;
    }

    /** The app's file in the download dir (internal storage here). */
    private File file(AppInfo a, String suffix) {
        // Suffix ".temp" gives the partial download and "" the finished file.
        return new File(context.getFilesDir(), a.getApkName() + suffix);
    }

    private void save(String name, AppInfo... apps) {
        // Writes the list to the properties dir under the given name; "downloading" and "history"
        // are the names the list shows after open().
        SerializeUtil.writeObject(StorageUtils.getPropertiesDir(context) + name, new ArrayList<>(Arrays.asList(apps)));
    }

    /** Runs the main looper while background work goes on, until done (at most 10 s). */
    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 passes of a 20 ms sleep plus 20 ms of main looper time, about 10 s, then a
        // final check that fails the test if the condition is still false.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.call());
    }

    private static boolean running(String url) throws ReflectiveOperationException {
        // Reads the private taskRunner; hasTask stays true while a task for that URL is held by
        // the runner.
        Field f = DownloadManager.class.getDeclaredField("taskRunner");
        f.setAccessible(true);
        return ((TaskQueue) f.get(DownloadManager.getInstance())).hasTask(url);
    }

    private static void views(View v, List<View> out) {
        // Skips invisible views along with their whole subtrees.
        if (v.getVisibility() == View.VISIBLE) {
            out.add(v);
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static List<View> views(Activity activity) {
        List<View> out = new ArrayList<>();
        views(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** The texts shown, in the order of the view tree. */
    private static List<String> shown(Activity activity) {
        List<String> out = new ArrayList<>();
        for (View v : views(activity)) {
            // Empty TextViews are dropped, so blank labels do not shift the list positions the
            // tests compare.
            if (v instanceof TextView && ((TextView) v).length() > 0) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    private static void click(Activity activity, String text) throws Exception {
        for (View v : views(activity)) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                // performClick returns true only when a listener ran; the looper is then idled for
                // 100 ms so posted updates land.
                assertTrue(v.performClick());
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError(text + " not in " + shown(activity));
    }

    private Activity open() throws Exception {
        Activity activity = Robolectric.buildActivity(AppXAdWallAcitivity.class,
                AdWallIntents.createAdWallIntent(context)).setup().get();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // The list counts as open once its header text is shown and more than three texts appear,
        // which means saved rows were loaded.
        await(() -> shown(activity).contains("下载管理") && shown(activity).size() > 3);
        return activity;
    }

    private String notification() {
        // The notification is posted under the package name's hashCode; only its text line is
        // compared.
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(context.getPackageName().hashCode());
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void listOpensFromItsIntentWithTheSavedApps() throws Exception {
        AppInfo done = app("b", AppState.COMPLETED);
        done.filePath = file(done, "").getPath();
        assertTrue(file(done, "").createNewFile());
        save("downloading", app("a", AppState.PAUSE));
        save("history", done);

        Activity activity = open();
        // Expected order: the header buttons, a section title with its count, then per row the
        // action button, the name and the status.
        assertEquals(Arrays.asList("编辑", "下载管理", "下载正在进行 ( 1 )", "继续", "App a", "暂停中",
                "下载已完成  ( 1 )", "安装", "App b"), shown(activity));
        // In edit mode the first header label changes, and each row's button switches to its
        // cancel or delete label.
        click(activity, "编辑");
        assertEquals(Arrays.asList("完成", "下载管理", "下载正在进行 ( 1 )", "取消", "App a", "暂停中",
                "下载已完成  ( 1 )", "删除", "App b"), shown(activity));
        // Clicks every clickable image; at least one of them must finish the activity.
        for (View v : views(activity)) {
            if (v instanceof ImageView && v.hasOnClickListeners()) {
                v.performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pressingARowsButtonDownloadsTheAppToItsInstall() throws Exception {
        AppInfo app = app("notes", AppState.DISPLAY);
        save("downloading", app);
        // Holds the transfer after its first 5000 bytes, so the row can be read mid-download.
        gates.put("/notes.apk", new CountDownLatch(1));
        long day = 24 * 3600 * 1000L;
        File expired = new File(context.getFilesDir(), "old.apk");
        File recent = new File(context.getFilesDir(), "recent.apk");
        assertTrue(expired.createNewFile() && recent.createNewFile());
        // Files 8 and 6 days old: after the list opens, only the older one is gone, so the cleanup
        // limit lies between the two ages.
        expired.setLastModified(System.currentTimeMillis() - 8 * day);
        recent.setLastModified(System.currentTimeMillis() - 6 * day);

        Activity activity = open();
        click(activity, "下载");
        assertEquals("进行中1个，已完成0个，点击查看", notification());
        // 5000 of 20000 bytes after 1.1 s: the row shows what is left, the speed and the time (about 4K/S, 3 s)
        await(() -> shown(activity).contains("剩14K"));
        List<String> row = shown(activity);
        assertEquals(Arrays.asList("下载正在进行 ( 1 )", "暂停", "App notes", "剩14K"), row.subList(2, 6));
        // The speed with one digit and two decimals, then the time left as a single digit.
        assertTrue(row.get(6), row.get(6).matches("\\d\\.\\d\\dK/S 需\\d秒"));
        assertFalse(expired.exists());
        assertTrue(recent.exists());

        // Releasing the gate lets the remaining 15000 bytes arrive, after which the install screen
        // is started.
        gates.get("/notes.apk").countDown();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file(app, ""), new File(install.getData().getPath()));
        assertArrayEquals(body, Files.readAllBytes(file(app, "").toPath()));
        // A single request from byte 0 shows the download ran straight through, with no resume.
        assertEquals(Arrays.asList("/notes.apk bytes=0-"), requests);
        assertEquals(Arrays.asList("下载正在进行 ( 0 )", "下载已完成  ( 1 )", "安装", "App notes"),
                shown(activity).subList(2, 6));
        AppInfo done = DownloadManager2.getInstance().getHistoryList().get(0);
        assertEquals(AppState.COMPLETED, done.state);
        // findFinished must return the same history entry.
        assertEquals(done, DownloadManager2.getInstance().findFinished(app.packageName));
        assertEquals("进行中0个，已完成1个，点击查看", notification());
    }

    @Test
    public void rowsFollowADownloadAddedAndAnAppInstalledWhileTheListIsOpen() throws Exception {
        AppInfo done = app("b", AppState.COMPLETED);
        done.filePath = file(done, "").getPath();
        assertTrue(file(done, "").createNewFile());
        save("history", done);
        gates.put("/a.apk", new CountDownLatch(1));
        Activity activity = open();
        // Lets the opened list settle, so the download added next is seen as a change while the
        // list is open.
        shadowOf(getMainLooper()).idle();
        DownloadManager2.getInstance().addDownload(context, app("a", AppState.DISPLAY));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("下载正在进行 ( 1 )", "暂停", "App a"), shown(activity).subList(2, 5));

        // The install click comes before the system reports the package; after the broadcast, the
        // row's last texts show it as installed.
        click(activity, "安装");
        install(context, done.packageName);
        shadowOf(getMainLooper()).idle();
        List<String> shown = shown(activity);
        assertEquals(Arrays.asList("已安装", "App b"), shown.subList(shown.size() - 2, shown.size()));
    }

    @Test
    public void pauseKeepsTheBytesToResumeFromAndCancelAndDeleteRemoveTheFiles() throws Exception {
        gates.put("/game.apk", new CountDownLatch(1));
        gates.put("/store.apk", new CountDownLatch(1));
        Activity activity = open();
        DownloadManager2 dm = DownloadManager2.getInstance();
        AppInfo app = app("game", AppState.DISPLAY);
        dm.addDownload(context, app);
        // 5000 bytes in the temp file means the gated first part has arrived.
        await(() -> file(app, ".temp").length() == 5000);
        // a second request for the running URL starts nothing
        dm.addDownload(context, app);
        // Still a single entry, the same object.
        assertEquals(Arrays.asList(app), dm.getDownloadingList());

        click(activity, "暂停");
        // The gate is opened after the pause so the serving thread ends; the task must then leave
        // the runner.
        gates.get("/game.apk").countDown();
        await(() -> !running(app.id));
        long kept = file(app, ".temp").length();
        // The pause can land after more bytes have arrived, so anything from 5000 up to just below
        // 20000 may be kept.
        assertTrue(String.valueOf(kept), kept >= 5000 && kept < body.length);
        assertEquals(Arrays.asList("继续", "App game", "暂停中"), shown(activity).subList(3, 6));
        click(activity, "继续");
        await(() -> app.state == AppState.COMPLETED);
        assertArrayEquals(body, Files.readAllBytes(file(app, "").toPath()));
        // The resume asks for a Range starting at exactly the kept length, so the first request's
        // bytes are reused.
        assertEquals(Arrays.asList("/game.apk bytes=0-", "/game.apk bytes=" + kept + "-"), requests);

        AppInfo cancelled = app("store", AppState.DISPLAY);
        dm.addDownload(context, cancelled);
        await(() -> file(cancelled, ".temp").length() == 5000);
        // In edit mode, the running store download is cancelled and the completed game entry
        // deleted; neither may leave a file behind.
        click(activity, "编辑");
        click(activity, "取消");
        click(activity, "删除");
        gates.get("/store.apk").countDown();
        await(() -> !running(cancelled.id));
        for (File f : new File[] {file(app, ""), file(cancelled, ".temp"), file(cancelled, "")}) {
            assertFalse(f.getName(), f.exists());
        }
        assertTrue(dm.getDownloadingList().isEmpty() && dm.getHistoryList().isEmpty());
        assertEquals(Arrays.asList("下载正在进行 ( 0 )", "下载已完成  ( 0 )"), shown(activity).subList(2, 4));

        // a server that ignores Range sends the whole file: it replaces the bytes kept
        AppInfo whole = app("whole", AppState.DISPLAY);
        // A 3000-byte partial file exists, but whole.apk answers 200 with all 20000 bytes, so the
        // result must equal body and not those bytes followed by body.
        Files.write(file(whole, ".temp").toPath(), Arrays.copyOf(body, 3000));
        dm.addDownload(context, whole);
        await(() -> whole.state == AppState.COMPLETED);
        assertArrayEquals(body, Files.readAllBytes(file(whole, "").toPath()));
    }

    @Test
    public void failuresKeepTheirCodeAndTheListsComeBackAfterARestart() throws Exception {
        DownloadManager2 dm = DownloadManager2.getInstance();
        // No free blocks: the download fails with code 4 and a toast.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
        AppInfo full = app("notes", AppState.DISPLAY);
        dm.addDownload(context, full);
        await(() -> full.state == AppState.FAILED);
        assertEquals(4, full.errorCode);
        assertEquals("App notes下载失败，内部存储空间不足", ShadowToast.getTextOfLatestToast());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networks = cm.getAllNetworkInfo();
        // Marks every network disconnected; the next download fails with code 6.
        for (NetworkInfo n : networks) {
            shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        AppInfo offline = app("game", AppState.DISPLAY);
        dm.addDownload(context, offline);
        await(() -> offline.state == AppState.FAILED);
        assertEquals(6, offline.errorCode);
        assertEquals("App game下载失败，请检查网络", ShadowToast.getTextOfLatestToast());

        // history: a file still there, one gone, one app installed since
        AppInfo kept = app("kept", AppState.COMPLETED);
        kept.filePath = file(kept, "").getPath();
        assertTrue(file(kept, "").createNewFile());
        AppInfo gone = app("gone", AppState.COMPLETED);
        gone.filePath = file(gone, "").getPath();
        AppInfo installed = app("installed", AppState.COMPLETED);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = installed.packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = installed.packageName;
        shadowOf(context.getPackageManager()).installPackage(pkg);
        // Adds to the manager's own history list and saves it, so the reload below reads these
        // three entries.
        dm.getHistoryList().addAll(Arrays.asList(kept, gone, installed));
        dm.saveHistory(context);
        dm.installTask(context, kept);
        // Waits for a file named as to appear in the properties dir before the restart.
        await(() -> new File(StorageUtils.getPropertiesDir(context) + "as").exists());

        for (NetworkInfo n : networks) {
            shadowOf(n).setConnectionStatus(NetworkInfo.State.CONNECTED);
        }
        restart();
        DownloadManager2 after = DownloadManager2.getInstance();
        // A fresh manager built after the restart, with networks back, reading the saved lists.
        after.loadState(context);
        await(() -> after.getHistoryList().size() == 3);
        // After reloading, the entry whose file is gone is dropped, the installed app is marked
        // INSTALLED, and the game that failed offline has been fetched and added last, while notes
        // stays in the downloading list with code 4.
        assertEquals(Arrays.asList("com.example.kept", "com.example.installed", "com.example.game"),
                Arrays.asList(after.getHistoryList().get(0).packageName, after.getHistoryList().get(1).packageName,
                        after.getHistoryList().get(2).packageName));
        assertEquals(AppState.INSTALLED, after.getHistoryList().get(1).state);
        assertArrayEquals(body, Files.readAllBytes(file(offline, "").toPath()));
        assertEquals(1, after.getDownloadingList().size());
        assertEquals(4, after.getDownloadingList().get(0).errorCode);
        assertEquals(kept.id, after.findFinished(kept.packageName).id);
        // Notes was requested once before the restart and never again; game was requested only
        // after it.
        assertEquals(Arrays.asList("/notes.apk bytes=0-", "/game.apk bytes=0-"), requests);
    }
}
