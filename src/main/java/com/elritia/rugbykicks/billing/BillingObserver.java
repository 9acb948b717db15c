/*
 * Receives purchase results for a subclass: BillingRegistry passes each result to
 * postPurchaseStateChange, which posts it to the handler, so both abstract callbacks run on that
 * handler's thread, the state change first and the completion second.
 */
package com.elritia.rugbykicks.billing;

import android.app.Activity;
import android.os.Handler;

public abstract class BillingObserver {
    /**
     * Set once at construction; each result is posted through it rather than run on the caller's
     * thread.
     */
    private final Handler handler;

    public BillingObserver(Activity activity, Handler handler) {
        this.handler = handler;
    }

    public abstract void onPurchaseStateChanged(BillingConstants.PurchaseState state, String productId, String transactionId);

    public abstract void onProcessComplete();

    // Runs the store's answer on the observer's own thread, then tells it the request is done
    final void postPurchaseStateChange(final BillingConstants.PurchaseState state, final String productId,
            final String transactionId) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                onPurchaseStateChanged(state, productId, transactionId);
                onProcessComplete();
            }
        });
    }
}
