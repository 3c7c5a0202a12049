/*
 * Process-wide image loader. load decodes bytes found in BitmapCache and otherwise downloads
 * through ImageDownloader. loadImage runs load on a pool of three threads and posts the result to
 * the main thread. displayImage adds a tag check, so a reused view shows only the image for its
 * latest URL.
 */
package com.baidu.appx.download;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL through {@link ImageDownloader}, small ones from {@link BitmapCache}.
 * Asynchronous loads run on a small pool and report on the main thread.
 */
public final class ImageLoader {

    public interface ImageLoadCallback {
        /**
         * @param bitmap the image, or null when it could not be loaded
         */
        void onLoaded(Bitmap bitmap);
    }

    private static ImageLoader instance = new ImageLoader();

    /**
     * At most three loads run at once; the rest wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Bound to the main looper, so callbacks can touch views from whatever thread loadImage was
     * called on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * Loads on the calling thread.
     */
    public final Bitmap load(String url) {
        byte[] data = BitmapCache.getInstance().get(url);
        if (data != null) {
            return BitmapDecoder.decodeBitmap(data, false, -1, -1);
        }
        return ImageDownloader.downloadBitmap(url, -1, -1);
    }

    public final void loadImage(final String url, final ImageLoadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Shows the image in the view unless the view was given another URL meanwhile. A null URL
     * leaves the view as it is.
     */
    public final void displayImage(final String url, final ImageView view) {
        // The tag is set before loading, so a later call on the same view replaces it; the earlier
        // callback then sees a different tag and does nothing.
        view.setTag(url);
        if (url == null) {
            return;
        }
        loadImage(url, new ImageLoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (bitmap != null && url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }
}
