/*
 * Stand-in for the game network service (login, leaderboards, achievements), which is not
 * rebuilt: it keeps its state in memory. Its start: the service is reachable from here on.
 */
package com.thirdparty.sdk.api;

import android.content.Context;

import com.a.a.h.b;
import com.a.a.o.c;
import com.thirdparty.sdk.settings.AppSettings;

public final class GameNetwork {
    public static void initialize(Context context, AppSettings settings, c delegate) {
        System.out.println("Game network: " + settings.name + " started");
        b.a().start(delegate);
    }
}
