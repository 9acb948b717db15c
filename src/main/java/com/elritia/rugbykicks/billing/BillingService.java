/*
 * Asks MarketBillingService to buy a product with the context from setContext, which is null until
 * that is called, and reports PURCHASED or CANCELED with the product id through BillingRegistry.
 */
package com.elritia.rugbykicks.billing;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;

public class BillingService {
    private Context context;

    public void setContext(Context aContext) {
        context = aContext;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        // The store gives a transaction id only for a purchase that was paid
        String transactionId = MarketBillingService.requestPurchase(context, productId, developerPayload);
        BillingRegistry.purchaseResponse(transactionId != null ? BillingConstants.PurchaseState.PURCHASED
                : BillingConstants.PurchaseState.CANCELED, productId, transactionId);
        // True whatever the outcome; the result reaches callers only through the observer.
        return true;
    }
}
