/*
 * Stand-in for the game network service (login, leaderboards, achievements), which is not
 * rebuilt: it keeps its state in memory. A user, named by its id.
 */
package com.a.a.a;

public final class e {
    public final String a;

    public e(String id) {
        this.a = id;
    }
}
