/*
 * Stand-in for the game network service (login, leaderboards, achievements), which is not
 * rebuilt: it keeps its state in memory. The dashboard: it prints what it would open.
 */
package com.openfeint.api.ui;

public final class Dashboard {
    public static void a() {
        System.out.println("Dashboard: open");
    }

    public static void c() {
        System.out.println("Dashboard: achievements");
    }

    public static void a(String leaderboard) {
        System.out.println("Dashboard: leaderboard " + leaderboard);
    }
}
