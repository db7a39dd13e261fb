/*
 * Stand-in for Google Play's in-app billing service (the AIDL interface IInAppBillingService,
 * version 3), with the calls the shop makes. No store is bound: Stub.asInterface hands out the
 * local stand-in store whatever binder the connection brings (under Robolectric bindService
 * delivers a null one). The store answers unpaid: a buy intent opens PurchaseActivity, which
 * comes back as a cancelled purchase, and consumePurchase finds nothing owned. Only a test may set
 * Stub.paidForTests to make PurchaseActivity complete purchases that can then be consumed.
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

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /** Whether purchases are paid. Default false (unpaid); only a test may set it to true. */
        public static volatile boolean paidForTests = false;

        /** Purchases made and not consumed yet: purchase token to sku. */
        private static final Map<String, String> owned = new HashMap<>();

        private static Stub store;

        public static synchronized IInAppBillingService asInterface(IBinder binder) {
            if (store == null) {
                store = new Store();
            }
            return store;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Records a paid purchase of sku and returns its purchase token. */
        static String recordPurchase(String sku) {
            String token = UUID.randomUUID().toString();
            synchronized (owned) {
                owned.put(token, sku);
            }
            return token;
        }

        private static final class Store extends Stub {

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                Context app = application();
                Intent purchase = new Intent(app, PurchaseActivity.class)
                        .putExtra(PurchaseActivity.EXTRA_PACKAGE, packageName)
                        .putExtra(PurchaseActivity.EXTRA_SKU, sku)
                        .putExtra(PurchaseActivity.EXTRA_PAYLOAD, developerPayload);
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
                synchronized (owned) {
                    // 0: consumed; 8: the store holds no such purchase (item not owned).
                    return owned.remove(purchaseToken) != null ? 0 : 8;
                }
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
