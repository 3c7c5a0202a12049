/*
 * Compresses and decompresses byte arrays with gzip in memory; HttpClientManager also uses readAll
 * to read a response stream to the end and close it.
 */
package com.baidu.appx.download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip 压缩工具类
 */
public final class GzipUtil {

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(baos);
        gzip.write(data);
        // Closing, not flushing, writes the gzip trailer, which is why the bytes are taken only
        // after close.
        gzip.close();
        return baos.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    /**
     * 读完并关闭输入流
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }
            return baos.toByteArray();
        } finally {
            // The stream is closed even when a read throws, so the caller gives up ownership of
            // it.
            in.close();
        }
    }
}
