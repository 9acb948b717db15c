/*
 * Stand-in for the game network service (login, leaderboards, achievements), which is not
 * rebuilt: it keeps its state in memory. An achievement.
 */
package com.a.a.a;

import com.a.a.h.b;

public final class a {
    private final String id;

    public a(String id) {
        this.id = id;
    }

    // Unlocks it for the signed-in user
    public final void b() {
        b.a().unlock(id);
    }
}
