/*
 * Sends built motion and key events to the GL view that Host.start sized to 800x480, then compares
 * the whole list of engine calls recorded. Touch points reach the engine scaled by 480/800 in x
 * and 320/480 in y. Each pointer holds a role: 0 for the first down and 1 for a second.
 */
package com.elritia.rugbykicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Touches on the 800x480 GL view reach the engine mapped into 480x320; keys and the trackball too
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private DemoGLSurfaceView view;

    @Before
    public void start() throws Exception {
        view = (DemoGLSurfaceView) Host.start().get().glSurfaceView;
        Host.engine.clear();
    }

    /**
     * Each pair of ints gives one pointer, with ids 0, 1 and so on; the view must accept the
     * event.
     */
    private void touch(int action, int... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0)));
    }

    private static void expect(String... calls) {
        assertEquals(Arrays.asList(calls), Host.engine);
    }

    @Test
    public void touchDownMoveUp() {
        touch(MotionEvent.ACTION_DOWN, 400, 240);
        Host.frames(view.renderer, 1);
        touch(MotionEvent.ACTION_MOVE, 600, 360);
        touch(MotionEvent.ACTION_UP, 600, 360);
        // (400, 240) maps to (240, 160) and (600, 360) maps to (360, 240); the up releases at the
        // last point.
        expect("press 0 240 160", "press 0 360 240", "release 0 360 240");
    }

    @Test
    public void secondPointerTakesTheOtherRoleAndCancelReleasesBoth() {
        touch(MotionEvent.ACTION_DOWN, 100, 120);
        // Pointer index 1 goes down in the action's index bits; the cancel releases role 1 and
        // then role 0, and the next down gets role 0 again.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 120, 700, 420);
        touch(MotionEvent.ACTION_CANCEL, 100, 120, 700, 420);
        touch(MotionEvent.ACTION_DOWN, 400, 240);
        expect("press 0 60 80", "press 1 420 280", "release 1 420 280", "release 0 60 80", "press 0 240 160");
    }

    @Test
    public void touchOutsideTheViewportIsDropped() {
        // x 800 and y 480 lie just outside the view and record nothing; (799, 479) maps to (479.4,
        // 319.3), which is recorded as 479 and 319.
        touch(MotionEvent.ACTION_DOWN, 800, 100);
        touch(MotionEvent.ACTION_DOWN, 100, 480);
        touch(MotionEvent.ACTION_DOWN, 799, 479);
        expect("press 0 479 319");
    }

    @Test
    public void keysAndTrackball() {
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_I, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I)));
        view.onKeyDown(KeyEvent.KEYCODE_I, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
        view.onKeyUp(KeyEvent.KEYCODE_I, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));
        // Of the two BACK downs, the first carrying a repeat count of 1, only one reaches the
        // engine, as key 3.
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Z is consumed but records nothing; volume up is not consumed, so the system can handle
        // it.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_Z, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z)));
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        view.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1.5f, -2f, 0));
        expect("key 0 1", "key 0 0", "key 3 1", "trackball 1.5 -2.0");
    }
}
