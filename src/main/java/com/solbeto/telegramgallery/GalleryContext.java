/*
 * Holds the process's Application and a main-looper Handler; only the first init call sets them,
 * later calls are ignored.
 */
package com.solbeto.telegramgallery;

import android.app.Application;
import android.os.Handler;

public class  GalleryContext {
    public static volatile Application application;
    public static volatile Handler mainHandler;
    public static void init(Application app) {
        if (application == null) {
            application = app;
            mainHandler = new Handler(application.getMainLooper());
        }
    }
}
