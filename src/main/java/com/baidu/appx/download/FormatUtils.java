/*
 * Text helpers for the download UI. They compare a version number with a numeric string and render
 * byte sizes, transfer speeds and durations as short strings with unit labels.
 */
package com.baidu.appx.download;

import java.text.DecimalFormat;

/**
 * 广告格式化类
 */
public final class FormatUtils {

    /**
     * 比较
     * @param version 数值
     * @param otherVersion 数值字符串
     * @return true or false
     */
    public static boolean isLessThan(int version, String otherVersion) {
        boolean flag = false;
        try {
            // A string that is null or does not parse as an int makes the method return false.
            if (version < Integer.parseInt(otherVersion)) {
                flag = true;
            }
        } catch (Exception ignored) {
        }

        return flag;
    }

    /**
     * 格式化大小
     * @param size 大小
     * @return 字符串
     */
    public static String formatSize(long size) {
        // Integer division picks the unit. From 1048576 bytes it shows megabytes with two
        // decimals, e.g. 1572864 gives "1.50M". From 1024 it shows whole kilobytes rounded down,
        // e.g. 1536 gives "1K". Below that it shows bytes, e.g. 500 gives "500B".
        if (size / 1048576 > 0) {
            DecimalFormat decimalFormat = new DecimalFormat("#0.00");
            String formatted = decimalFormat.format(size / 1048576f);
            return formatted + "M";
        } else if (size / 1024 > 0) {
            return size / 1024 + "K";
        } else {
            return size + "B";
        }
    }

    /**
     * 格式化传输速度
     * @param fileSizePerSec 文件大小
     * @return 速度字符串
     */
    public static String formatSpeed(float fileSizePerSec) {
        String fileSizePerSecString = "";
        DecimalFormat df = new DecimalFormat("#0.00");

        // MB/s 如果超出1024KB 就以M计
        if (fileSizePerSec > 1048576) { // 1048576=1024*1024
            // The thresholds are strict, so exactly 1048576 bytes per second shows as
            // "1024.00K/S".
            fileSizePerSecString =
                    df.format(fileSizePerSec / 1024 / 1024) + "M/S";
        } else {
            if (fileSizePerSec > 1024) { // K
                fileSizePerSecString =
                        df.format(fileSizePerSec / 1024) + "K/S";
            } else {
                // A speed of zero or below matches no branch and returns the empty string.
                if (fileSizePerSec > 0) { // b
                    fileSizePerSecString = df.format(fileSizePerSec) + "B/S";
                }
            }
        }
        return fileSizePerSecString;
    }

    /**
     * 格式化时间
     * @param timeInSeconds 时间－秒
     * @return 时间字符串
     */
    public static String formatDuration(long timeInSeconds) {
        String timeDescription = "";
        // Only the largest unit is shown, truncated: 7300 seconds gives "2小时" and 125 gives "2分钟".
        // Exactly 3600 is not above the hour threshold and gives "60分钟". Zero or negative gives
        // "0秒".
        if (timeInSeconds > 3600) {
            timeDescription = String.valueOf((int) (timeInSeconds / 3600))
                + "小时";
        } else if (timeInSeconds > 60) {
            timeDescription = String.valueOf((int) (timeInSeconds / 60))
                    + "分钟";
        } else if (timeInSeconds > 0) {
            timeDescription = String.valueOf((int) timeInSeconds) + "秒";
        } else {
            timeDescription = "0秒";
        }

        return timeDescription;
    }
}
