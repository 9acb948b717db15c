/*
 * Shows or hides a shared banner view from any thread by posting visibility changes to the view's
 * own queue. init hands setup to AdBannerManager; adView is static and stays null until assigned
 * elsewhere, and while it is null adHide and adShow do nothing.
 */
package com.elritia.rugbykicks;

import android.app.Activity;
import android.view.View;

// ============================================================================
// Adverts
// ============================================================================
public class DDAdvert {
    protected static Activity activity;
    protected static DDAdvert instance = null;
    protected static View adView = null;
    
    public static void init(Activity anActivity) {
        AdBannerManager.initAdSystem(anActivity);
    }
    
    protected native void nativeInit();

    
    public DDAdvert() {}
     
    
    protected final class ShowRunnable implements Runnable {
        public final void run() {
            adView.setVisibility(View.VISIBLE);
        }
    }
    private Runnable showAction = new ShowRunnable();
    
    protected final class HideRunnable implements Runnable {
        public final void run() {
            adView.setVisibility(View.GONE);
        }
    }   
    private Runnable hideAction = new HideRunnable();
     
    public void adHide() {
        // posting runs the runnable on the thread that owns the view, where visibility may be
        // changed.
        if (adView != null)
            adView.post(hideAction);
    }

    public void adShow() {
        // The banner is only shown when the store reports no purchases. DDStore.instance must
        // already exist once adView is set.
        if (adView != null && !DDStore.instance.anythingBought())
            adView.post(showAction);
    }
}
