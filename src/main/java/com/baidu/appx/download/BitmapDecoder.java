/*
 * Decodes image bytes into a Bitmap, either at stored size or downsampled so the decoded pixel
 * count lands near a budget. decodeBitmap reads the bounds first, gets a sample size from
 * computeSampleSize, then sets density scaling so each side shrinks toward the square root of the
 * budget before the real decode.
 */
package com.baidu.appx.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public final class BitmapDecoder {

    /**
     * With downsample false, width and height are ignored. Otherwise height is a pixel budget
     * and width a target width, with -1 meaning unset. Returns null if decoding fails or runs out
     * of memory.
     */
    public static Bitmap decodeBitmap(byte[] data, boolean downsample, int width, int height) {
        Bitmap bitmap = null;

        // 从options里读取到图片的原始大小
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (downsample) {
            // 不去真正解析图片，只是获取图片大小，原始宽高，imageInfo
            options.inJustDecodeBounds = true;
            // Bounds-only pass: it fills outWidth and outHeight without allocating pixels, and
            // data must be non-null because its length is read here.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = computeSampleSize(options, width, height);
            try {
                // Any failure to find or set this field is swallowed, and decoding goes on without
                // it.
                Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
                field.setBoolean(options, true);
            } catch (Exception ignored) {
            }
            // width*height/(inSampleSize*inSampleSize) 是解析图片后的内存大小
            double memRatio = Math.sqrt((options.outWidth * options.outHeight / Math.pow(
                    options.inSampleSize, 2)));
            // Example: a 1000x800 image with budget 153600 gets sample size 2, so memRatio is
            // sqrt(200000), about 447, and density is about 391; decoding then scales by 391/447
            // to roughly 437x350, near the budget.
            double density = Math.sqrt(height);
            if (options.inSampleSize > 1 || memRatio > density) {
                // 如果系数大于1或者 内存大于预估密度，都需要重新计算缩放系数
                // 输出的图片缩放后的实际密度
                options.inDensity = (int) (memRatio);

                // 输入的图片缩放后的目标密度
                options.inTargetDensity = (int) (density);
                options.inScaled = true;
            }
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            ByteArrayInputStream inPutStream = null;
            try {
                inPutStream = new ByteArrayInputStream(data);
                bitmap = BitmapFactory.decodeStream(inPutStream, null, options);
            } catch (OutOfMemoryError ignored) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inPutStream != null) {
                        inPutStream.close();
                    }
                } catch (IOException e) {
                }
            }
        } else {
            options.inPurgeable = true;
            options.inInputShareable = true;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        return bitmap;

    }

    /**
     * With both limits set, the larger of memCount and iconCount wins; with only one set, that one
     * is used; with neither, the result is 1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int iconWidth,
            int pixelBudget) {
        // 原始宽高
        double w = options.outWidth;
        double h = options.outHeight;
        // 计算原始图片的内存
        int memCount = (pixelBudget == -1) ? 1 : (int) Math.floor(Math.sqrt(w * h / pixelBudget));
        int iconCount = (iconWidth == -1) ? 128 : (int) Math.min(Math.floor(w / iconWidth),
                Math.floor(h / iconWidth));
        int destCount = (iconCount < memCount) ? memCount : ((pixelBudget == -1)
                && (iconWidth == -1)) ? 1 : (iconWidth == -1) ? memCount : iconCount;
        // Small results round up to a power of two (3 to 4, 5 to 8, 0 to 1), and larger ones round
        // up to a multiple of eight (10 to 16, 17 to 24).
        if (destCount <= 8) {
            int roundedCount = 1;
            while (roundedCount < destCount) {
                roundedCount <<= 1;
            }
            return roundedCount;
        }
        return (destCount + 7) / 8 * 8;
    }
}
