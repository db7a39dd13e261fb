/*
 * Stand-in for Google Play's purchase screen, which the BUY_INTENT of the stand-in
 * IInAppBillingService opens. It shows nothing and finishes at once with the store's answer, as
 * the billing API returns it: unpaid (the default), RESULT_CANCELED with RESPONSE_CODE 1 (user
 * cancelled); paid (IInAppBillingService.Stub.paidForTests, set by a test), RESULT_OK with
 * RESPONSE_CODE 0 and the purchase as INAPP_PURCHASE_DATA JSON (productId, purchaseToken, ...).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity {

    static final String EXTRA_PACKAGE = "packageName";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_PAYLOAD = "developerPayload";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent answer = new Intent();
        if (IInAppBillingService.Stub.paidForTests) {
            String sku = request.getStringExtra(EXTRA_SKU);
            try {
                JSONObject purchase = new JSONObject()
                        .put("packageName", request.getStringExtra(EXTRA_PACKAGE))
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", request.getStringExtra(EXTRA_PAYLOAD))
                        .put("purchaseToken", IInAppBillingService.Stub.recordPurchase(sku));
                answer.putExtra("RESPONSE_CODE", 0);
                answer.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
                setResult(RESULT_OK, answer);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            answer.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_CANCELED, answer);
        }
        finish();
    }
}
