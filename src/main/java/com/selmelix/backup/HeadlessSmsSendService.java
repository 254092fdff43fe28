package com.selmelix.backup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service{
    /**
     * Return the communication channel to the service.  May return null if clients can not bind to the service.  The returned IBinder is usually for a complex interface that has been
     * described using aidl.
     *
     * @param intent The Intent that was used to bind to this service, as given to Context.bindService.  Note that any extras that were included with the Intent at that point will not be seen
     *               here.
     * @return Return an IBinder through which clients can call on to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients that bind get no interface, so this service can only be
        // started.
        return null;
    }
}
