/*
 * Writes and reads save records through the renderer, then checks the device and app details it
 * reports, plus the web-view intent and the vibration it triggers.
 */
package com.elritia.rugbykicks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Save data, and what the engine asks of the device and the app
@RunWith(RobolectricTestRunner.class)
public class SaveAndInfoTest {
    private DemoActivity activity;
    private DemoRenderer renderer;

    @Before
    public void start() throws Exception {
        activity = Host.start().get();
        renderer = Host.renderer(activity);
    }

    @Test
    public void writesAndReadsRecords() {
        // A length of 3 stores only the first three of the four bytes.
        renderer.javaWriteRMS("progress", new byte[] { 4, 5, 6, 7 }, 3);
        assertArrayEquals(new byte[] { 4, 5, 6 }, renderer.javaReadRMS("progress"));
        // A record never written reads as null.
        assertNull(renderer.javaReadRMS("never"));
    }

    @Test
    public void writesALaterRecordAtTheNextFrame() {
        // A later write lands only at the next frame, so the read before that frame finds nothing.
        renderer.javaWriteRMSLater("options", new byte[] { 9 }, 1);
        assertNull(renderer.javaReadRMS("options"));
        Host.frames(renderer, 1);
        assertArrayEquals(new byte[] { 9 }, renderer.javaReadRMS("options"));
    }

    @Test
    public void tellsTheDeviceAndAppAndUsesThem() {
        assertEquals("1.0", renderer.javaGetAppVersion());
        assertEquals("com.elritia.rugbykicks", renderer.javaGetPackage());
        assertEquals(Build.VERSION.RELEASE, renderer.javaGetOSVersion());
        // The url goes out from the activity as an ACTION_VIEW intent.
        renderer.javaWebView("http://www.games.example/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.games.example/news", intent.getDataString());
        renderer.javaVibrate(250);
        // The vibrator shadow keeps the duration of the last vibration, 250 ms here.
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
