package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Job 12: the popcorn packs from the settings, bought through the billing stand-in: unpaid fails; paid (by the test's
 *  own store) adds the pack. */
@RunWith(RobolectricTestRunner.class)
public class BuyPopcornTest {

    /** The store the test binds in place of Play's: its buy screen is the stand-in's, and it owns the purchases the
     *  test pays for until the app consumes them. */
    static final class PaidStore extends IInAppBillingService.Stub {
        final Set<String> owned = ConcurrentHashMap.newKeySet();
        String sku;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
                throws RemoteException {
            this.sku = sku;
            return IInAppBillingService.Stub.asInterface(null).getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) ? 0 : 8;
        }

        /** A paid purchase of the sku last asked for, as the store's answer carries it. */
        Intent pay() throws Exception {
            String token = UUID.randomUUID().toString();
            owned.add(token);
            return new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", sku).put("purchaseToken", token).toString());
        }
    }

    @Test
    public void packIsBoughtOnlyWhenPaid() throws Exception {
        PaidStore store = new PaidStore();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "PaidStore"), store);
        MainActivity a = Host.startMainActivity("buypopcorn-test-device");
        a.findViewById(R.id.tv_Main_ShopBtn).performClick();
        Host.idle(300);
        a.findViewById(R.id.iv_Shopping_BuyPopcorn).performClick();
        Host.idle(100);
        // The packs' counts come from the settings ("popcounts"); a fling shows the next pack.
        assertEquals("Popcorn Bucket 1,000 $0.99", pack(a));
        Host.flingLeft(a.findViewById(R.id.rl_Shopping_BP_Images));
        Host.idle(500);
        assertEquals("Popcorn Popper 6,000 $4.99", pack(a));

        // Unpaid: the stand-in's buy screen answers a cancelled purchase; no popcorn.
        Intent started = buy(a);
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, started).setup().get();
        shadowOf(a).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("Sorry, Your Purchase Failed...", ShadowToast.getTextOfLatestToast());
        Host.idle(500);
        assertEquals("100", Host.text(a, R.id.tv_Shopping_BP_CurrentPops));
        assertTrue(Host.serverUserInfo().contains("\"popcorn\":100,"));

        // Paid: the pack's popcorn is added, saved and the purchase consumed.
        shadowOf(a).receiveResult(buy(a), Activity.RESULT_OK, store.pay());
        assertTrue(Host.idleUntil(() -> Host.text(a, R.id.tv_Shopping_BP_CurrentPops).equals("6,100"), 10000));
        assertTrue(Host.idleUntil(() -> Host.serverUserInfo().contains("\"popcorn\":6100,"), 5000));
        assertTrue(CPLibrary.getPendingPurchases().isEmpty());
        assertTrue("consumed", store.owned.isEmpty());

        // A paid purchase left pending (the app closed before its consume) is credited when the hub opens the shop.
        store.owned.add("pending-token");
        CPLibrary.savePendingPurchases("popcorn.popper", "pending-token");
        MultiPlayer hub = Host.openMultiPlayerHub(a).get();
        Host.idle(1000);
        hub.findViewById(R.id.iv_Shop_btn).performClick();
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()
                .toString().startsWith("We noticed you had some pending purchases"), 10000));
        assertTrue(Host.serverUserInfo(), Host.serverUserInfo().contains("\"popcorn\":12100,"));
        assertTrue(CPLibrary.getPendingPurchases().isEmpty());
        assertTrue("consumed", store.owned.isEmpty());
    }

    /** Taps the price; returns the buy screen the shop starts for its result (10001). */
    private static Intent buy(Activity host) {
        host.findViewById(R.id.tv_Shopping_BP_Price).performClick();
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    private static String pack(MainActivity a) {
        return Host.text(a, R.id.tv_Shopping_BP_PopsTitle) + " " + Host.text(a, R.id.tv_Shopping_BP_PopsBought) + " " + Host.text(a, R.id.tv_Shopping_BP_Price);
    }
}
