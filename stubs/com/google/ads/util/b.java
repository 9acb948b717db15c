/*
 * Stand-in for the ad service, which is not rebuilt: it serves no ad. Its log.
 */
package com.google.ads.util;

public final class b {
    public static void c(String message) {
        System.out.println("Ads: " + message);
    }
}
