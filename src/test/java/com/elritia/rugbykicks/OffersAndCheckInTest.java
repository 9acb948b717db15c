/*
 * Gives points through the offers object and checks three things. Pausing and resuming the
 * activity reports the points to the engine once, and the balance ends at 0. The offer wall and
 * check-in each print their confirmation.
 */
package com.elritia.rugbykicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Offer points asked on resume, spent and reported to the engine; the offer wall and check-in
@RunWith(RobolectricTestRunner.class)
public class OffersAndCheckInTest {
    private ActivityController<DemoActivity> controller;
    private com.tapjoy.a offers;

    @Before
    public void start() throws Exception {
        controller = Host.start();
        // Taken from the started activity; engine is then cleared, so the calls made during start
        // don't count.
        offers = com.tapjoy.a.a(controller.get());
        Host.engine.clear();
    }

    @Test
    public void resumeSpendsThePointsAndReportsThem() {
        offers.award(5);
        controller.pause().resume();
        assertEquals(Arrays.asList("points 5"), Host.engine);
        assertEquals(0, offers.balance());
        DemoRenderer renderer = Host.renderer(controller.get());
        assertTrue(Host.printed(() -> renderer.javaTapjoyShowOffers()).contains("Offers: shown"));
    }

    @Test
    public void failedSpendClearsThePendingAmount() {
        offers.award(3);
        ((DemoGLSurfaceView) controller.get().glSurfaceView).a(10);
        controller.pause().resume();
        assertEquals(Arrays.asList("points 3"), Host.engine);
    }

    @Test
    public void checksIn() {
        DemoRenderer renderer = Host.renderer(controller.get());
        assertTrue(Host.printed(() -> renderer.javaHeyzapCheckIn()).contains("checked in"));
    }
}
