/*
 * Gives the tests one way to start the app and watch the engine. start resets the app's statics,
 * builds DemoActivity and runs the GL thread's first callbacks by hand. The nested shadow classes
 * replace the native methods of the renderer, the view, the store and the game network with calls
 * to call, which adds one space-joined line to engine for each call. frames, idle and await move
 * the main looper and wait for other threads; get and set reach private statics by reflection;
 * printed captures what an action writes to System.out.
 */
package com.elritia.rugbykicks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

// Plays Android's and the engine's part as the README's start does, and records what reaches the
// engine's native methods.
final class Host {
    /**
     * Synchronized because calls can arrive from other threads while the test thread reads the
     * list, as await expects.
     */
    static final List<String> engine = Collections.synchronizedList(new ArrayList<String>());

    // A new process: the app's statics start over, then DemoActivity runs as Android starts it,
    // and the GL thread's part: surface created, changed to 800x480, three frames
    static ActivityController<DemoActivity> start() throws Exception {
        // Statics keep their values while their classes stay loaded, so these are reset before the
        // activity is built.
        DDStore.instance = null;
        DDAdvert.instance = null;
        DemoRenderer.glReady = false;
        DemoRenderer.userChanged = false;
        DemoRenderer.scoresReceived = 0;
        LoginHandler.loggedIn = false;
        set(DDStore.class, "purchaseCounts", null);
        set(DemoActivity.class, "soundPool", null);
        set(DemoRenderer.class, "scoresPollState", 0);
        engine.clear();
        // setup() takes the activity through create, start and resume until it is visible.
        ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class).setup();
        DemoRenderer renderer = renderer(controller.get());
        // Null stands in for the GL objects, so these renderer callbacks must not use them.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        // StartTest expects a frame count of 3 from these; at 40 ms per frame, the clock moves 120
        // ms.
        frames(renderer, 3);
        return controller;
    }

    static DemoRenderer renderer(DemoActivity activity) {
        return ((DemoGLSurfaceView) activity.glSurfaceView).renderer;
    }

    static void frames(DemoRenderer renderer, int count) {
        for (int i = 0; i < count; i++) {
            // The frame waits for the clock, which Robolectric moves only when told
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            renderer.onDrawFrame(null);
        }
        // Drains what the frames posted to the main looper.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null, so only static fields work here, and a missing name throws
        // NoSuchFieldException.
        field.set(null, value);
    }

    static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    // Waits up to ten seconds for a call that another thread makes to the engine
    static void await(String line) throws InterruptedException {
        // Makes 1000 checks 10 ms apart; on a timeout, the failure message lists every call
        // recorded.
        for (int i = 0; i < 1000 && !engine.contains(line); i++) {
            Thread.sleep(10);
        }
        assertTrue(line + " in " + engine, engine.contains(line));
    }

    // What a call prints
    static String printed(Runnable action) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
            // Work that the action posted to the main looper prints inside the capture too.
            idle();
        } finally {
            // Restored even if the action throws, so later output reaches the console.
            System.setOut(console);
        }
        return out.toString();
    }

    static void call(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            // A space goes before each part except the first, so didComplete, 3, 1, "" gives
            // "didComplete 3 1 " with a trailing space.
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        engine.add(line.toString());
    }

    /**
     * Robolectric calls these in place of DemoRenderer's methods with the same signatures.
     */
    @Implements(DemoRenderer.class)
    public static class Renderer {
        @Implementation
        protected void nativeHttpConnectionSuccess(int requestTag, int requestId, byte[] result, int resultLength) {
            // Only the first resultLength bytes are decoded, with the default charset; a null
            // result records empty text.
            call("didComplete", requestTag, requestId, result == null ? "" : new String(result, 0, resultLength));
        }

        @Implementation
        protected void nativeHttpConnectionFailure(int requestTag, int requestId) {
            call("didError", requestTag, requestId);
        }

        @Implementation
        protected void nativeSetScreenSize(int w, int h, int x, int y) {
            // Only the size is recorded, as in "screen 800 480".
            call("screen", w, h);
        }
    }

    @Implements(DemoGLSurfaceView.class)
    public static class GLView extends ShadowGLSurfaceView {
        @Implementation
        protected static void nativeProjectSetPress(int role, int x, int y, int oldX, int oldY, int startX, int startY) {
            call("press", role, x, y);
        }

        @Implementation
        protected static void nativeProjectReleasePress(int role, int x, int y) {
            call("release", role, x, y);
        }

        @Implementation
        protected static void nativeProjectKey(int key, int state) {
            call("key", key, state);
        }

        @Implementation
        protected static void nativeProjectTrackball(float dtheta, float dphi) {
            // Floats print in Java's form, so 1.5f and -2f are recorded as "trackball 1.5 -2.0".
            call("trackball", dtheta, dphi);
        }

        @Implementation
        protected static void nativeTapjoyUpdatePoints(int points) {
            call("points", points);
        }
    }

    @Implements(DDStore.class)
    public static class Store {
        @Implementation
        protected void nativeItemUnlocked(int index, int quantity) {
            call("unlocked", index, quantity);
        }

        @Implementation
        protected void nativeProcessComplete() {
            call("processComplete");
        }

        @Implementation
        protected void nativeRestored() {
            call("restored");
        }
    }

    @Implements(DDOpenFeint.class)
    public static class GameNetwork {
        @Implementation
        protected static void nativeUserLoggedIn(String userId) {
            call("loggedIn", userId);
        }

        @Implementation
        protected static void nativeUserLoggedOut() {
            call("loggedOut");
        }

        @Implementation
        protected static void nativeUserScoreRetrieved(String scoreName, int score, int rank) {
            // Only the board name is recorded; the score and rank are dropped.
            call("score", scoreName);
        }
    }
}
