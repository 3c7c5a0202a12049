/*
 * Hosts the offer wall: a WebView placed inside StatusFrameLayout's content area, with its loading
 * and empty overlays. On attach it builds and configures the WebView, picks the start page (the
 * home page completed with the session id, or an app-list upload first when there is no session
 * id), and registers a download observer that is removed again on detach. Pages signal actions
 * through URLs with one of two fixed prefixes; handleActionUrl and handleEncryptedAction strip the
 * prefix, parse an ActionRequest, run the matching action class, and results return to the page
 * through invokeCallback as a javascript: URL. UrlStatusTask checks an address with an HTTP HEAD
 * request and shows the empty view on anything but 200, and hideEmpty then reloads whatever was
 * showing. The public static accessors expose private state to code holding a reference to the
 * view.
 */
package com.baidu.appx.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.baidu.appx.AppXAdWallAcitivity;
import com.baidu.appx.download.ActionExecuteListener;
import com.baidu.appx.download.ActionRequest;
import com.baidu.appx.download.ActionType;
import com.baidu.appx.download.ActionWebViewClient;
import com.baidu.appx.download.AppListService;
import com.baidu.appx.download.Base64Util;
import com.baidu.appx.download.DesUtil;
import com.baidu.appx.download.DetailWebViewClient;
import com.baidu.appx.download.DownloadManager2;
import com.baidu.appx.download.DownloadStatusListener;
import com.baidu.appx.download.LoadCallback;
import com.baidu.appx.download.ServiceManager;
import com.baidu.appx.download.TaskQueue;
import com.baidu.appx.download.UrlUtil;
import com.baidu.appx.download.WebChromeHandler;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

/**
 * 应用推荐墙展示的webview
 */
public final class OfferWallView extends StatusFrameLayout {

	/**
	 * 外部传入的url
	 */
	private String url;

	/**
	 * 显示application推荐的webview
	 */
	private WebView webView;

	/**
	 * 监控下载状态
	 */
	private DownloadManager2.DownloadObserver listener;

	/**
	 * 是否需要刷新
	 */
	private boolean needRefresh = true;

	/**
	 * 加载certain页面后，返回需要的页面
	 */
	private String currentUrl;

	private OfferWallListener wallListener;

	/**
	 * Read and written only through the static accessors; this class never changes it itself.
	 */
	private int retryCount;

	/**
	 * Start-page prefix: loadUrl completes any URL containing it with the session id; defaultUrl
	 * holds the same text and serves as the base of that completed address.
	 */
	private final String homeUrl = "http://offers.example/?c=sdkindex&s=";
	
	private final String defaultUrl = "http://offers.example/?c=sdkindex&s=";
	
	private final String viewTag = "OfferView";

	/**
	 * 检查url是否有效，否则显示网络连接错误
	 */
	private UrlStatusTask statusTask;

	/**
	 * Stored and read only through the static accessors; no method in this class acts on it.
	 */
	private String pendingUrl;

	/**
	 * Set in onDetached and never cleared in this class, so once true it stays true for this
	 * instance.
	 */
	private boolean detached = false;

	/**
	 * These static getters and setters let code that receives this view read or change its private
	 * fields.
	 */
	public static String getUrl(OfferWallView offerWall) {
		return offerWall.url;
	}

	public static void setCurrentUrl(OfferWallView offerWall, String currentUrl) {
		offerWall.currentUrl = currentUrl;
	}

	public static WebView getWebView(OfferWallView offerWall) {
		return offerWall.webView;
	}

	public OfferWallView(Context context) {
		super(context);
	}

	public static boolean isDetached(OfferWallView offerWall) {
		return offerWall.detached;
	}

	public static UrlStatusTask getStatusTask(OfferWallView offerWall) {
		return offerWall.statusTask;
	}

	public static boolean isNeedRefresh(OfferWallView offerWall) {
		return offerWall.needRefresh;
	}

	public static void clearNeedRefresh(OfferWallView offerWall) {
		offerWall.needRefresh = false;
	}

	public static OfferWallListener getWallListener(OfferWallView offerWall) {
		return offerWall.wallListener;
	}

	public static void setRetryCount(OfferWallView offerWall, int retryCount) {
		offerWall.retryCount = retryCount;
	}

	public static int getRetryCount(OfferWallView offerWall) {
		return offerWall.retryCount;
	}

	public static void setPendingUrl(OfferWallView offerWall, String pendingUrl) {
		offerWall.pendingUrl = pendingUrl;
	}

	public static String getPendingUrl(OfferWallView offerWall) {
		return offerWall.pendingUrl;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * A fresh WebView is created on every attach, and the status task is bound to that new
	 * instance.
	 */
	@Override
	protected final void onAttached() {
		webView = new WebView(getContext());
		applySettings(webView);
		webView.setWebChromeClient(new WebChromeHandler(this));
		webView.setWebViewClient(new DetailWebViewClient(this));

		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// 隐藏垂直滚动条
		webView.setVerticalScrollBarEnabled(false);
		// 隐藏水平滚动条
		webView.setHorizontalScrollBarEnabled(false);
		addContent(webView);
		statusTask = new UrlStatusTask(webView);
		// With no URL given, the home page is the start page.
		if (TextUtils.isEmpty(url)) {
			url = homeUrl;
		}
		// Without a session id, reloadHome uploads the app list first and passes the URL to
		// LoadCallback; with one, a non-home URL loads as is and the home URL goes through loadUrl
		// to get the session id appended.
		if (TextUtils.isEmpty(ServiceManager.getInstance().getSid())) {
			reloadHome();
		} else {
			if (!TextUtils.equals(homeUrl, url)) {
				webView.loadUrl(url);
			} else {
				loadUrl(url);
			}
		}
		// Registered here and removed in onDetached; attach and detach must stay paired or the
		// observer would stay registered with DownloadManager2.
		listener = new DownloadStatusListener(this);
		DownloadManager2.getInstance().addObserver(listener);
		// Shown last so the loading overlay sits above the content just added.
		showLoading();
	}
	
	/**
	 * 配置WebView
	 * @param webView
	 */
	public static void configureWebView(WebView webView) {
		// Public entry point so other WebViews can get the same settings as the wall.
		applySettings(webView);
	}

	/*
	 * 初始化对WebView的配置
	 */
	private static void applySettings(WebView webView) {
		// Cookie acceptance is switched on through the process-wide CookieManager, so it applies
		// beyond this one WebView.
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		// 允许使用JavaScript打开窗口
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// 开启多窗口支持
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setLoadsImagesAutomatically(true); 
		CookieManager.getInstance().setAcceptCookie(true);
	}

	/**
	 * 启动应用列表显示界面
	 */
	public static void startAdWall(OfferWallView offerWall, String url) {
		// The activity gets the URL and the ordinal of ViewType.WEBVIEW under the category key,
		// and is started from this view's context.
		Intent intent = new Intent(offerWall.getContext(), AppXAdWallAcitivity.class);
		intent.putExtra("url", url);
		intent.putExtra("category", AppXAdWallAcitivity.ViewType.WEBVIEW.ordinal());
		offerWall.getContext().startActivity(intent);
	}

	/**
	 * 监控网页的加载情况
	 * @param offerWall
	 * @return 对加载的网页进行监控的WebViewClient
	 */
	public static WebViewClient createWebViewClient(OfferWallView offerWall) {
		return new ActionWebViewClient(offerWall);
	}

	/**
	 * 处理加密的action url，解密失败时按解码后的原文处理
	 */
	public static void handleEncryptedAction(OfferWallView offerWall, String url) {
		// After the prefix is stripped, the text is Base64-decoded and DES-decrypted with the
		// key's UTF-8 bytes, and the result is turned into a String with the platform default
		// charset; any exception is only printed.
		String src = UrlUtil.decodeAndStripPrefix(url, "http://action2/?params=");
		try {
			byte [] action = DesUtil.decrypt(Base64Util.decode(src),
					ServiceManager.getInstance().getKey(offerWall.getContext()).getBytes("utf-8"));
			src = new String(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
		offerWall.dispatchAction(src);
	}

	/*
     * 去掉action url前缀后分发
     */
	public static void handleActionUrl(OfferWallView offerWall, String url) {
		// The plain prefix carries no encryption, so the stripped text is dispatched directly.
		String src = UrlUtil.decodeAndStripPrefix(url, "http://action/?params=");
		offerWall.dispatchAction(src);
	}

	/**
	 * 隐藏占位view时，重新加载对应的界面
	 */
	@Override
	public final void hideEmpty() {
		super.hideEmpty();
		// What to reload depends on the page the WebView last showed.
		String url = webView.getUrl();
		showLoading();
		if (!TextUtils.isEmpty(url)) {
			if (!hasActionPrefix(url)) { // 不是action url
				webView.reload();// webview 重新加载
			} else {
				// An action URL is not a real page, so the last page recorded through
				// setCurrentUrl is loaded instead.
				webView.loadUrl(currentUrl);
			}
		} else { // url为空时重新加载主页
			reloadHome();
		}
	}

	/**
	 * 显示加载，并通过AppListService重新加载页面
	 */
	private void reloadHome() {
		// ServiceManager.prepare runs before the upload, and LoadCallback gets this view and the
		// home URL to continue once the upload finishes.
		showLoading();
		if (TextUtils.isEmpty(url)) {
			url = homeUrl;
		}
		ServiceManager.prepare();
		AppListService.uploadAppList(this.getContext(), new LoadCallback(this, url));
	}

	/**
	 * 刷新页面
	 * 
	 * @param url
	 *            请求的url
	 */
	public static void openUrl(OfferWallView offerWall, String url) {
		offerWall.loadUrl(url);
	}

	/**
	 * 加载网页
	 * 
	 * @param url
	 */
	private void loadUrl(String url) {
		// For a home URL, this.url becomes defaultUrl followed by the session id and that is
		// loaded; onKeyDown later compares against this stored address. Other URLs load unchanged
		// and leave this.url alone.
		if (url.contains(homeUrl)) {
			// 记下首页带会话的地址: 返回键与状态检查都以它为准
			this.url = defaultUrl + ServiceManager.getInstance().getSid();
			this.webView.loadUrl(this.url);
		} else {
			this.webView.loadUrl(url);
		}
	}

	/**
	 * 解析action并执行对应的操作
	 * 
	 * @param url
	 *            去掉前缀后的action参数
	 */
	private void dispatchAction(String url) {
		// A null parse result means the action is silently ignored.
		ActionRequest result = UrlUtil.parseResult(url);
		if (result != null) {
			ActionType actionType = ActionType.fromCode(result.actionType);
			try {
				// The action class is created through its no-argument constructor on every
				// dispatch and run with the request and a listener bound to this view; reflection
				// failures are printed and the action is skipped.
				actionType.target.newInstance().run(getContext(), result,
						new ActionExecuteListener(this));
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 调用指定action的回调方法
	 */
    public static void invokeCallback(OfferWallView offerWall, ActionRequest result, String serverData) {
    	// For example, callback name "done" with server data "ok" gives javascript:done('ok');
    	// with no server data the bare name is kept.
    	String callbackUrl = "javascript:" + result.callbackName;
		if (!TextUtils.isEmpty(result.callbackName)) {
			if (!TextUtils.isEmpty(serverData)) {
				callbackUrl += "('" + serverData + "')";
			}
			// The callback is sent only when a page is loaded and it is not itself an action URL.
			if (!TextUtils.isEmpty(offerWall.webView.getUrl())) {
				if (!hasActionPrefix(offerWall.webView.getUrl())) {
					offerWall.webView.loadUrl(callbackUrl);
				}
			}
		} else if (result.actionType == ActionType.REFRESH.code) {
			offerWall.reloadHome();
		}
	}

	/**
	 * 不在主页时按返回键回到主页
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back jumps straight to the home address in url instead of one history step, but only
		// when there is history and the WebView is not already there; otherwise default key
		// handling applies.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()
				&& !TextUtils.equals(url, webView.getUrl())) {
			webView.loadUrl(url);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected final void onDetached() {
		// The observer is removed and the history cleared before the base class runs its own
		// detach steps.
		DownloadManager2.getInstance().removeObserver(listener);
		detached = true;
		webView.clearHistory();
		super.onDetached();
	}
	
	/**
	 * Public form of the prefix check for code outside this class.
	 */
	public static boolean isActionUrl(String url) {
		return hasActionPrefix(url);
	}

	/**
	 * The first prefix is the encrypted form handled by handleEncryptedAction, the second the
	 * plain one; the URL must not be null.
	 */
	private static boolean hasActionPrefix(String url) {
		return url.startsWith("http://action2/?params=")
				|| url.startsWith("http://action/?params=");	
	}
	
	/**
	 * 任务
	 * 
	 */
	public final class UrlStatusTask extends TaskQueue {
		/**
		 * Inner, non-static class, so onUpdate can call the outer view's showEmpty; this field is
		 * its own reference to the WebView passed in.
		 */
		WebView webView;

		public UrlStatusTask(WebView webView) {
			this.webView = webView;
		}

		@Override
		public final Object compute(Object... params) {
			// The first parameter is turned into a String and used as the address to check.
			return fetchStatusCode(String.valueOf(params[0]));
		}

		@Override
		public final void onUpdate(Object status, String url) {
			// Any code other than 200, including -1 for a failed request and redirect codes, shows
			// the empty view; the base class is notified in every case.
			if (((Integer) status) != HttpURLConnection.HTTP_OK) {
				showEmpty();
			}
			super.onUpdate(status, url);
		}

		@SuppressWarnings("deprecation")
		private int fetchStatusCode(String url) {
			// -1 marks a request that produced no status code.
			int resultCode = -1;
			try {
				HttpHead httpHead = new HttpHead(url);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// 与系统自带的 DefaultHttpClient 一样按系统代理设置选路
				httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), null));
				HttpResponse httpResponse = httpClient
						.execute(httpHead);
				// Only IOException is mapped to -1; other exceptions from the request propagate to
				// the caller.
				resultCode = httpResponse.getStatusLine().getStatusCode();
			} catch (IOException e) {
				resultCode = -1;
			}

			return resultCode;
		}

	}
	
	/**
	 * Declares no methods; it only types the value returned by getWallListener.
	 */
	public interface OfferWallListener {
	}
	
}
