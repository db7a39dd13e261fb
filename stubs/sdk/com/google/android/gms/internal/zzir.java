/*
 * Stand-in for the Google Play services internal helper zzir: runOnUiThread queues the runnable
 * on the main looper.
 */
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

public final class zzir {

    private zzir() {
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
