/*
 * Stand-in for the ad service, which is not rebuilt: it serves no ad. The banner: after a load it tells its listener that no ad came.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class AdView extends View implements b {
    private c listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Loads an ad; the answer comes after this call, once the listener is set
    public final void a(a request) {
        post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.a(AdView.this, a.b.NO_FILL);
                }
            }
        });
    }

    public final void a(c aListener) {
        listener = aListener;
    }
}
