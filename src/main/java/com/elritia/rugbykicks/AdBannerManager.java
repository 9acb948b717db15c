/*
 * Sets up the banner once: the first initAdSystem call stores the activity and, on the UI thread,
 * finds the adView view, hands it a new com.google.ads.a and this instance, stores it in
 * DDAdvert.adView and hides it; later calls do nothing.
 */
package com.elritia.rugbykicks;

import android.app.Activity;
import android.view.View;

import com.google.ads.AdView;

public final class AdBannerManager extends DDAdvert implements com.google.ads.c {

    public static void initAdSystem(Activity activity) {
        if (instance == null) {
            instance = new AdBannerManager();
            DDAdvert.activity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    AdView adView = (AdView) DDAdvert.activity.findViewById(R.id.adView);
                    com.google.ads.a adRequest = new com.google.ads.a();
                    adView.a(adRequest);
                    adView.a((com.google.ads.c) instance);
                    DDAdvert.adView = adView;
                    adView.setVisibility(View.GONE);
                }
            });
            // runOnUiThread runs the Runnable at once only when called on the UI thread and
            // otherwise queues it, so from another thread nativeInit can run before
            // DDAdvert.adView is set.
            instance.nativeInit();
        }
    }

    @Override
    public final void a(com.google.ads.b ad) {
        System.out.println("onReceiveAd:");
        System.out.println(ad);
    }

    @Override
    public final void a(com.google.ads.b ad,
            com.google.ads.a.b error) {
        System.out.println("onFailedToReceiveAd:");
        System.out.println(ad);
        System.out.println(error);
    }
}
