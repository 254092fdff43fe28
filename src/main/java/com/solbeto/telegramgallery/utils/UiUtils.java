/*
 * dp turns a dp value into whole pixels using GalleryContext.application's screen density,
 * rounding up; at density 1.5, dp(3) is ceil(4.5) = 5, and 0 returns 0 without reading the
 * density. runOnUiThread posts the runnable to GalleryContext.mainHandler.
 */
package com.solbeto.telegramgallery.utils;

import com.solbeto.telegramgallery.GalleryContext;

public class UiUtils {

    public static int dp(int value) {
        if (value == 0) {
            return 0;
        }
        float density = GalleryContext.application.getResources().getDisplayMetrics().density;
        return (int) Math.ceil(density * value);
    }

    public static void runOnUiThread(Runnable runnable) {
        GalleryContext.mainHandler.post(runnable);
    }
}
