/*
 * Shows and hides the ad banner through DDAdvert and checks its visibility after each change has
 * run on the main looper. Then it hands AfmaUrlHandler a url message twice: once with a listener,
 * which receives the url, and once without one, when the url is only printed.
 */
package com.elritia.rugbykicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AfmaUrlHandler;

// The ad banner that the engine shows and hides, and the ad service's url message
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Test
    public void bannerShowsAndHides() throws Exception {
        View banner = Host.start().get().findViewById(R.id.adView);
        DDAdvert.instance.adShow();
        // Runs what is queued on the main looper, so the visibility is read after the change.
        Host.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        DDAdvert.instance.adHide();
        Host.idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void adUrlReachesTheHostsListenerOrIsOnlyLogged() {
        List<String> urls = new ArrayList<String>();
        HashMap<String, String> message = new HashMap<String, String>();
        message.put("url", "http://www.games.example/offer");
        // The first argument yields a listener that adds each url to the list; in the later call
        // it yields null.
        new AfmaUrlHandler().handleAdUrl(() -> urls::add, message, null);
        assertEquals(Arrays.asList("http://www.games.example/offer"), urls);
        String logged = Host.printed(() -> new AfmaUrlHandler().handleAdUrl(() -> null, message, null));
        assertTrue(logged.contains("http://www.games.example/offer"));
    }
}
