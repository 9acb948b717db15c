/*
 * Stand-in for the ad service, which is not rebuilt: it serves no ad. An ad request, and why an ad did not come.
 */
package com.google.ads;

public final class a {
    public enum b {
        NO_FILL
    }
}
