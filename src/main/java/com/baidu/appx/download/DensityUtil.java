/*
 * Converts dp to pixels using the display density.
 */
package com.baidu.appx.download;

import android.content.Context;

/**
 * dp 与 px 换算
 */
public final class DensityUtil {

    /**
     * dp 转为 px, 四舍五入
     */
    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before truncating rounds the result, e.g. 3 dp at density 1.5 is 4.5, plus
        // 0.5 gives 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(Context context, float dip) {
        return dip2px(context, dip);
    }
}
