/*
 * Stand-in for the ad service, which is not rebuilt: it serves no ad. An ad.
 */
package com.google.ads;

public interface b {
}
