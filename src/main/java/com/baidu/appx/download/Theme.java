/*
 * Holds the SDK's RGB palette as int color constants. It also has four non-final static fields
 * that start from that palette and can be reassigned at runtime, so readers always see the value
 * last assigned.
 */
package com.baidu.appx.download;

import android.graphics.Color;

/**
 * 页面主题类
 */
public final class Theme {

    /**
     * 颜色
     */
    public static final class Colors {
        public static final int colorPrimary = Color.rgb(3, 119, 189);
        public static final int colorLightBlue = Color.rgb(225, 242, 245);
        public static final int colorAccent = Color.rgb(9, 150, 233);
        public static final int colorLightGray = Color.rgb(242, 242, 242);
        public static final int colorTextDark = Color.rgb(114, 114, 114);
        public static final int colorTextLight = Color.rgb(153, 153, 153);
        /**
         * colorTextMid has the same value as colorTextDark, a mid gray of 114.
         */
        public static final int colorTextMid = Color.rgb(114, 114, 114);
        public static final int colorYellow = Color.rgb(253, 196, 16);
        public static final int colorTeal = Color.rgb(0, 152, 186);
        public static final int colorDivider = Color.rgb(213, 213, 213);
        public static final int colorBorder = Color.rgb(229, 229, 229);
        /**
         * BaseActivity uses this as its root frame's background.
         */
        public static final int colorWindowBackground = Color.parseColor("#F5F5F5");
        public static final int colorDisabled =  Color.rgb(123, 123, 123);
        
        /**
         * Non-final, so other code can replace the default primary, background and accent colors.
         * They start as the primary blue, light blue and accent constants.
         */
        public static int defaultPrimary = Colors.colorPrimary;
        public static int defaultBackground = Colors.colorLightBlue;
        public static int defaultAccent = Colors.colorAccent;
        public static int colorOrange = Color.parseColor("#ffbe41");
    }
}
