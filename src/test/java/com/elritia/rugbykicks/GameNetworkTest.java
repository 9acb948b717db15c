/*
 * Logs players in by naming them on the object b.a() returns and calling javaOpenFeintInit, then
 * runs a frame so the result reaches the engine. The tests check the stored last user, the
 * changed-user and replace flags, submitted scores and achievements, the score poll with its
 * failure value -1, and what the dashboard calls print.
 */
package com.elritia.rugbykicks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.a.a.h.b;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Login, scores, achievements and the dashboard through the game network
@RunWith(RobolectricTestRunner.class)
public class GameNetworkTest {
    private DemoActivity activity;
    private DemoRenderer renderer;

    @Before
    public void start() throws Exception {
        activity = Host.start().get();
        renderer = Host.renderer(activity);
        // Drops the calls made during start, so the checks see only this test's calls.
        Host.engine.clear();
    }

    private void login(String player) {
        b.a().namePlayer(player);
        renderer.javaOpenFeintInit();
        Host.frames(renderer, 1);
    }

    @Test
    public void firstLoginKeepsTheUserAndTellsTheEngine() {
        assertTrue(renderer.javaNetworkConnected());
        login("alice");
        assertEquals("alice", DemoRenderer.readLastUser(activity));
        assertTrue(renderer.javaLoggedIn());
        // The changed-user flag reads true once and then false: reading it clears it.
        assertTrue(renderer.javaOFUserChanged());
        assertFalse(renderer.javaOFUserChanged());
        // No last user was stored, so nothing is replaced.
        assertFalse(renderer.javaOFGetReplaceType());
        assertTrue(Host.engine.contains("loggedIn alice"));
        assertEquals(3, DemoRenderer.scoresReceived);
        b.a().signOut();
        Host.frames(renderer, 1);
        assertTrue(Host.engine.contains("loggedOut"));
    }

    @Test
    public void anotherUserThanTheLastReplacesIt() {
        DemoRenderer.writeLastUser(activity, "alice");
        login("bob");
        assertTrue(renderer.javaOFGetReplaceType());
        assertEquals("bob", DemoRenderer.readLastUser(activity));
    }

    @Test
    public void submittedScoresComeBackThroughThePoll() {
        login("carol");
        renderer.javaSubmitScore("868416", 500);
        renderer.javaSubmitScore("868436", 700);
        renderer.javaSubmitAchievement("first_kick");
        assertTrue(b.a().unlocked("carol").contains("first_kick"));
        int[] scores = new int[3];
        assertTrue(renderer.javaLoggedIn());
        // The first poll returns 2; once the main looper has run, it returns 3, with both
        // submitted scores and 0 in the third slot.
        assertEquals(2, renderer.javaGetScoresPoll(scores));
        Host.idle();
        assertEquals(3, renderer.javaGetScoresPoll(scores));
        assertArrayEquals(new int[] { 500, 700, 0 }, scores);
        String shown = Host.printed(() -> {
            renderer.javaOpenDashBoard();
            renderer.javaOpenAchievements();
            renderer.javaOpenLeaderboard("868416");
        });
        assertTrue(shown.contains("open") && shown.contains("achievements") && shown.contains("leaderboard 868416"));
    }

    @Test
    public void zeroScoreOrSignedOutSubmitsNothing() {
        login("dave");
        // A zero score, and a score or achievement sent while signed out, never reach the network,
        // even after dave logs in again.
        renderer.javaSubmitScore("868416", 0);
        b.a().signOut();
        renderer.javaSubmitScore("868436", 900);
        renderer.javaSubmitAchievement("first_kick");
        login("dave");
        assertFalse(Host.engine.toString().contains("score dave"));
        assertTrue(b.a().unlocked("dave").isEmpty());
    }

    @Test
    public void failedFetchLeavesMinusOneAndIsAskedAgain() {
        login("erin");
        renderer.javaLoggedIn();
        b.a().signOut();
        int[] scores = new int[3];
        assertEquals(2, renderer.javaGetScoresPoll(scores));
        Host.idle();
        // The fetch failed, so the first stored score is -1; the next poll still returns 2, copies
        // 0 rather than -1, and asks again with the same result.
        assertEquals(-1L, DemoRenderer.leaderboardScores[0]);
        assertEquals(2, renderer.javaGetScoresPoll(scores));
        assertEquals(0, scores[0]);
        Host.idle();
        assertEquals(-1L, DemoRenderer.leaderboardScores[0]);
    }
}
