/*
 * Stand-in for the app store's billing service, which is not rebuilt. It answers unpaid: only a
 * product that a test's own call to markPaid has marked paid is bought, each time with a new
 * transaction id.
 */
package com.android.vending.billing;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class MarketBillingService {
    private static final Set<String> paidProducts = new HashSet<String>();
    private static int transactionCount = 0;

    public static synchronized void markPaid(String productId) {
        paidProducts.add(productId);
    }

    // The transaction id of the purchase, or null where nothing was paid
    public static synchronized String requestPurchase(Context context, String productId, String developerPayload) {
        boolean paid = paidProducts.contains(productId);
        System.out.println("Store: " + context.getPackageName() + " buys " + productId + (paid ? ": paid" : ": unpaid"));
        return paid ? "store." + (++transactionCount) : null;
    }
}
