package com.tendcloud.tenddata;

import android.content.Context;

/**
 * Stand-in for the TalkingData analytics SDK, which no registry serves: it keeps what the app
 * hands it and sends nothing.
 */
public class TCAgent {
    private static Context context;
    private static boolean reportUncaughtExceptions;

    public static void init(Context appContext, String appId, String channelId) {
        // Ignores appId and channelId, which the real SDK reports under.
        context = appContext;
    }

    public static void setReportUncaughtExceptions(boolean report) {
        reportUncaughtExceptions = report;
    }
}
