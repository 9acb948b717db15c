package com.elritia.rugbykicks.billing;

/**
 * Outcomes of a purchase request; BillingService reports CANCELED whenever the store gives no
 * transaction id.
 */
public final class BillingConstants {
    // How a purchase request ended, as the app store reports it
    public enum PurchaseState {
        PURCHASED,
        CANCELED
    }
}
