package com.elritia.rugbykicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

// The README's start: DemoActivity through its whole lifecycle, as Android and the GL thread run it
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsRunsAndStops() throws Exception {
        ActivityController<DemoActivity> controller = Host.start();
        DemoActivity activity = controller.get();
        assertTrue(activity.glSurfaceView instanceof DemoGLSurfaceView);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(activity.deviceId.startsWith("1543"));
        // The licence check is off in the code: no DRM service is bound
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        DemoRenderer renderer = Host.renderer(activity);
        assertEquals(800, renderer.screenWidth);
        assertEquals(480, renderer.screenHeight);
        // Three frames from Host.start.
        assertEquals(3, renderer.frameCount);
        controller.pause().resume();
        Host.frames(renderer, 1);
        // The wake lock is held while the game is resumed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The screen is kept on only while the game is started
        controller.pause().stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.restart().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();
        // Only the frame drawn after the first resume was added.
        assertEquals(4, renderer.frameCount);
        // The surface size reached the engine during start.
        assertTrue(Host.engine.contains("screen 800 480"));
    }
}
