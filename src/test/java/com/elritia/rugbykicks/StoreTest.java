/*
 * Points the JVM's HTTP proxy at a PurchaseTrackServer on loopback, starts the app and registers
 * two products, then buys, restores and fetches the auth id through DDStore. Purchase results
 * reach the engine only after Host.idle runs the observer's posted callback. That callback records
 * the unlock before processComplete; the unpaid product ends with processComplete alone.
 */
package com.elritia.rugbykicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.android.vending.billing.MarketBillingService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import purchasetrack.PurchaseTrackServer;

// The in-app store: buying through the app store, tracking, restoring and the auth id through the
// purchase server, whose fixed host the proxy settings point at the loopback stand-in
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private DemoActivity activity;
    private DemoRenderer renderer;
    private PurchaseTrackServer server;

    @Before
    public void start() throws Exception {
        server = new PurchaseTrackServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Java's URL connections send plain-HTTP requests through this proxy host and port.
        System.setProperty("http.proxyPort", "" + server.port());
        activity = Host.start().get();
        renderer = Host.renderer(activity);
        setupProducts();
        Host.engine.clear();
    }

    @After
    public void stop() {
        // Cleared so that later tests in the JVM connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private void setupProducts() {
        // Index 0 is the coins product and index 1 is no-ads, as ddStoreBuy's indexes use them.
        DDStore.instance.setupProducts(3, new String[] { "com.example.game.coins", "com.example.game.noads" },
                "www.games.example/purchasetrack/track.php", "www.games.example/purchasetrack/restore.php");
    }

    private void buyPaid() {
        // Marks the no-ads product paid before buying index 1; Host.idle then runs the posted
        // result.
        MarketBillingService.markPaid("noads");
        renderer.ddStoreBuy(1);
        Host.idle();
    }

    @Test
    public void unpaidBuyRecordsNothing() {
        renderer.ddStoreBuy(0);
        Host.idle();
        assertEquals(Arrays.asList("processComplete"), Host.engine);
        assertEquals(0, DDStore.instance.productQuantity(0));
        // The purchase was canceled, so the quantity stays 0 and nothing counts as bought.
        assertFalse(DDStore.instance.anythingBought());
    }

    @Test
    public void paidBuyUnlocksCountsAndHidesAds() {
        buyPaid();
        assertEquals(Arrays.asList("unlocked 1 1", "processComplete"), Host.engine);
        assertEquals(1, DDStore.instance.productQuantity(1));
        assertTrue(DDStore.instance.anythingBought());
        DDAdvert.instance.adShow();
        Host.idle();
        // Once anything is bought, adShow leaves the banner hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void restoreRecordsTrackedPurchasesAgain() {
        buyPaid();
        // Clearing the preferences drops the local record, so the reloaded products show 0 until
        // restore gets the tracked purchase back from the server.
        activity.getPreferences(Activity.MODE_PRIVATE).edit().clear().commit();
        setupProducts();
        assertEquals(0, DDStore.instance.productQuantity(1));
        DDStore.instance.restore();
        assertEquals(1, DDStore.instance.productQuantity(1));
        assertTrue(Host.engine.contains("restored"));
    }

    @Test
    public void restoreWithNothingTrackedRecordsNothing() {
        DDStore.instance.restore();
        assertFalse(DDStore.instance.anythingBought());
        assertEquals(Arrays.asList("restored"), Host.engine);
    }

    @Test
    public void fetchesTheAuthIdTheServerIssued() {
        assertEquals("AID1", DDStore.fetchAuthId());
    }
}
