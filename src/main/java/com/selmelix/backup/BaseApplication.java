/*
 * Initializes the TCAgent analytics agent with uncaught-exception reporting, then the gallery
 * library's context, when the application process is created.
 */
package com.selmelix.backup;

import android.app.Application;

import com.solbeto.telegramgallery.GalleryContext;
import com.tendcloud.tenddata.TCAgent;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TCAgent.init(this.getApplicationContext(), "YOUR_TALKINGDATA_APP_ID", "vivo");
        TCAgent.setReportUncaughtExceptions(true);
        GalleryContext.init(this);
    }
}
