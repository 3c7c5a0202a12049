/*
 * Loads bitmaps from assets or file paths into BitmapDrawables and builds state-list backgrounds
 * for views. Both loaders catch exceptions and return null, so callers test for null rather than
 * catch. The AssetManager is taken from the first context passed in and kept in a static field for
 * every later call.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 工具类.
 */
public final class DrawableUtils {

    /**
     * @param context Context
     * @param name 名称
     * @return Drawable
     */
    public static Drawable loadAssetDrawable(Context context, String name) {
        // Cached on first use; later calls reuse it whichever context they pass.
        if (assetManager == null) {
            assetManager = context.getResources().getAssets();
        }

        Drawable drawable = null;
        try {
            InputStream is = assetManager.open(name);
            // If the bytes cannot be decoded, decodeStream gives null but the BitmapDrawable is
            // still created. The result is then non-null yet empty, and DrawableLoader's fallback
            // is not taken.
            drawable = new BitmapDrawable(BitmapFactory.decodeStream(is));
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * @param path 路径
     * @return Drawable
     */
    public static Drawable loadFileDrawable(String path) {
        Drawable drawable = null;
        try {
            InputStream is = new FileInputStream(path);
            // A missing or unreadable file throws from FileInputStream, and the catch below leaves
            // the result null.
            drawable = new BitmapDrawable(BitmapFactory.decodeStream(is));
            is.close();
        } catch (IOException e) {
            // ignore
        } catch (Exception e) {
            // ignore
        }
        return drawable;
    }

    private static AssetManager assetManager;

    public static void setStateBackground(View view,
            Drawable pressedState,
            Drawable normalState,
            Drawable disabledState) {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, in insertion order. So
        // pressed-and-enabled is checked before disabled, and the empty set, which matches
        // anything, comes last as the normal state.
        drawable.addState(new int[]{android.R.attr.state_pressed, 
                android.R.attr.state_enabled},
                pressedState);
        drawable.addState(new int[]{
                -android.R.attr.state_enabled},
                disabledState);
        drawable.addState(new int[]{}, normalState);

        view.setBackgroundDrawable(drawable);
    }

    public static void setColorBackground(View view, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();

        ColorDrawable pressedState = new ColorDrawable(pressedColor);
        // Normal and disabled both use color 0, which is fully transparent, so only the pressed
        // state shows pressedColor.
        ColorDrawable normalState = new ColorDrawable(0);
        ColorDrawable disabledState = new ColorDrawable(0);

        drawable.addState(new int[]{android.R.attr.state_pressed,
                android.R.attr.state_enabled},
                pressedState);
        drawable.addState(new int[]{}, normalState);
        drawable.addState(new int[]{-android.R.attr.state_enabled},
                disabledState);

        view.setBackgroundDrawable(drawable);
    }
}
