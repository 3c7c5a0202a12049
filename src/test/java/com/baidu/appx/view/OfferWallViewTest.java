/*
 * Runs the offer wall activity under Robolectric with plain HTTP routed through the local ad
 * server, and drives its WebView by calling the WebViewClient and WebChromeClient hooks by hand.
 * Opening the wall uploads the installed-app list, then loads the home page with the session id.
 * Page callbacks, window.open action URLs, back keys, errors and retries are checked through the
 * last loaded URL, the views shown and the activities started. The helpers idle the main looper
 * while they poll, because the wall's work comes back on it.
 */
package com.baidu.appx.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.baidu.appx.AppXAdWallAcitivity;
import com.baidu.appx.download.AdApiTest;
import com.baidu.appx.download.AppInfo;
import com.baidu.appx.download.AppInfoCache;
import com.baidu.appx.download.AppStatus;
import com.baidu.appx.download.DownloadListTest;
import com.baidu.appx.download.DownloadManager2;
import com.baidu.appx.download.ServiceManager;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubs.AdServer;

/** The H5 offer wall opened from an intent, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallViewTest {

    /**
     * The home page URL up to the session id, which home() appends.
     */
    private static final String HOME = "http://offers.example/?c=sdkindex&s=";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Properties data = new Properties();
    private AdServer server;
    /**
     * Every controller opened in a test, so tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<AppXAdWallAcitivity>> opened = new ArrayList<>();
    private AppXAdWallAcitivity activity;
    private OfferWallView wall;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        try (FileReader in = new FileReader("stubs/ads.properties")) {
            data.load(in);
        }
        server = new AdServer(data, 0);
        // The proxy settings send plain HTTP requests, including those to the home page host, to
        // the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        AdApiTest.keys(context, "demo-key");
        // Clearing the session makes each test's first open upload the app list again.
        ServiceManager.getSessionService().clearSessionId(ServiceManager.getInstance().getSid());
        // An installed app the wall reports (and OPEN_APP launches).
        install("com.example.mail");
    }

    /** An app installed on the device, at version code 2. */
    private void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.publicSourceDir = packageName + ".apk";
        // Version code 2 is what the status table in appStatusTellsThePageWhatItCanDo compares
        // remote versions against.
        app.versionCode = 2;
        shadowOf(context.getPackageManager()).installPackage(app);
    }

    @After
    public void tearDown() {
        for (ActivityController<AppXAdWallAcitivity> wall : opened) {
            wall.pause().stop().destroy();
        }
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void open(String url) {
        Intent intent = new Intent(context, AppXAdWallAcitivity.class).putExtra("category", 0);
        if (url != null) {
            intent.putExtra("url", url);
        }
        // setup() takes the activity through create, start and resume before the views are
        // searched.
        opened.add(Robolectric.buildActivity(AppXAdWallAcitivity.class, intent).setup());
        activity = opened.get(opened.size() - 1).get();
        wall = (OfferWallView) find(activity.getWindow().getDecorView(), v -> v instanceof OfferWallView);
        web = OfferWallView.getWebView(wall);
    }

    private static View find(View view, Predicate<View> which) {
        // Depth-first search that returns the first match in child order, or null when no view
        // matches.
        if (which.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), which);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        await("", done);
    }

    private void await(String what, BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        // Checks once before idling, then runs up to 500 rounds of idling the main looper and
        // sleeping 20 ms (about 10 seconds), and fails with the given message.
        for (int i = 0; i < 500 && !ok; i++, ok = done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, ok);
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private boolean shown(View view) {
        return view != null && view.isShown();
    }

    private View spinner() {
        // The spinner is told apart as the ImageView that has an animation set.
        return find(wall, v -> v instanceof ImageView && v.getAnimation() != null);
    }

    private View empty() {
        return wall.findViewById(10003);
    }

    private int uploads() {
        int n = 0;
        for (String line : server.log) {
            // Counts log lines with the prefix that the first test shows the app-list upload is
            // logged with.
            n += line.startsWith("1004 0 ") ? 1 : 0;
        }
        return n;
    }

    private Intent started() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Each call takes the intent off the shadow's list, so a second call finds the next one;
        // launches made through the application context are checked when the activity has none.
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The page's window.open(actionUrl): the wall's WebChromeClient makes the popup WebView, which starts loading it. */
    private void openWindow(String actionUrl) {
        WebView.WebViewTransport transport = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().onPageStarted(popup, actionUrl, null);
    }

    private String home() throws InterruptedException {
        await(() -> loaded() != null);
        // The session id is read after the first load, so the expected URL carries the id the open
        // ended with.
        return HOME + ServiceManager.getInstance().getSid();
    }

    @Test
    public void opensTheHomePageWithTheSessionAfterUploadingTheAppList() throws Exception {
        open(null);
        assertTrue(shown(spinner()));
        String home = home();
        assertEquals(home, loaded());
        // The upload is the last request logged before the page load, and its app_list must hold
        // every package AppInfoCache reports, in the same order.
        String upload = server.log.get(server.log.size() - 1);
        JSONArray packages = new JSONArray();
        for (AppInfo installed : AppInfoCache.getInstance().getApps(context)) {
            packages.put(installed.packageName);
        }
        assertTrue(upload, upload.startsWith("1004 0 ") && upload.contains("\"app_list\":" + packages));
        // The WebView loads the page: the wall checks its status with the server and hides the spinner.
        client().onPageStarted(web, home, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        client().onPageFinished(web, home);
        // The status check is logged with the home URL's query, the part after the question mark.
        await(() -> server.log.contains("page 200 " + home.substring(home.indexOf('?') + 1)));
        await(() -> !shown(spinner()));
        assertFalse(shown(empty()));
    }

    @Test
    public void backReturnsToTheFirstPageAndADetailLinkOpensANewWall() throws Exception {
        open(null);
        String home = home();
        String list = home.replace("sdkindex", "list");
        shadowOf(web).pushEntryToHistory(home);
        // false means the WebView loads the list page itself, inside the same wall.
        assertFalse(client().shouldOverrideUrlLoading(web, list));
        shadowOf(web).pushEntryToHistory(list);
        assertEquals(list, loaded());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history behind it, back goes to the home page and the activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(home, loaded());
        assertFalse(activity.isFinishing());
        // At the first page, a full back press of key down and key up finishes the activity.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        String detail = home.replace("c=sdkindex", "a=detail&id=101");
        // A detail link is taken over: instead of loading it, the wall starts a new wall activity
        // with the URL and category 0.
        assertTrue(client().shouldOverrideUrlLoading(web, detail));
        Intent next = started();
        assertEquals(detail, next.getStringExtra("url"));
        assertEquals(0, next.getIntExtra("category", -1));
        int uploads = uploads();
        open(detail);
        assertEquals(detail, loaded());
        // A wall opened on a detail URL loads it straight away and sends no further app-list
        // upload.
        assertEquals(uploads, uploads());
    }

    @Test
    public void eachActionKindRuns() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The download action gets a connected Wi-Fi network and 1000 free blocks on both external
        // and data storage.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
        // A launcher activity for the installed mail app gives the open-app action something to
        // start.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, launcher);
        open(null);
        String home = home();
        // The detail record's {base} placeholder is pointed at the local server's address.
        String notes = data.getProperty("detail.101").replace("{base}", "http://127.0.0.1:" + server.port());
        // A one-slot array lets the lambdas keep the intent they took.
        Intent[] next = new Intent[1];
        // {action JSON, what it does}
        Object[][] rows = {
            {"{\"act\":3}", (BooleanSupplier) () -> (next[0] = started()) != null && next[0].getIntExtra("category", 0) == 1},
            {"{\"act\":4,\"callback\":\"onStatus\",\"data\":" + notes + "}",
                (BooleanSupplier) () -> "javascript:onStatus('{\"id\":\"5001\",\"status\":1}')".equals(loaded())},
            {"{\"act\":5,\"callback\":\"onStatus\",\"data\":{\"id\":5001,\"identify\":\"com.example.notes\"}}",
                (BooleanSupplier) () -> (next[0] = started()) != null && Intent.ACTION_VIEW.equals(next[0].getAction())
                        && next[0].getData().getPath().endsWith("com.example.notes.apk")},
            {"{\"act\":6,\"data\":{\"identify\":\"com.example.mail\"}}",
                (BooleanSupplier) () -> (next[0] = started()) != null && mail.equals(next[0].getComponent())},
            {"{\"act\":2}", (BooleanSupplier) () -> home.equals(loaded())},
            {"{\"act\":1}", (BooleanSupplier) () -> activity.isFinishing()},
        };
        // Rows run in order: the home reload comes after rows that loaded javascript URLs, and the
        // finishing action comes last.
        for (Object[] row : rows) {
            openWindow("http://action/?params=" + Uri.encode((String) row[0]));
            await((String) row[0], (BooleanSupplier) row[1]);
        }
        // A later change of the download (deleted from the list) reaches the page through the stored callback.
        DownloadManager2.getInstance().dismissTask(context, DownloadManager2.getInstance().findHistory("com.example.notes"), false);
        assertEquals("javascript:onStatus('{\"id\":5001,\"status\":0}')", loaded());
    }

    @Test
    public void anAppInstalledWhileTheWallIsOpenGetsItsInstallCallback() throws Exception {
        DownloadListTest.restart();
        AppInfo notes = new AppInfo();
        notes.packageName = "com.example.notes";
        notes.type = 5001;
        notes.filePath = new File(context.getFilesDir(), "notes.apk").getPath();
        // Creates an empty file at the entry's filePath; the assert fails if the file already
        // exists.
        assertTrue(new File(notes.filePath).createNewFile());
        DownloadManager2.getInstance().getHistoryList().add(notes);
        open(null);
        home();
        // The callback name sent with the install action is where the later installed status goes.
        openWindow("http://action/?params=" + Uri.encode("{\"act\":5,\"callback\":\"onInstalled\",\"data\":{\"id\":5001,\"identify\":\"com.example.notes\"}}"));
        await(() -> started() != null);
        DownloadListTest.install(context, notes.packageName);
        // The simulated install, made after the installer intent started, is reported to
        // onInstalled with status 2.
        await(() -> "javascript:onInstalled('{\"id\":5001,\"status\":2}')".equals(loaded()));
    }

    @Test
    public void anEncryptedActionRunsWithTheAppSecret() throws Exception {
        open(null);
        home();
        // The action is encrypted with DES in ECB mode with PKCS5 padding, keyed by the bytes of
        // the app secret, of which DESKeySpec uses the first 8.
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec("demo-secret".getBytes("utf-8"))));
        String params = java.util.Base64.getEncoder().encodeToString(des.doFinal("{\"act\":3}".getBytes("utf-8")));
        // The action2 host carries a params value that is encrypted, then Base64 and URL encoded;
        // it decrypts to the same act 3 as in eachActionKindRuns, so it starts category 1.
        openWindow("http://action2/?params=" + Uri.encode(params));
        assertEquals(1, started().getIntExtra("category", 0));
    }

    @Test
    public void anErrorShowsTheEmptyViewAndATapRetries() throws Exception {
        // {what fails, what the tap does}
        Object[][] rows = {
            {"upload", (BooleanSupplier) () -> loaded() != null},
            {"page", (BooleanSupplier) () -> shadowOf(web).getReloadInvocations() == 1},
            {"status", (BooleanSupplier) () -> shadowOf(web).getReloadInvocations() == 1},
        };
        // Each round makes one stage fail: the upload by having no app key, the page load by a
        // WebView error, and the status check by the server no longer knowing the session.
        for (Object[] row : rows) {
            // A fresh session for each round makes every open start with the upload again.
            ServiceManager.getSessionService().clearSessionId(ServiceManager.getInstance().getSid());
            AdApiTest.keys(context, row[0].equals("upload") ? null : "demo-key");
            open(null);
            if (row[0].equals("upload")) {
                await(() -> shown(empty()));
                // The key is restored before the tap, so the retried upload can get through to a
                // page load.
                AdApiTest.keys(context, "demo-key");
            } else {
                String home = home();
                if (row[0].equals("page")) {
                    client().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", home);
                } else {
                    // With the server's sessions gone, the status check for the page gets a 404.
                    server.sessions.clear();
                    client().onPageStarted(web, home, null);
                    await(() -> server.log.contains("page 404 " + home.substring(home.indexOf('?') + 1)));
                }
                await(() -> shown(empty()));
            }
            ((View) empty().getParent()).performClick();
            // The tap hides the empty view and shows the spinner at once; the row's check then
            // waits for the retry itself.
            assertFalse(shown(empty()));
            assertTrue(shown(spinner()));
            await((String) row[0], (BooleanSupplier) row[1]);
        }
    }

    @Test
    public void appStatusTellsThePageWhatItCanDo() {
        // One AppInfo is added to and removed from the download history to mark a package as
        // downloaded or not.
        AppInfo downloaded = new AppInfo();
        // {package, remote version code, is_open, downloaded, status}; com.example.mail 2 is installed
        Object[][] rows = {
            {"com.example.none", "1", 0, false, 0},
            {"com.example.none", "1", 0, true, 1},
            {"com.example.mail", "3", 0, false, 3},
            {"com.example.mail", "3", 0, true, 1},
            {"com.example.mail", "2", 0, false, 2},
            {"com.example.mail", "2", 1, false, 4},
        };
        // The rows read as follows: a package that is not installed gives 0, or 1 once downloaded.
        // The installed mail app at version 2 against remote 3 gives 3, or 1 when downloaded.
        // Against remote 2 it gives 2, and 4 when is_open is 1.
        for (Object[] row : rows) {
            downloaded.packageName = (String) row[0];
            DownloadManager2.getInstance().getHistoryList().remove(downloaded);
            if ((Boolean) row[3]) {
                DownloadManager2.getInstance().getHistoryList().add(downloaded);
            }
            assertEquals(Arrays.toString(row), row[4],
                    AppStatus.getAppStatus(context, (String) row[0], (String) row[1], (Integer) row[2]));
        }
        DownloadManager2.getInstance().getHistoryList().remove(downloaded);

        // an app installed since the list was read is in it after a refresh
        AppInfoCache.getInstance().getApps(context);
        install("com.example.fresh");
        AppInfoCache.getInstance().refresh(context);
        assertTrue(AppInfoCache.getInstance().getApps(context).stream().anyMatch(a -> a.packageName.equals("com.example.fresh")));
    }
}
