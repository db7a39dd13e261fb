/*
 * Stand-in for the Google Mobile Ads AdListener: told when a shown ad has been closed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
