/*
 * Stand-in for the check-in service, which is not rebuilt: it prints what it would do.
 */
package com.heyzap.sdk;

import android.content.Context;

public final class e {
    public static void a(Context context) {
        System.out.println("Check-in: ready for " + context.getPackageName());
    }

    public static void b(Context context) {
        System.out.println("Check-in: " + context.getPackageName() + " checked in");
    }
}
