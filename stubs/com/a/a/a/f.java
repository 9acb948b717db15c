/*
 * Stand-in for the game network service (login, leaderboards, achievements), which is not
 * rebuilt: it keeps its state in memory. A score: its value, its user and its rank on the leaderboard.
 */
package com.a.a.a;

import com.a.a.h.b;

public final class f {
    public long b_4;
    public e a_5;
    public int d;

    public f(long score) {
        this.b_4 = score;
    }

    // Submits the score for the signed-in user; the leaderboard keeps each user's best
    public final void a(d leaderboard) {
        a_5 = b.a().e();
        if (a_5 != null) {
            leaderboard.submit(this);
        }
    }
}
