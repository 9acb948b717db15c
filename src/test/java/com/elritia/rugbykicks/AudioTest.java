/*
 * Loads the sound table through the renderer before each test, then drives the engine's audio
 * calls. It inspects the results through Robolectric's SoundPool and MediaPlayer shadows and
 * through DemoActivity's private statics, read by reflection. Sounds are checked for their loop
 * setting and their stream slot, bad sound ids for not playing, and music for playing, looping,
 * pausing and release.
 */
package com.elritia.rugbykicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

// The engine's audio calls: sounds in the pool, music in a MediaPlayer
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private DemoRenderer renderer;

    @Before
    public void start() throws Exception {
        renderer = Host.renderer(Host.start().get());
        renderer.javaLoadSound();
    }

    private static ShadowSoundPool pool() throws Exception {
        return shadowOf((SoundPool) Host.get(DemoActivity.class, "soundPool"));
    }

    /**
     * Each sound has four ints in soundIds and the second is read, so sound 6 uses index 25; sound
     * 0's is expected to be non-zero while playing and 0 after stopAll.
     */
    private static int stream(int sound) throws Exception {
        return ((int[]) Host.get(DemoActivity.class, "soundIds"))[sound * 4 + 1];
    }

    @Test
    public void playsSoundsLoopingTheAmbience() throws Exception {
        renderer.javaPlaySound(0, 100, 0, 0);
        renderer.javaPlaySound(6, 100, 0, 0);
        // Of the two sounds played, the ambience loops forever (-1) and the kick plays once (0).
        assertEquals(-1, pool().getResourcePlaybacks(R.raw.large_crowd_ambience).get(0).loop);
        assertEquals(0, pool().getResourcePlaybacks(R.raw.ballkicked).get(0).loop);
        renderer.javaSoundVol(6, 50);
        renderer.javaPauseAudio();
        renderer.javaResumeAudio();
        renderer.javaSoundStop(6);
        assertTrue(stream(0) != 0);
        renderer.javaSoundStopAll();
        assertEquals(0, stream(0));
    }

    @Test
    public void ignoresSoundIdsOutsideTheTable() throws Exception {
        // 11 and -1 fall outside the table, so nothing plays and no call throws.
        renderer.javaPlaySound(11, 100, 0, 0);
        renderer.javaPlaySound(-1, 100, 0, 0);
        renderer.javaSoundVol(11, 50);
        DemoActivity.stopSound(-1);
        assertFalse(pool().wasResourcePlayed(R.raw.training_disappoint));
    }

    @Test
    public void playsPausesResumesAndStopsMusic() throws Exception {
        // The shadow player needs media info for each source; every source gets a 1000 ms length
        // and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        renderer.javaPlayMusic(0, 80, 0, 0);
        MediaPlayer music = (MediaPlayer) Host.get(DemoActivity.class, "musicPlayer");
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        renderer.javaPauseAudio();
        assertFalse(music.isPlaying());
        // Setting the music volume starts the paused music again.
        renderer.javaMusicVol(0, 40);
        assertTrue(music.isPlaying());
        renderer.javaMusicStop(0);
        assertNull(Host.get(DemoActivity.class, "musicPlayer"));
    }
}
