/*
 * Fetches an image with HTTP GET and turns it into a Bitmap. downloadBitmap gets the raw bytes
 * from fetchBytes, which reads the body through readStream only on a 200 response. Small requests
 * with no dimensions are cached and decoded at stored size; the rest go to BitmapDecoder with a
 * pixel budget. Failures are logged and give a null result.
 */
package com.baidu.appx.download;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;

public final class ImageDownloader {

    /**
     * Pixel budget used when a large image arrives with no height, because BitmapDecoder reads
     * height as a pixel count rather than bytes.
     */
    protected static int smallSizeLimit = 150*1024;// 最大上限
    /**
     * Byte size at or above which a download skips the cache and is downsampled.
     */
    protected static int largeSizeLimit = 200*1024;// 最大上限

    public static Bitmap downloadBitmap(String imageUrl, int width, int height) {
        Bitmap bitmap = null;
        byte[] data = fetchBytes(imageUrl);
        if (data != null) {
            // Example: a 180 KB body with width and height both -1 is cached under its URL and
            // decoded at full size. A 250 KB body, or any request with a dimension, is downsampled
            // instead.
            boolean isBig = (data.length >= largeSizeLimit || width != -1 || height != -1);
            if (!isBig) {
                BitmapCache.getInstance().put(data, imageUrl);
            } else {
                if (height == -1) {
                    height = smallSizeLimit;
                }
            }
            bitmap = BitmapDecoder.decodeBitmap(data, isBig, width, height);
        }
        return bitmap;
    }

    private static byte[] fetchBytes(String imageUrl) {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        byte[] data = null;
        if (imageUrl == null) {
            Log.w("ImageDownLoad", "downloadBitmap fail url is none");
        } else {
            // Below API level 8, keep-alive is turned off for the whole process through a system
            // property.
            if (Build.VERSION.SDK_INT < 8) {
                System.setProperty("http.keepAlive", "false");
            }
            try {
                URL url = new URL(imageUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Only the connect phase is bounded; no read timeout is set here.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("connection", "close");
                inputStream = urlConnection.getInputStream();
                final int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    data = readStream(new SkipFullyInputStream(inputStream));
                }
            } catch (MalformedURLException e) {
                Log.w("ImageDownLoad", "MalformedURL downloadBitmap fail url=" + imageUrl);
            } catch (IOException e) {
                try {
                    Log.w("ImageDownLoad",
                            "IO downloadBitmap fail url=" + imageUrl + "\n error msg="
                            + urlConnection.getResponseMessage());
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } catch (Exception e) {
                Log.d("ImageDownLoad", imageUrl);
            } finally {
                // Disconnect runs after every attempt. The input stream is closed only by
                // readStream, so a non-200 response leaves it to disconnect.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return data;
    }

    /**
     * Reads to EOF in 1 KB chunks. An exception mid-read returns null rather than a partial array,
     * and both streams are closed either way.
     */
    private static byte[] readStream(InputStream inputStream) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] byBuffer = new byte[1024];
        int nLen;
        byte[] data = null;
        try {
            while ((nLen = inputStream.read(byBuffer)) != -1) {
                baos.write(byBuffer, 0, nLen);
            }
            data = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    static final HostnameVerifier hostnameVerifier = new PlatformHostnameVerifier();

    static final class SkipFullyInputStream extends FilterInputStream {
        public SkipFullyInputStream(InputStream in) {
            super(in);
        }

        /**
         * Example: with n=10, skip returns 4 and then 0, and read() succeeds, so length becomes 5
         * and the next round asks for 5 more. An n of zero or less returns 0.
         */
        @Override
        public final long skip(long n) throws IOException {
            long length = 0;

            while (length < n) {
                final long skip = in.skip(n - length);
                if (skip == 0) { // We can't skip any further
                    // read() -1 instead of skip() -1 since in most cases
                    // read() tend to be more allowed than skip()
                    if (read() < 0) { // EOF
                        break; // Return the number of skipped bytes
                    }
                    length++; // 1 byte was skipped by read()
                } else {
                    length += skip;
                }
            }

            return length;
        }
    }
}
