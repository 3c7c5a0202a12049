/*
 * Drives each public AdApi call end to end against an AdServer built from stubs/ads.properties,
 * with a detail entry 999 whose body is not JSON. setUp routes HTTP through the JVM-wide proxy
 * properties to that server and writes an app key and secret into the package's meta-data under
 * the KeyService names. Callbacks push their result into answers, and await takes them out in
 * arrival order while idling the main looper, so each call must be awaited before the next
 * assertion. What the server received is checked through its log, whose lines start with the
 * action number and the status it answered.
 */
package com.baidu.appx.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/** The public AdApi calls over the packet protocol, against the stand-in reached as a proxy. */
@RunWith(RobolectricTestRunner.class)
public class AdApiTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks may add from a background thread while the test thread polls and removes, so a
     * copy-on-write list is used.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    private AdServer server;

    // Anonymous classes: AdApi reads the result type from the implemented interface.
    private final ResultCallback<Object> any = new ResultCallback<Object>() {
        public void onSuccess(Object result) { answer(result); }
        public void onError(ResultCode code) { answer(code); }
    };
    /**
     * Typed to AppDetail so the answer arrives already mapped to that class.
     */
    private final ResultCallback<AppDetail> detail = new ResultCallback<AppDetail>() {
        public void onSuccess(AppDetail result) { answer(result); }
        public void onError(ResultCode code) { answer(code); }
    };

    /**
     * If a callback runs off the main looper, a marker string is recorded instead of the result,
     * so any equality assertion on that answer then fails.
     */
    private void answer(Object result) {
        answers.add(Looper.myLooper() == Looper.getMainLooper() ? result : "off the main thread");
    }

    /**
     * Polls up to 2000 times at 10 ms, about 20 s, idling the main looper each pass so posted
     * callbacks run. If nothing arrived, remove(0) throws and the test fails; otherwise the oldest
     * answer is consumed.
     */
    private Object await() throws InterruptedException {
        for (int i = 0; i < 2000 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.remove(0);
    }

    @Before
    public void setUp() throws IOException {
        Properties data = new Properties();
        try (FileReader in = new FileReader("stubs/ads.properties")) {
            data.load(in);
        }
        // Replaces entry 999 with an unparsable body, which failuresReachOnErrorWithTheirCode uses
        // to get DECODE_ERROR.
        data.setProperty("detail.999", "not json");
        server = new AdServer(data, 0);
        // Points http.proxyHost and http.proxyPort at the server's port, read back through port().
        proxy(server.port());
        keys(context, "demo-key");
    }

    @After
    public void tearDown() {
        server.stop();
        // The proxy properties are JVM-wide, so they are cleared here or they would leak into
        // later test classes.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** The host app's manifest meta-data. */
    public static void keys(Context context, String appKey) {
        Bundle meta = new Bundle();
        meta.putString(KeyService.META_APP_KEY, appKey);
        meta.putString(KeyService.META_APP_SECRET, "demo-secret");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = meta;
    }

    /**
     * Returns the first log line for the action that the server answered with status 0, for
     * example "1005 0 {...}", or an empty string, so a contains check fails when no such request
     * was made.
     */
    private String received(String action) {
        for (String line : server.log) {
            if (line.startsWith(action + " 0 ")) {
                return line;
            }
        }
        return "";
    }

    @Test
    public void requestAdByPlaceGivesTheSlotsAds() throws Exception {
        AdApi.requestAdByPlace(context, "banner1", "1", 0, new ResultCallback<AdListResponse>() {
            public void onSuccess(AdListResponse result) { answer(result); }
            public void onError(ResultCode code) { answer(code); }
        });
        AdListResponse ads = (AdListResponse) await();
        assertEquals(1, ads.flag);
        assertEquals(5, ads.freq);
        assertEquals(3, ads.list.size());
        assertEquals(101, ads.list.get(0).advId);
        assertEquals("Demo Notes", ads.list.get(0).title);
        // The third item is the type-2 entry with advId 0; its expected URL carries the server's
        // own port.
        AdItem direct = ads.list.get(2);
        assertEquals(2, direct.type);
        assertEquals(0, direct.advId);
        assertEquals("http://127.0.0.1:" + server.port() + "/files/store.apk", direct.download);
        // 1005 is the action this call sends; its JSON body must carry the place id and theme that
        // were passed in.
        String sent = received("1005");
        assertTrue(sent, sent.contains("\"adplace_id\":\"banner1\"") && sent.contains("\"theme\":\"1\""));
    }

    @Test
    public void requestAdInfoMapsTheAppDetail() throws Exception {
        AdApi.requestAdInfo(context, 101, detail);
        AppDetail app = (AppDetail) await();
        assertEquals("5001", app.appId);
        assertEquals("Demo Notes", app.appName);
        assertEquals("com.example.notes", app.packageName);
        assertEquals(Long.valueOf(136), app.fileSize);
        assertEquals(10, app.advAward);
        assertEquals("http://127.0.0.1:" + server.port() + "/files/notes.apk", app.downloadUrl);
        assertEquals("3", app.versionCode);
        assertEquals(1, app.isOpen);
    }

    @Test
    public void detailAndReportsReachTheServer() throws Exception {
        // With the Object callback, the detail arrives as the raw JSON string, so only its
        // contents are checked.
        AdApi.requestAdDetail(context, 102, "banner1", any);
        assertTrue(((String) await()).contains("\"identify\":\"com.example.game\""));
        AdApi.reportAppList(context, Arrays.asList("com.example.a", "com.example.b"), any);
        assertEquals("{}", await());
        AdApi.reportAdClick(context, 102, "banner1", any);
        assertEquals("{}", await());
        AdApi.reportAdInstall(context, 101, "banner1", any);
        assertEquals("{}", await());
        // Pairs the calls with their action numbers: 1004 for the app list, 1006 for a click, 1007
        // for an install.
        assertTrue(received("1004").contains("\"app_list\":[\"com.example.a\",\"com.example.b\"]"));
        assertTrue(received("1006").contains("\"adv_id\":102"));
        assertTrue(received("1007").contains("\"adv_id\":101"));

        // a server that answers status 0 with no body: a success with no result
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Drains the request before answering, then sends exactly the 32 bytes announced in the
        // headers, so the response is complete.
        empty.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, 32);
            ex.getResponseBody().write(new byte[32]);
            ex.close();
        });
        empty.start();
        proxy(empty.getAddress().getPort());
        AdApi.reportAdClick(context, 102, "banner1", any);
        assertNull(await());
        // The proxy still names this stopped server; tearDown clears it.
        empty.stop(0);
    }

    @Test
    public void failuresReachOnErrorWithTheirCode() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the call must fail with NET_DISCONNECT; the network is put back
        // because the later steps need it.
        shadowOf(cm).setActiveNetworkInfo(null);
        AdApi.requestAdInfo(context, 101, detail);
        assertEquals(ResultCode.NET_DISCONNECT, await());
        shadowOf(cm).setActiveNetworkInfo(network);

        // A null key gives UNINIT_APPKEY; the key is restored for the following calls.
        keys(context, null);
        AdApi.requestAdInfo(context, 101, detail);
        assertEquals(ResultCode.UNINIT_APPKEY, await());
        keys(context, "demo-key");

        AdApi.requestAdInfo(context, 999, detail);
        assertEquals(ResultCode.DECODE_ERROR, await());

        // A server that accepts and hangs up: each of the three tries connects once.
        server.stop();
        // Listens on a free loopback port with a backlog of 10. The thread counts each accepted
        // connection and closes it at once, and it ends when down.close() makes accept throw.
        final ServerSocket down = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        final AtomicInteger tries = new AtomicInteger();
        new Thread(() -> {
            try {
                while (true) {
                    Socket call = down.accept();
                    tries.incrementAndGet();
                    call.close();
                }
            } catch (IOException closed) {
            }
        }).start();
        proxy(down.getLocalPort());
        AdApi.reportAdClick(context, 101, "banner1", any);
        assertEquals(ResultCode.NET_ERROR, await());
        down.close();
        // Read after the error was delivered and the socket closed, so every try has already been
        // counted: exactly 3.
        assertEquals(3, tries.get());
    }

    @Test
    public void expiredSessionIsRetriedOnceWithANewOne() throws Exception {
        // Establishes a session on the server before it is dropped below.
        AdApi.reportAdClick(context, 101, "banner1", any);
        assertEquals("{}", await());
        // Forgetting the server's sessions makes the next call's session unknown; clearing the log
        // leaves only that exchange to count.
        server.sessions.clear();
        server.log.clear();
        AdApi.reportAdClick(context, 102, "banner1", any);
        assertEquals("{}", await());
        // Expected trace: 1006 answered with status 3, then 1001 answered with 0, then 1006 sent
        // again and answered with 0, so the retry happens exactly once.
        assertEquals(3, server.log.size());
        assertTrue(server.log.get(0).startsWith("1006 3 "));
        assertTrue(server.log.get(1).startsWith("1001 0 "));
        assertTrue(server.log.get(2).startsWith("1006 0 "));
    }
}
