/*
 * Stand-in for the Play Store's billing service (a host service, not rebuilt here). getBuyIntent answers with a
 * PendingIntent for the store's purchase screen for the sku asked for. It answers unpaid: it never reports a purchase
 * and holds no key; only the purchase screen's result, which the host delivers, can unlock.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "sku";

    private final Context context;

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchaseScreen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending").putExtra(EXTRA_SKU, sku);
        Bundle answer = new Bundle();
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }
}
