package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the popcorn packs from the settings, bought through the billing stand-in: unpaid fails, paid adds the pack. */
@RunWith(RobolectricTestRunner.class)
public class BuyPopcornTest {

    @After
    public void unpaid() {
        IInAppBillingService.Stub.paidForTests = false;
    }

    @Test
    public void packIsBoughtOnlyWhenPaid() throws Exception {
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

        // Unpaid: the store's answer is a failure; no popcorn.
        assertEquals(null, buy(a, true).getStringExtra("INAPP_PURCHASE_DATA"));
        assertEquals("Sorry, Your Purchase Failed...", ShadowToast.getTextOfLatestToast());
        Host.idle(500);
        assertEquals("100", Host.text(a, R.id.tv_Shopping_BP_CurrentPops));
        assertTrue(Host.serverUserInfo().contains("\"popcorn\":100,"));

        // Paid: the pack's popcorn is added, saved and the purchase consumed.
        IInAppBillingService.Stub.paidForTests = true;
        String paid = token(buy(a, true));
        assertTrue(Host.idleUntil(() -> Host.text(a, R.id.tv_Shopping_BP_CurrentPops).equals("6,100"), 10000));
        assertTrue(Host.idleUntil(() -> Host.serverUserInfo().contains("\"popcorn\":6100,"), 5000));
        assertTrue(CPLibrary.getPendingPurchases().isEmpty());
        assertEquals("consumed", 8, IInAppBillingService.Stub.asInterface(null).consumePurchase(3, a.getPackageName(), paid));

        // A paid purchase left pending (the app closed before its consume) is credited when the hub opens the shop.
        CPLibrary.savePendingPurchases("popcorn.popper", token(buy(a, false)));
        MultiPlayer hub = Host.openMultiPlayerHub(a).get();
        Host.idle(1000);
        hub.findViewById(R.id.iv_Shop_btn).performClick();
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()
                .toString().startsWith("We noticed you had some pending purchases"), 10000));
        assertTrue(Host.serverUserInfo(), Host.serverUserInfo().contains("\"popcorn\":12100,"));
        assertTrue(CPLibrary.getPendingPurchases().isEmpty());
    }

    /** Taps the price, runs the purchase screen the buy intent starts and, if deliver, hands its result to the host (10001). */
    private static Intent buy(Activity host, boolean deliver) {
        host.findViewById(R.id.tv_Shopping_BP_Price).performClick();
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class, started).setup().get();
        if (deliver) shadowOf(host).receiveResult(started, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        return shadowOf(store).getResultIntent();
    }

    private static String token(Intent data) throws Exception {
        return new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
    }

    private static String pack(MainActivity a) {
        return Host.text(a, R.id.tv_Shopping_BP_PopsTitle) + " " + Host.text(a, R.id.tv_Shopping_BP_PopsBought) + " " + Host.text(a, R.id.tv_Shopping_BP_Price);
    }
}
