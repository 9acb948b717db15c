/*
 * Stand-in for the ad service, which is not rebuilt: it serves no ad. The listener told whether an ad came.
 */
package com.google.ads;

public interface c {
    void a(b ad);

    void a(b ad, a.b error);
}
