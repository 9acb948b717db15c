/*
 * Keeps only the observer registered last, in a static field, and forwards each purchase result to
 * it; a result that arrives before any registration is dropped.
 */
package com.elritia.rugbykicks.billing;

public final class BillingRegistry {
    private static BillingObserver observer;

    public static void register(BillingObserver anObserver) {
        observer = anObserver;
    }

    static void purchaseResponse(BillingConstants.PurchaseState state, String productId, String transactionId) {
        if (observer != null) {
            observer.postPurchaseStateChange(state, productId, transactionId);
        }
    }
}
