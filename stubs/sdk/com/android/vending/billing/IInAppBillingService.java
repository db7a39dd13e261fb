/*
 * Stand-in for Google Play's in-app billing service (the AIDL interface IInAppBillingService,
 * version 3), with the calls the shop makes. No Play store is bound: Stub.asInterface hands out
 * the local stand-in store (under Robolectric bindService delivers a null binder), unless the
 * binder is itself an IInAppBillingService of this process, which it hands back as the generated
 * AIDL code does. The stand-in store answers unpaid: a buy intent opens PurchaseActivity, which
 * comes back as a cancelled purchase, and consumePurchase finds nothing owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static Stub store;

        public static synchronized IInAppBillingService asInterface(IBinder binder) {
            if (binder instanceof IInAppBillingService) {
                return (IInAppBillingService) binder;
            }
            if (store == null) {
                store = new Store();
            }
            return store;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class Store extends Stub {

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                Context app = application();
                Intent purchase = new Intent(app, PurchaseActivity.class);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 23) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, purchase, flags));
                return answer;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                // 8: the store holds no such purchase (item not owned); nothing is ever bought here.
                return 8;
            }

            private static Context application() {
                try {
                    return (Context) Class.forName("android.app.ActivityThread")
                            .getMethod("currentApplication").invoke(null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("No application context", e);
                }
            }
        }
    }
}
