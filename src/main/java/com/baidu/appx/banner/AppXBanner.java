/*
 * Rotating ad banner that shows one AdItem at a time in the inherited ViewSwitcher, asks AdApi for
 * the next page when it reaches the end of its list, and at the end of an overlay countdown either
 * queues a direct download through DownloadManager2 or reports an install through AdApi. Timing
 * runs on two handlers: the base class schedules switch message 1001 on its timer handler, and the
 * BannerHandler here carries message 0 (per-item delay) and message 1 (countdown ticks). Static
 * accessors expose private state to the handler and callback classes. Window visibility starts and
 * stops message 0 and registers or unregisters the connectivity receiver.
 */
package com.baidu.appx.banner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.appx.download.AdApi;
import com.baidu.appx.download.AdItem;
import com.baidu.appx.download.AppInfo;
import com.baidu.appx.download.BannerHandler;
import com.baidu.appx.download.CancelClickListener;
import com.baidu.appx.download.ClickCallback;
import com.baidu.appx.download.CountdownCallback;
import com.baidu.appx.download.DensityUtil;
import com.baidu.appx.download.DownloadCallback;
import com.baidu.appx.download.DownloadManager2;
import com.baidu.appx.download.DrawableUtils;
import com.baidu.appx.download.InstallCallback;
import com.baidu.appx.download.ItemCallback;
import com.baidu.appx.download.NinePatchLoader;
import com.baidu.appx.download.Theme;

import java.util.ArrayList;
import java.util.Iterator;

public class AppXBanner extends BaseBanner {

    /**
     * 最大间隔时间 (单位:毫秒)
     */
    private final int maxDelay = 1 * 60 * 1000;
    private final int loadingState = 0;
    private final int failedState = loadingState;
    private final int initialPage = 0;
    private final int switchDelay = 1 * 1000;
    private final int pageStep = 1;
    /**
     * Sentinel for currentIndex before any item has been shown; advance moves from it to index 0,
     * and showItem falls back to switcher child 0 while the index still holds it.
     */
    private final int noneState = -1;
    protected final int layoutMode = 1;
    private final int retryDelay = 1 * 1000;
    /**
     * 表示播放到哪条Item
     */
    private int currentIndex = noneState;
    /**
     * layout style 表示view宽度
     */
    private boolean wrapContent = false;
    /**
     * Paused flag that is written and read only through the static setPaused and isPaused
     * accessors.
     */
    private boolean pendingRefresh;

    /**
     * Only cleared, by disableCountdown; nothing in this class sets it back to true.
     */
    private boolean countdownEnabled = true;
    /**
     * A single receiver instance, so the object passed to unregisterReceiver is the same one that
     * was registered.
     */
    private NetworkReceiver networkReceiver = new NetworkReceiver();
    /**
     * Updated by NetworkReceiver on each connectivity broadcast and read through
     * isNetworkAvailable.
     */
    private boolean networkAvailable = true;
    /**
     * Guards registration so the receiver is registered at most once and unregistered only while
     * registered, because unregistering a receiver that is not registered throws on Android.
     */
    public boolean receiverRegistered = false;
    /**
     * Passed unchanged as the source argument of every requestAdByPlace call.
     */
    private String adSource = "2";
    /**
     * 广告条目集合
     */
    private ArrayList<AdItem> bannerItems = new ArrayList<AdItem>();
    /**
     * Shows the remaining seconds of the countdown inside the overlay.
     */
    private TextView countdownText;
    /**
     * Full-size layer added after the switcher, so it draws above the current item while visible.
     */
    private FrameLayout countdownOverlay;

    /**
     * Ad slot id that is handed to every item view, to install reports and to page requests.
     */
    public String slotId = "";
    /**
     * Each loadNextPage call advances this by pageSize before requesting, e.g. pageSize 10 gives
     * offsets 10, 20, 30; with pageSize 0 the same offset is requested every time.
     */
    public int pageOffset = 0;
    public int pageSize = 0;
    /**
     * Seconds left before the overlay acts on the current item; it starts at 3 and is reset to 3
     * by resetCountdown and after each completed countdown.
     */
    private int countdown = 3;
    private Handler handler;

    public AppXBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Handler that receives message 0 (item delay) and message 1 (countdown tick) for this
        // banner.
        handler = new BannerHandler(this);
        if (attrs != null) {
            // Reads the raw android:layout_width from XML; only FILL_PARENT or WRAP_CONTENT change
            // wrapContent, and every other value keeps it false. Item views use the flag to pick
            // their width.
            int wid = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                    "layout_width", ViewGroup.LayoutParams.FILL_PARENT);
            if (wid == ViewGroup.LayoutParams.FILL_PARENT) {
                wrapContent = false;
            } else if (wid == ViewGroup.LayoutParams.WRAP_CONTENT) {
                wrapContent = true;
            }
        }
        // The countdown overlay is built once here and reused; tickCountdown shows it and
        // hideCountdown hides it again.
        countdownOverlay = new FrameLayout(getContext());
        Drawable ninePatchDrawable = NinePatchLoader.loadNinePatch(getContext(), "over_lap_bg.9.png");
        countdownOverlay.setBackgroundDrawable(ninePatchDrawable);

        LinearLayout countDownLayout = new LinearLayout(getContext());
        countDownLayout.setOrientation(LinearLayout.HORIZONTAL);

        countdownText = new TextView(getContext());
        countdownText.setTextSize(18);
        countdownText.setTextColor(Theme.Colors.colorOrange);
        countdownText.setText(String.valueOf(countdown));
        countDownLayout.addView(countdownText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        TextView ssText = new TextView(getContext());
        ssText.setTextSize(12);
        ssText.setTextColor(Color.WHITE);
        ssText.setText("S");
        LinearLayout.LayoutParams ssText_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        ssText_lp.leftMargin = DensityUtil.dipToPx(getContext(), 4);
        countDownLayout.addView(ssText, ssText_lp);

        TextView nextText = new TextView(getContext());
        nextText.setTextSize(18);
        nextText.setTextColor(Color.WHITE);
        nextText.setText("\u540e\u5c06\u7ee7\u7eed\u4e0b\u8f7d");
        LinearLayout.LayoutParams nextText_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        nextText_lp.leftMargin = DensityUtil.dipToPx(getContext(), 8);
        countDownLayout.addView(nextText, nextText_lp);

        TextView cancelText = new TextView(getContext());
        cancelText.setTextSize(18);
        cancelText.setGravity(Gravity.CENTER);
        cancelText.setTextColor(Color.WHITE);
        cancelText.setText("\u53d6\u6d88");
        cancelText.setOnClickListener(new CancelClickListener(this));
        // 给取消按钮添加背景
        Drawable down = DrawableUtils.loadAssetDrawable(getContext(), "jchl_banner_cancel_clicked.png");
        Drawable up = DrawableUtils.loadAssetDrawable(getContext(), "jchl_banner_cancel_normal.png");
        Drawable disable = DrawableUtils.loadAssetDrawable(getContext(), "jchl_banner_cancel_normal.png");
        DrawableUtils.setStateBackground(cancelText, down, up, disable);
        LinearLayout.LayoutParams cancelText_lp = new LinearLayout.LayoutParams(
                DensityUtil.dipToPx(getContext(), 75), DensityUtil.dipToPx(getContext(), 25));
        cancelText_lp.leftMargin = DensityUtil.dipToPx(getContext(), 24);
        countDownLayout.addView(cancelText, cancelText_lp);

        FrameLayout.LayoutParams countDownLayout_lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        countDownLayout_lp.gravity = Gravity.CENTER;
        countdownOverlay.addView(countDownLayout, countDownLayout_lp);

        // Added after the switcher that BaseBanner's constructor added, so it sits above the
        // switcher in the FrameLayout.
        addView(countdownOverlay, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // Stays hidden until the first countdown tick shows it.
        countdownOverlay.setVisibility(View.GONE);
    }

    /**
     * Static accessors that expose private fields and the handler to classes outside this one.
     */
    public static int getCurrentIndex(AppXBanner banner) {
        return banner.currentIndex;
    }

    public static void setPaused(AppXBanner banner, boolean paused) {
        banner.pendingRefresh = paused;
    }

    public static boolean isPaused(AppXBanner banner) {
        return banner.pendingRefresh;
    }

    public static void disableCountdown(AppXBanner banner) {
        banner.countdownEnabled = false;
    }

    public static boolean isCountdownEnabled(AppXBanner banner) {
        return banner.countdownEnabled;
    }

    public static boolean isNetworkAvailable(AppXBanner banner) {
        return banner.networkAvailable;
    }

    public static ArrayList<AdItem> getBannerItems(AppXBanner banner) {
        return banner.bannerItems;
    }

    public static Handler getHandler(AppXBanner banner) {
        return banner.handler;
    }

    public static void resetCountdown(AppXBanner banner) {
        // Cancels any pending tick first, so an older message 1 cannot keep counting after the
        // reset; scheduleSwitchDelayed does nothing if a switch message is already queued.
        banner.handler.removeMessages(1);
        banner.countdown = 3;
        banner.hideCountdown();
        banner.scheduleSwitchDelayed();
    }

    private void hideCountdown() {
        countdownOverlay.setVisibility(View.GONE);
    }

    /**
     * While countdown is above zero, each call shows the overlay, displays the number, decrements
     * it and posts the next tick one second later. Starting from 3 the overlay shows 3, 2, 1, and
     * the fourth call sees 0 and acts on the current item.
     */
    public static void tickCountdown(AppXBanner banner) {
        if (banner.countdown > 0) {
            banner.countdownOverlay.setVisibility(View.VISIBLE);
            banner.countdownText.setText(String.valueOf(banner.countdown));
            banner.countdown -= 1;
            banner.handler.sendEmptyMessageDelayed(1, 1000);
        } else {
            banner.countdownText.setText("0");
            banner.countdown = 3;
            // Expects currentIndex to be a valid position in bannerItems, as set by advance; get
            // is called with it before any range check.
            if (banner.bannerItems != null && banner.bannerItems.get(banner.currentIndex) != null) {
                AdItem item = banner.bannerItems.get(banner.currentIndex);
                // advId 0 selects a direct download built from the item's own fields; any other id
                // is reported as an install and its ad info is requested.
                if (item.advId == 0) {
                    // Item fields are mapped as download to id, name to url and icon to version,
                    // under a fixed packageName.
                    AppInfo entry = new AppInfo();
                    entry.packageName = "baidushoujizhushou";
                    entry.id = item.download;
                    entry.url = item.name;
                    entry.version = item.icon;
                    DownloadManager2 dm = DownloadManager2.getInstance();
                    // A new download is queued only when no running download has this id and no
                    // finished download has this package; otherwise the download queue
                    // notification is shown instead.
                    if (dm.findDownloading(entry.id) == null && dm.findFinished(entry.packageName) == null) {
                        dm.addDownload(banner.getContext(), entry);
                    } else {
                        dm.showQueueNotification(banner.getContext());
                    }
                } else {
                    int id = banner.bannerItems.get(banner.currentIndex).advId;
                    AdApi.reportAdInstall(banner.getContext(), id, banner.slotId, new DownloadCallback(banner));
                    int adID = banner.bannerItems.get(banner.currentIndex).advId;
                    AdApi.requestAdInfo(banner.getContext(), adID, new InstallCallback(banner, adID));
                }
            }
            // After acting, the next switch is queued and the overlay is hidden.
            banner.scheduleSwitchDelayed();
            banner.hideCountdown();
        }
    }

    public static void loadNextPage(AppXBanner banner) {
        // The offset moves before the request, so the first call after construction asks for
        // offset pageSize, not 0.
        banner.pageOffset += banner.pageSize;
        AdApi.requestAdByPlace(banner.getContext(), banner.slotId, banner.adSource, banner.pageOffset,
                new CountdownCallback(banner));
    }

    /**
     * Stores the duration in each item's extra; onWindowVisibilityChanged reads extra as seconds,
     * so a duration of 5 delays message 0 by 5000 ms.
     */
    public static void setItemsDuration(ArrayList<AdItem> items, int duration) {
        Iterator<AdItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            AdItem item = iterator.next();
            item.extra = duration;
        }
    }

    public static void reportClick(AppXBanner banner, int advId, String pkg) {
        AdApi.reportAdClick(banner.getContext(), advId, pkg, new ClickCallback(banner));
    }

    /**
     * Builds a new view for the item (type 2 image-text, 1 image, anything else text) and swaps it
     * into the switcher child chosen by currentIndex parity. Consecutive items therefore alternate
     * children: index 4 replaces child 0 and index 5 replaces child 1.
     */
    private void showItem(AdItem item) {
        BannerItemView currentItem;
        if (item.type == 2) {
            currentItem = new ImageTextBanner(getContext(), wrapContent, slotId);
            // For image-text items, onDisplay is called on the view the switcher currently shows,
            // before the new view is inserted.
            BannerItemView banner = (BannerItemView) switcher.getCurrentView();
            banner.onDisplay();
        } else if (item.type == 1) {
            currentItem = new ImageBannerView(getContext(), wrapContent, slotId);
        } else {
            currentItem = new TextBanner(getContext(), wrapContent, slotId);
        }
        if (currentIndex != noneState) {
            switcher.removeViewAt(currentIndex % 2);
            switcher.addView(currentItem, currentIndex % 2);
        } else {
            switcher.removeViewAt(0);
            switcher.addView(currentItem, 0);
        }
        // The item is bound only after the view is in the switcher; ItemCallback receives both
        // this banner and the item.
        currentItem.bindItem(item, new ItemCallback(this, item));
    }

    public static void removeFirstItem(AppXBanner banner) {
        // Requires a non-empty list; remove(0) throws on an empty one. Resetting the index to 0
        // points it at the item that moved to the front.
        banner.bannerItems.remove(0);
        banner.currentIndex = 0;
    }

    /**
     * Moves currentIndex to the next item and requests a new page whenever it is at or past the
     * last item. With 5 items and switchInterval 20000: from index 2 it shows item 3; at index 4
     * it requests a page, and because 4*20000 = 80000 exceeds maxDelay (60000) it resets to 0
     * without showing anything. With 3 items, at index 2, 40000 does not exceed it, so it wraps to
     * 0 and shows item 0.
     */
    @Override
    public final void advance() {
        // 播放到最后一条时加载下一页
        if (currentIndex >= bannerItems.size() - 1) loadNextPage(this);
        if (bannerItems != null && !bannerItems.isEmpty()) {
            if ((currentIndex == bannerItems.size() - 1) == false) {
                currentIndex += 1;
                getNextItemView();
                showItem(bannerItems.get(currentIndex));
            } else if (currentIndex * switchInterval > maxDelay) {
                currentIndex = 0;
            } else {
                currentIndex = 0;
                getNextItemView();
                showItem(bannerItems.get(currentIndex));
            }
        }
    }

    private BannerItemView getNextItemView() {
        return (BannerItemView) switcher.getNextView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            // The range check covers currentIndex still at -1 before the first item; in that case
            // no item delay is scheduled.
            if (bannerItems != null && bannerItems.size() > currentIndex && currentIndex >= 0
                    && bannerItems.get(currentIndex) != null) {
                int delayed = bannerItems.get(currentIndex).extra;
                // Removing first keeps a single pending message 0, timed by the current item's
                // extra in seconds.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, delayed * 1000);
            }
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            if (!receiverRegistered) {
                getContext().registerReceiver(networkReceiver, mFilter);
                receiverRegistered = true;
            }
        } else {
            // Hidden windows cancel the item delay and release the receiver; the switch message is
            // cancelled by the superclass call above.
            handler.removeMessages(0);
            if (receiverRegistered) {
                getContext().unregisterReceiver(networkReceiver);
                receiverRegistered = false;
            }
        }
    }

    final class NetworkReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Defaults to unavailable, so a null context or no active network marks the banner
            // offline.
            boolean available = false;
            if (context != null) {
                ConnectivityManager manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    available = true;
                }
            }
            if (available) {
                AppXBanner.this.networkAvailable = true;
            } else {
                AppXBanner.this.networkAvailable = false;
            }
        }
    }

}
