/*
 * Stand-in for Google Cloud Messaging's GcmListenerService: the service a push message is handed
 * to. No messaging client runs here; the host delivers a message by calling
 * onMessageReceived(from, data) on the service.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
