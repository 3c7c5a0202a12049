/*
 * Checks that ImageLoader returns small images at full size and stores them in BitmapCache, while
 * images of 200 KiB and more come back shrunk to fit a 153600-pixel budget and are not cached. Two
 * noise PNGs are added to the server's data beside the stock banner. Each URL is then loaded, and
 * its bitmap size and cache entry are compared with a row of the table.
 */
package com.baidu.appx.download;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/** Small images are kept whole and cached, large ones (200 KiB and up) shrunk to a 153600-pixel budget. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /** A PNG of noise, which does not compress: width * height * 3 bytes and more. */
    private static String noise(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A fixed seed keeps the pixels, and so the PNG size, the same on every run.
        Random random = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The PNG is stored as Base64 text because Properties holds only strings.
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    @Test
    public void smallImagesAreCachedLargeOnesShrunk() throws Exception {
        Properties data = new Properties();
        try (FileReader in = new FileReader("stubs/ads.properties")) {
            data.load(in);
        }
        // 300x300 is 90000 pixels, under 153600, so its size is kept even though its 270000-plus
        // bytes pass 200 KiB.
        data.setProperty("file.square.png", noise(300, 300)); // large, within the budget
        data.setProperty("file.wide.png", noise(1200, 300)); // large, 360000 pixels
        AdServer server = new AdServer(data, 0);
        try {
            String[][] table = {
                    // file, size loaded, cached
                    {"banner.png", "2x1", "true"},
                    {"square.png", "300x300", "false"},
                    {"wide.png", "782x196", "false"}, // scaled by sqrt(153600 / 360000), shape kept
            };
            for (String[] row : table) {
                String url = "http://127.0.0.1:" + server.port() + "/files/" + row[0];
                Bitmap bitmap = ImageLoader.getInstance().load(url);
                assertEquals(row[0], row[1], bitmap.getWidth() + "x" + bitmap.getHeight());
                // The cache is looked up by the same URL the loader was given.
                assertEquals(row[0], Boolean.parseBoolean(row[2]), BitmapCache.getInstance().get(url) != null);
            }
        } finally {
            server.stop();
        }
    }
}
