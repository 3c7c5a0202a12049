/*
 * Robolectric tests that put the banner in a host activity and serve ads from an AdServer built
 * from the loaded properties. Each test edits those properties before show, then checks the
 * banner's switcher, its countdown overlay, the download manager's lists and the server's request
 * log. Virtual time moves only through clock. Replies from the server's threads arrive in real
 * time, so await polls for them.
 */
package com.baidu.appx.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.appx.download.AppInfo;
import com.baidu.appx.download.DownloadManager2;
import com.baidu.appx.download.KeyService;
import com.baidu.appx.view.TurnPageTextView;

import java.io.FileReader;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/** The banner in a host layout, fed by the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppXBannerTest {

    private final Properties data = new Properties();
    private AdServer server;
    private Activity activity;
    private AppXBanner banner;

    @Before
    public void setUp() throws IOException {
        // A relative path, so the tests must run from the directory that holds stubs.
        try (FileReader in = new FileReader("stubs/ads.properties")) {
            data.load(in);
        }
        clearDownloads();
    }

    @After
    public void tearDown() {
        clearDownloads();
        // server is created by show, so every test must call show.
        server.stop();
        // Cleared so the proxy settings of a stopped server do not outlive the test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The download lists live as long as the process: each test starts and ends with none. */
    private static void clearDownloads() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager2 dm = DownloadManager2.getInstance();
        dm.clearFinished(context);
        // Walks a copy, so a dismiss that changes the manager's list cannot disturb the loop.
        for (AppInfo task : new ArrayList<>(dm.getDownloadingList())) {
            dm.dismissTask(context, task, true);
        }
        for (AppInfo task : new ArrayList<>(dm.getHistoryList())) {
            dm.dismissTask(context, task, false);
        }
    }

    /** A host activity with the banner in its layout, built as LayoutInflater builds it, then shown. */
    private void show() throws IOException {
        // Port 0 is passed in, and server.port() is read back for the proxy and for the expected
        // file addresses.
        server = new AdServer(data, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle meta = new Bundle();
        // The key and secret go into the package's metaData under KeyService's names before the
        // banner is created.
        meta.putString(KeyService.META_APP_KEY, "demo-key");
        meta.putString(KeyService.META_APP_SECRET, "demo-secret");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = meta;
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "wrap_content").build();
        LinearLayout root = new LinearLayout(activity);
        banner = new AppXBanner(activity, attrs);
        // generateLayoutParams reads layout_width and layout_height from the same attributes, as
        // inflation does.
        root.addView(banner, root.generateLayoutParams(attrs));
        activity.setContentView(root);
        banner.slotId = "banner1"; // set in code: the banner reads it once shown
        // Marks the window visible; the next 100 ms of looper time then let the banner start.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        clock(100);
    }

    private void clock(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (real time, clock held) for what the stand-in's answers bring. */
    private void await(String what, BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s of real time; each round runs the main looper's
        // due tasks without moving its clock.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    private <T extends View> T shown(Class<T> type) throws InterruptedException {
        await(type.getSimpleName(), () -> type.isInstance(banner.switcher.getCurrentView()));
        return type.cast(banner.switcher.getCurrentView());
    }

    private boolean logged(String action, String part) {
        // The server's threads append to log, so it is read under its lock.
        synchronized (server.log) {
            // A line must start with the action followed by " 0 ", then contain part anywhere.
            return server.log.stream().anyMatch(l -> l.startsWith(action + " 0 ") && l.contains(part));
        }
    }

    private static int background(View item) {
        // Throws ClassCastException unless the view's background is a plain color.
        return ((ColorDrawable) item.getBackground()).getColor();
    }

    /** Width of a shown bitmap: the stand-in's banner.png is 2 px wide, the placeholders are larger. */
    private static int width(Drawable image) {
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap().getWidth() : 0;
    }

    @Test
    public void hostLayoutShowsTheSlotsAdsInTurn() throws Exception {
        data.setProperty("slot.banner1.freq", "30"); // longer than a switch: no countdown here
        // 60 copies of "Notes that sync ", 960 characters, long enough for three or more lines.
        String longText = new String(new char[60]).replace("\0", "Notes that sync ");
        data.setProperty("slot.banner1.0", data.getProperty("slot.banner1.0").replace("Notes that sync", longText));
        // Adds a theme field at the start of the item's first JSON object.
        data.setProperty("slot.banner1.2", data.getProperty("slot.banner1.2").replaceFirst("\\{", "{\"theme\":\"1\","));
        show();

        TextBanner text = shown(TextBanner.class);
        clock(100);
        assertEquals(0xff1a1a1a, background(text)); // no theme: dark
        TurnPageTextView lines = (TurnPageTextView) ((ViewGroup) text.getChildAt(1)).getChildAt(0);
        assertTrue(TurnPageTextView.getLines(lines).size() >= 3);
        assertEquals(0f, TurnPageTextView.getOffset(lines), 0f);
        clock(3000);
        lines.setContent(longText); // content set again: its page timer starts over
        clock(3000);
        // 3000 ms after the restart the page has not turned, though 6000 ms have passed since the
        // item showed.
        assertEquals(0f, TurnPageTextView.getOffset(lines), 0f);
        clock(2500); // the page turns: lines 3 and 4 take the place of 1 and 2
        // So the turn falls between 3000 and 5500 ms after the content is set.
        assertEquals(0f, TurnPageTextView.getSecondOffset(lines), 0f);
        assertEquals(TurnPageTextView.getLineHeight(lines), TurnPageTextView.getOffset(lines), 0f);

        // Moves past the text item's time to the image item; a width of 2 shows the server's
        // banner.png is drawn.
        clock(12000);
        ImageBannerView image = shown(ImageBannerView.class);
        await("banner image", () -> width(ImageBannerView.getImageView(image).getDrawable()) == 2);

        clock(20000);
        ImageTextBanner card = shown(ImageTextBanner.class);
        assertEquals(0xffffffff, background(card)); // theme "1": light
        await("card image", () -> width(ImageTextBanner.getImageView(card).getDrawable()) == 2);

        // Checked first, so the request seen later comes from the wrap and not from the first
        // load.
        assertFalse(logged("1005", "\"start\":3"));
        clock(20000); // after the last item: the next page is asked for, and the first item returns
        shown(TextBanner.class);
        // start 3 follows the first page's three items.
        await("next page", () -> logged("1005", "\"start\":3"));
    }

    @Test
    public void countdownStartsTheDownloadCancelStopsItClicksAreReported() throws Exception {
        // the card comes without a description
        data.setProperty("slot.banner1.2", data.getProperty("slot.banner1.2").replace("\"desc\":\"Direct download\",", ""));
        show();
        shown(TextBanner.class).performClick();
        // The text item's click must reach the server log with its adv_id before the countdown is
        // checked.
        await("click report", () -> logged("1006", "\"adv_id\":101"));

        // The overlay, its row and the seconds label are found by child index, so the banner's
        // child order matters.
        ViewGroup overlay = (ViewGroup) banner.getChildAt(1);
        ViewGroup row = (ViewGroup) overlay.getChildAt(0);
        TextView seconds = (TextView) row.getChildAt(0);
        assertEquals(View.GONE, overlay.getVisibility());
        clock(5000); // the item's freq
        // The overlay appears after the item's 5000 ms freq and counts 3, 2, 1, one second each.
        for (String s : new String[] {"3", "2", "1"}) {
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertEquals(s, seconds.getText().toString());
            clock(1000);
        }
        assertEquals(View.GONE, overlay.getVisibility());
        // an ad with an id: install reported, its details become the download
        DownloadManager2 dm = DownloadManager2.getInstance();
        String notes = "http://127.0.0.1:" + server.port() + "/files/notes.apk";
        // Either list passes, because the download may finish before a poll sees it running.
        await("detail download", () -> dm.findDownloading(notes) != null || dm.findHistory("com.example.notes") != null);
        assertTrue(logged("1007", "\"adv_id\":101"));

        // no network, no countdown
        clock(12500);
        shown(ImageBannerView.class);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Drops the network and broadcasts the change so the banner sees it; the saved info is
        // restored below.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        clock(6000);
        // With no network, no countdown shows even after the 5000 ms freq.
        assertEquals(View.GONE, overlay.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // the direct ad (id 0): its own file becomes the download
        clock(14000);
        shown(ImageTextBanner.class);
        clock(8000);
        // Looked up by the direct ad's own file address.
        AppInfo store = dm.findDownloading("http://127.0.0.1:" + server.port() + "/files/store.apk");
        assertEquals("Demo Store", store.url);

        // cancel hides the overlay and stops the countdown, for good
        clock(17000);
        shown(TextBanner.class);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Child 3 of the row is the one that cancels the countdown.
        row.getChildAt(3).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        clock(1000);
        assertEquals(View.GONE, overlay.getVisibility());
        clock(19000); // the next item's time is up: no countdown
        shown(ImageBannerView.class);
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
