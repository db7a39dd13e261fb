/*
 * Stand-in for Google Play's purchase screen, which the BUY_INTENT of the stand-in
 * IInAppBillingService opens. It shows nothing and finishes at once with the store's answer, as
 * the billing API returns it: unpaid, RESULT_CANCELED with RESPONSE_CODE 1 (user cancelled).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = new Intent();
        answer.putExtra("RESPONSE_CODE", 1);
        setResult(RESULT_CANCELED, answer);
        finish();
    }
}
