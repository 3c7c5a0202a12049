/*
 * Turns a raw .9.png asset, whose one-pixel marker border is still present, into a
 * NinePatchDrawable at runtime. loadNinePatch reads the top row and left column to build the
 * stretch divs. markPatches reads the bottom row and right column for padding. The write helpers
 * lay out a little-endian chunk, which is then attached to the border-stripped bitmap by
 * reflection. If the chunk is rejected, the bitmap keeps its border and is wrapped as a plain
 * BitmapDrawable when it has no chunk.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * 处理9.png格式的图片
 *
 */
public final class NinePatchLoader {

    /**
     * Value written into every region's colour slot.
     */
    private static final int NO_COLOR = 0x00000001;

    public static Drawable loadNinePatch(Context ctx, String assetName) {
        Bitmap bitmap = null;
        InputStream is = null;
        Drawable drawable = null;
        try {
            is = ctx.getAssets().open(assetName);
            bitmap = BitmapFactory.decodeStream(is);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The chunk is built in one stream: a 32-byte header, then the x div offsets, the y
            // div offsets and one colour word per region, each as a 4-byte little-endian int.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reserve room for the chunk header, filled in below.
            for (int i = 0; i < 32; i++) {
                baos.write(0);
            }
            // Reads the top row without its two corner pixels, so x indexes are relative to the
            // image without its border.
            int[] pixels = new int[width - 2];
            bitmap.getPixels(pixels, 0, width, 1, 0, pixels.length, 1);
            int xDivs = 0;
            int lastColor = 0;
            // A boundary is recorded wherever the colour changes, and any change counts, not only
            // black. Scanning starts from an assumed colour of 0. Example: pixels . B B . . write
            // 1 and 3, so xDivs=2.
            boolean toggleFirst = pixels[0] == Color.BLACK;
            boolean toggleLast = pixels[pixels.length - 1] == Color.BLACK;
            // First find number of X
            for (int x = 0; x < pixels.length; x++) {
                if (lastColor != pixels[x]) {
                    xDivs++;
                    writeInt(baos, x);
                    lastColor = pixels[x];
                }
            }
            // A black run that reaches the last pixel has no closing change, so the end index is
            // written to close it.
            if (toggleLast) {
                xDivs++;
                writeInt(baos, pixels.length);
            }
            // There are divs+1 regions, minus one for each border that a run touches. Example: B B
            // . . B writes 0, 2, 4 and then 5, so xDivs=4 and xSize=5-2=3.
            int xSize = xDivs + 1;
            if (toggleFirst) {
                --xSize;
            }
            if (toggleLast) {
                --xSize;
            }
            int ySize;
            int yDivs = 0;
            lastColor = 0;
            pixels = new int[height - 2];
            bitmap.getPixels(pixels, 0, 1, 0, 1, 1, pixels.length);
            toggleFirst = pixels[0] == Color.BLACK;
            toggleLast = pixels[pixels.length - 1] == Color.BLACK;
            // Find number of Y
            for (int y = 0; y < pixels.length; y++) {
                if (lastColor != pixels[y]) {
                    yDivs++;
                    writeInt(baos, y);
                    lastColor = pixels[y];
                }
            }

            if (toggleLast) {
                yDivs++;
                writeInt(baos, pixels.length);
            }
            ySize = yDivs + 1;
            if (toggleFirst) {
                --ySize;
            }
            if (toggleLast) {
                --ySize;
            }

            int colors = xSize * ySize;
            // COLORS
            for (int i = 0; i < colors; i++) {
                writeInt(baos, NO_COLOR);
            }

            // Header: byte 0 is set to 1, then come the x div, y div and colour counts. Each count
            // is cast to a byte and keeps only its low 8 bits.
            byte[] chunk = baos.toByteArray();
            chunk[0] = 0x1;
            chunk[1] = (byte) xDivs;
            chunk[2] = (byte) yDivs;
            chunk[3] = (byte) (ySize * xSize);
            // get padding data for left, right, top, bottom
            markPatches(bitmap, chunk);
            // Only when isNinePatchChunk accepts the header is the border cut off and the chunk
            // stored in the bitmap's private mNinePatchChunk field, which getNinePatchChunk
            // returns below.
            if (NinePatch.isNinePatchChunk(chunk)) {
                // remove the 1 pixel border
                Bitmap source = bitmap;
                bitmap = Bitmap.createBitmap(source, 1, 1, source.getWidth() - 2, source.getHeight() - 2);
                source.recycle();
                Class<?> clazz = bitmap.getClass();
                Field f = clazz.getDeclaredField("mNinePatchChunk");
                f.setAccessible(true);
                f.set(bitmap, chunk);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getNinePatchChunk() == null) {
            drawable = new BitmapDrawable(bitmap);
        } else {
            // The padding rectangle is read back from the offsets 12 to 27 that markPatches wrote.
            Rect rect = new Rect();
            rect.left = readIntFromChunk(bitmap.getNinePatchChunk(), 12);
            rect.right = readIntFromChunk(bitmap.getNinePatchChunk(), 16);
            rect.top = readIntFromChunk(bitmap.getNinePatchChunk(), 20);
            rect.bottom = readIntFromChunk(bitmap.getNinePatchChunk(), 24);
            drawable = new NinePatchDrawable(ctx.getResources(), bitmap, bitmap.getNinePatchChunk(), rect, null);
        }

        return drawable;
    }

    /**
     * The first black pixel from the start of the bottom row gives left, and of the right column
     * gives top. The right and bottom values come from the last black pixel. A row or column with
     * no black keeps the header's zeros.
     */
    private static void markPatches(Bitmap bitmap, byte[] chunk) {
        int[] pixels = new int[bitmap.getWidth() - 2];
        bitmap.getPixels(pixels, 0, pixels.length, 1, bitmap.getHeight() - 1, pixels.length, 1);
        for (int i = 0; i < pixels.length; i++) {
            if (Color.BLACK == pixels[i]) {
                writeIntToChunk(chunk, 12, i);
                break;
            }
        }
        for (int i = pixels.length - 1; i >= 0; i--) {
            if (Color.BLACK == pixels[i]) {
                writeIntToChunk(chunk, 16, pixels.length - i - 2);
                break;
            }
        }
        pixels = new int[bitmap.getHeight() - 2];
        bitmap.getPixels(pixels, 0, 1, bitmap.getWidth() - 1, 0, 1, pixels.length);
        for (int i = 0; i < pixels.length; i++) {
            if (Color.BLACK == pixels[i]) {
                writeIntToChunk(chunk, 20, i);
                break;
            }
        }
        for (int i = pixels.length - 1; i >= 0; i--) {
            if (Color.BLACK == pixels[i]) {
                writeIntToChunk(chunk, 24, pixels.length - i - 2);
                break;
            }
        }
    }

    /**
     * Writes the lowest byte first, matching writeIntToChunk and readIntFromChunk; for example,
     * 258 is written as 02 01 00 00.
     */
    private static void writeInt(OutputStream output, int value) throws IOException {
        output.write((value >> 0) & 0xFF);
        output.write((value >> 8) & 0xFF);
        output.write((value >> 16) & 0xFF);
        output.write((value >> 24) & 0xFF);
    }

    private static void writeIntToChunk(byte[] output, int offset, int value) {
        output[offset + 0] = (byte) (value >> 0);
        output[offset + 1] = (byte) (value >> 8);
        output[offset + 2] = (byte) (value >> 16);
        output[offset + 3] = (byte) (value >> 24);
    }

    private static int readIntFromChunk(byte[] input, int offset) {
        return ((input[offset + 0] & 0xFF) | ((input[offset + 1] & 0xFF) << 8) | ((input[offset + 2] & 0xFF) << 16) | ((input[offset + 3] & 0xFF) << 24));
    }
}
