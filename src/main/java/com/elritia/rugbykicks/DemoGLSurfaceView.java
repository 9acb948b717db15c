/*
 * Turns touch, key and trackball input on a GL surface into calls to native game code, and passes
 * point amounts between the native side and the com.tapjoy classes. Touches are scaled into a 480
 * by 320 logical space and tracked in up to four packed slots in touchSlots. Moves can optionally
 * be smoothed, and each touch is reported through nativeProjectSetPress and
 * nativeProjectReleasePress. Keys are remapped to small indices, filtered through keyPressed and
 * sent to nativeProjectKey. The touch math reads the viewport, screen size and frame counter from
 * the DemoRenderer this view creates, so those must be filled in before touches arrive.
 */
package com.elritia.rugbykicks;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.tapjoy.e;
import com.tapjoy.h;

/**
 * Implements the com.tapjoy h and e interfaces through the a, b and c methods below.
 */
class DemoGLSurfaceView extends GLSurfaceView implements h, e {
    public DemoRenderer renderer;
    private boolean useSmoothing = false;
    /**
     * Held state per mapped key index from mapKeyCode; only indices 0 to 6 and 11 are produced,
     * and a down for an index already held is dropped.
     */
    private boolean[] keyPressed = new boolean[12];
    private int pendingPoints = 0;
    private boolean multiTouchSupported;
    private int pointerIdCount, pressPointCount;
    /**
     * pressPoints holds up to four x,y pairs in logical coordinates, filled by addPressPoint and
     * zeroed only by reset; pointerIds lists pointer ids whose up and move events onTouchEvent
     * skips, with pointerIdCount entries valid.
     */
    private int[] pressPoints = new int[8], pointerIds = new int[4];
    private int activeTouches = 0;
    /**
     * Per slot: [0],[1] current logical position, [2] frame of last update, [3],[4] down position,
     * [5] down frame, [6],[7] raw screen position, [8] press id sent to native code, [9],[10]
     * smoothed position in 16.16 fixed point, [11],[12] copy of down position, [13] stillness
     * counter.
     */
    private int[][] touchSlots = new int[4][15];
    /**
     * Static, so it is shared by all instances; it is used only as a timed wait target for
     * throttling in onTouchEvent.
     */
    private static Object lock = new Object();

    public DemoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new DemoRenderer();
        pointerIdCount = 0;
        pressPointCount = 0;
        // Build.VERSION.SDK is a string, so it is parsed first; ECLAIR is API level 5, the first
        // level with the per-pointer MotionEvent accessors used below.
        multiTouchSupported = (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR);
        setRenderer(renderer);
        setFocusableInTouchMode(true);
        nativeProjectOneTimeInit();
    }

    /**
     * Compares against the raw screen position in [6],[7], not logical coordinates, so callers
     * must pass raw event coordinates.
     */
    private int squaredDistance(int slot, int x, int y) {
        return (x - this.touchSlots[slot][6]) * (x - this.touchSlots[slot][6]) + (y - this.touchSlots[slot][7]) * (y - this.touchSlots[slot][7]);
    }

    /**
     * Capped at two because the move handler only has two slot choices, the nearest slot and its
     * XOR partner; any extra pointers are ignored.
     */
    private int clampedPointerCount(MotionEvent ev) {
        if (multiTouchSupported) {
            int nPointers = ev.getPointerCount();
            return (nPointers > 2 ? 2 : nPointers);
        } else {
            return 1;
        }
    }

    private int getPointerX(MotionEvent ev, int i) {
        if (multiTouchSupported) {
            return (int)(ev.getX(i));
        } else {
            return (int)(ev.getX());
        }
    }

    /**
     * Once four pairs are stored, further points are dropped until reset clears the count.
     */
    private void addPressPoint(int x, int y) {
        if (pressPointCount < 4) {
            pressPoints[pressPointCount * 2] = x;
            pressPoints[pressPointCount * 2 + 1] = y;
            pressPointCount += 1;
        }
    }

    /**
     * state 0 is down, 1 is move, 3 is up and 4 is cancel; i names the slot, except for a down,
     * which takes the next free slot.
     */
    private void handleTouch(int i, int state, int realX, int realY) {
        // With viewportX 40 and screenWidth 800, realX 440 gives (400 * 480) / 800 = 240; integer
        // division truncates.
        int x = (realX - renderer.viewportX) * 480 / renderer.screenWidth;
        int y = (realY - renderer.viewportY) * 320 / renderer.screenHeight;
        // A point outside the logical area drops the event for every state.
        if (x < 0 || y < 0 || y >= 320 || x >= 480) return;
        int frameCount = renderer.frameCount;
        switch (state) {

        case 0:
            // DOWN
            if (activeTouches >= 4) break;
            i = activeTouches;
            touchSlots[i][0] = x;
            touchSlots[i][1] = y;
            touchSlots[i][11] = x;
            touchSlots[i][12] = y;
            touchSlots[i][9] = x << 16;
            touchSlots[i][10] = y << 16;
            touchSlots[i][2] = frameCount;
            touchSlots[i][3] = x;
            touchSlots[i][4] = y;
            touchSlots[i][5] = frameCount;
            touchSlots[i][6] = realX;
            touchSlots[i][7] = realY;
            touchSlots[i][13] = 0;
            // Picks press id 0 for the first touch, or for a second touch when the first holds 1;
            // otherwise it picks 1.
            touchSlots[i][8] = ((activeTouches == 0) || (activeTouches == 1 && touchSlots[0][8] == 1)) ? 0 : 1;
            // -1,-1 stands for no previous position on a fresh press; the last two arguments are
            // the down position.
            nativeProjectSetPress(touchSlots[i][8], touchSlots[i][0], touchSlots[i][1], -1, -1, touchSlots[i][3], touchSlots[i][4]);
            addPressPoint(touchSlots[i][0], touchSlots[i][1]);
            activeTouches++;
            break;

        case 1:
            // MOVE
            if (frameCount != touchSlots[i][2]) {
                int oldX = touchSlots[i][0];
                int oldY = touchSlots[i][1];
                touchSlots[i][2] = frameCount;
                touchSlots[i][6] = realX;
                touchSlots[i][7] = realY;
                float smoothX = x, smoothY = y;
                if (useSmoothing) {
                    float dx = x - oldX;
                    float dy = y - oldY;
                    // Blend weight rises with the squared step and falls as the stillness counter
                    // grows. A step of (3,0) with counter 0 gives 9/4, clamped to 1, so there is
                    // no smoothing. A step of (1,0) with counter 8 gives 1/12, so the result stays
                    // mostly the previous value.
                    float factor = (dx * dx + dy * dy) / ((float)(4 + touchSlots[i][13]));
                    if (factor > 1.0f) {
                        factor = 1.0f;
                    }
                    // The previous position is kept in 16.16 fixed point, so sub-pixel motion
                    // builds up across frames instead of being lost to truncation.
                    smoothX = (x * factor + ((float)touchSlots[i][9] / 65536.0f) * (1.0f - factor));
                    smoothY = (y * factor + ((float)touchSlots[i][10] / 65536.0f) * (1.0f - factor));
                }
                touchSlots[i][9] = (int)(smoothX * 65536.0f);
                touchSlots[i][10] = (int)(smoothY * 65536.0f);
                touchSlots[i][0] = (touchSlots[i][9] >> 16);
                touchSlots[i][1] = (touchSlots[i][10] >> 16);
                // The counter in [13] moves by 4 between 0 and 16. It rises while the integer
                // position holds and falls when it changes, so a still finger resists small
                // jitter.
                if ((oldX == touchSlots[i][0]) && (oldY == touchSlots[i][1])) {
                    if (touchSlots[i][13] < 16) {
                        touchSlots[i][13] += 4;
                    }
                } else if (touchSlots[i][13] > 0) {
                    touchSlots[i][13] -= 4;
                }
                // The old position lets native code see this move's delta.
                nativeProjectSetPress(touchSlots[i][8], touchSlots[i][0], touchSlots[i][1], oldX, oldY, touchSlots[i][3], touchSlots[i][4]);
                addPressPoint(touchSlots[i][0], touchSlots[i][1]);
            }
            break;

        case 3:
            // UP
            nativeProjectReleasePress(touchSlots[i][8], touchSlots[i][0], touchSlots[i][1]);
            addPressPoint(touchSlots[i][0], touchSlots[i][1]);
            // Later slots shift down so active slots stay packed at 0..activeTouches-1; with three
            // touches, releasing slot 0 moves slots 1 and 2 to 0 and 1.
            if (activeTouches > 0) {
                activeTouches--;
                for (int k = i; k < activeTouches; k++) {
                    for (int j = 0; j < 15; j++) {
                        touchSlots[k][j] = touchSlots[k+1][j];
                    }
                }
            }
            break;

        case 4:
            // CANCEL
            activeTouches = 0;
            break;
        }
    }

    /**
     * Returns 0 when fewer than two touches are active, since slot 0 is the starting guess; on a
     * tie the lower index wins.
     */
    private int findNearestSlot(int x, int y) {
        int bestDistance = squaredDistance(0, x, y);
        int bestIndex = 0;
        for (int i = 1; i < activeTouches; i++) {
            int distance = squaredDistance(i, x, y);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    private int getPointerY(MotionEvent ev, int i) {
        if (multiTouchSupported) {
            return (int)(ev.getY(i));
        } else {
            return (int)(ev.getY());
        }
    }

    private int getPointerIdAt(MotionEvent ev, int i) {
        if (multiTouchSupported) {
            return ev.getPointerId(i);
        } else {
            return 0;
        }
    }

    private boolean hasPointerId(int id) {
        for (int i = 0; i < pointerIdCount; i++) {
            if (pointerIds[i] == id) return true;
        }
        return false;
    }

    /**
     * Removes only the first match and shifts the rest left.
     */
    private void removePointerId(int id) {
        for (int i = 0; i < pointerIdCount; i++) {
            if (pointerIds[i] == id) {
                for (int k = i; k < pointerIdCount - 1; k++) {
                    pointerIds[k] = pointerIds[k+1];
                }
                pointerIdCount--;
                break;
            }
        }
    }

    /**
     * Back and space both map to index 3; unmapped keys give -1, which callers read as not a game
     * key.
     */
    static private int mapKeyCode(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_SPACE:
            return 3;
        case KeyEvent.KEYCODE_I:
            return 0;
        case KeyEvent.KEYCODE_O:
            return 1;
        case KeyEvent.KEYCODE_P:
            return 2;
        case KeyEvent.KEYCODE_S:
            return 5;
        case KeyEvent.KEYCODE_D:
            return 4;
        case KeyEvent.KEYCODE_A:
            return 6;
        case KeyEvent.KEYCODE_MENU:
            return 11;
        default:
            return -1;
        }
    }

    private static native void nativeTapjoyUpdatePoints(int points);

    private static native void nativeProjectKey(int value, int newState);

    private static native void nativeProjectReleasePress(int value1, int value2, int value3);

    private static native void nativeProjectSetPress(int value1, int value2, int value3, int value4, int value5, int value6, int value7);

    private static native void nativeProjectOneTimeInit();

    private static native void nativeProjectTrackball(float dtheta, float dphi);

    private static native void nativeProjectClearKeys();

    /**
     * The loop runs four times, once per pressPoints pair, which also covers all four touch slots
     * and pointerIds entries.
     */
    public final void reset() {
        int i, k;

        for (i = 0; i < pressPoints.length / 2; i++) {
            pressPoints[i*2] = pressPoints[i*2+1] = 0;
            for (k = 0; k < touchSlots[i].length; k++) {
                touchSlots[i][k] = 0;
            }
            pointerIds[i] = 0;
        }
        pointerIdCount = 0;
        activeTouches = 0;
        pressPointCount = 0;
    }

    @Override
    public final void a(int points) {
        // Starts a request only when nothing is pending; a call made while an amount is pending is
        // dropped, and a non-positive amount just clears the pending state.
        if (pendingPoints <= 0) {
            if (points > 0) {
                this.pendingPoints = points;
                com.tapjoy.a.a(renderer.activity).a(points, this);
            } else {
                this.pendingPoints = 0;
            }
        }
    }

    public final void setActivity(DemoActivity activity) {
        renderer.activity = activity;
    }

    public final void clearKeys() {
        for (int i = 0; i < 12; i++) {
            keyPressed[i] = false;
        }
        // Clears both Java-side and native key state; touch slots are dropped by count alone, with
        // no release calls.
        nativeProjectClearKeys();
        activeTouches = 0;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Static flag, cleared after the superclass has handled the destroyed surface.
        DemoRenderer.glReady = false;
    }

    @Override
    public final void b(int pointsLeft) {
        // Sends the amount stored by a, not pointsLeft, and then clears it so the follow-up call
        // to a can start a new request for pointsLeft.
        nativeTapjoyUpdatePoints(pendingPoints);
        pendingPoints = 0;
        if (pointsLeft > 0) {
            a(pointsLeft);
        }
    }

    @Override
    public final void c() {
        pendingPoints = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key;
        switch (keyCode) {
        
        // Volume keys go to the superclass so system volume control keeps working.
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return super.onKeyDown(keyCode, event);

        default:
            key = mapKeyCode(keyCode);
            // Unmapped keys are consumed here rather than passed to the superclass, unlike in
            // onKeyUp.
            if (key < 0) return true;
            // Auto-repeat is blocked for index 3; for the other keys, keyPressed already blocks
            // repeats until key up.
            if (key == 3 && event.getRepeatCount() > 0) return true;
            if (keyPressed[key]) return true;
            keyPressed[key] = true;
            nativeProjectKey(key, 1);
            return true;
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int key = mapKeyCode(keyCode);
        if (key < 0) {
            return super.onKeyUp(keyCode, event);
        } else {
            // A key up is sent to native code even if no matching down was recorded.
            keyPressed[key] = false;
            nativeProjectKey(key, 0);
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int i;

        int action = event.getAction();
        int actionType = action & MotionEvent.ACTION_MASK;

        if (actionType == MotionEvent.ACTION_POINTER_DOWN) {
            // The pointer index sits above ACTION_POINTER_INDEX_SHIFT; only indices 0 and 1 match
            // in the loop, so a third finger's down is ignored.
            int index = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int count = clampedPointerCount(event);
            for (i = 0; i < count; i++) {
                if (i == index) {
                    handleTouch(activeTouches, 0, getPointerX(event, i), getPointerY(event, i));
                }
            }
        } else if (actionType == MotionEvent.ACTION_POINTER_UP) {
            int index = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int count = clampedPointerCount(event);
            for (i = 0; i < count; i++) {
                if (i == index) {
                    // A pointer listed in pointerIds is only removed from the list; any other
                    // pointer releases the slot whose last raw position is nearest.
                    if (!hasPointerId(getPointerIdAt(event, i))) {
                        handleTouch(findNearestSlot(getPointerX(event, i), getPointerY(event, i)), 3, 0, 0);
                    } else {
                        removePointerId(getPointerIdAt(event, i));
                    }
                }
            }
        } else if (actionType == MotionEvent.ACTION_DOWN) {
            int count = clampedPointerCount(event);
            for (i = 0; i < count; i++) {
                handleTouch(activeTouches, 0, getPointerX(event, i), getPointerY(event, i));
            }
        } else if (actionType == MotionEvent.ACTION_MOVE) {
            // Pointer 0 takes the nearest slot and pointer 1 takes its partner via XOR 1, so slot
            // 0 pairs with 1 and slot 2 with 3.
            int first = findNearestSlot(getPointerX(event, 0), getPointerY(event, 0));
            int slots[] = new int[2];
            slots[0] = first;
            slots[1] = first ^ 1;
            int count = clampedPointerCount(event);
            for (i = 0; i < count; i++) {
                if (!hasPointerId(getPointerIdAt(event, i))) {
                    handleTouch(slots[i], 1, getPointerX(event, i), getPointerY(event, i));
                }
            }
        } else if (actionType == MotionEvent.ACTION_UP) {
            int count = clampedPointerCount(event);
            for (i = 0; i < count; i++) {
                if (!hasPointerId(getPointerIdAt(event, i))) {
                    handleTouch(findNearestSlot(getPointerX(event, i), getPointerY(event, i)), 3, 0, 0);
                } else {
                    removePointerId(getPointerIdAt(event, i));
                }
            }
        } else if (actionType == MotionEvent.ACTION_CANCEL) {
            // Releases from the highest slot down, so the shifting in handleTouch never moves a
            // slot that is still waiting for release.
            for (i = activeTouches - 1; i >= 0; i--) {
                handleTouch(i, 3, 0, 0);
            }
            pointerIdCount = 0;
        }

        // Throttle touch events on devices without multi-touch support
        if (!multiTouchSupported) {
            synchronized (lock) {
                try {
                    // Blocks the calling UI thread for up to 100 ms per event; nothing in this
                    // class notifies lock, so the wait runs to its timeout unless interrupted.
                    lock.wait(100);
                } catch (InterruptedException e) {}
            }
        }

        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Passes the trackball's relative X and Y movement straight through as the two angle
        // deltas.
        nativeProjectTrackball(event.getX(), event.getY());
        return true;
    }
}
