/*
 * Stand-in for the game network service (login, leaderboards, achievements), which is not
 * rebuilt: it keeps its state in memory. A leaderboard, with each user's best score.
 */
package com.a.a.a;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class d {
    private static final Map<String, Map<String, Long>> bestScores = new HashMap<String, Map<String, Long>>();
    private final Map<String, Long> scores;

    // Told of the score asked for: the user's score with its rank, or null where there is none
    public abstract static class a {
        public abstract void a(f score);

        public abstract void onFailure(String reason);
    }

    public d(String id) {
        synchronized (bestScores) {
            scores = bestScores.computeIfAbsent(id, k -> new HashMap<String, Long>());
        }
    }

    final void submit(f score) {
        synchronized (bestScores) {
            scores.merge(score.a_5.a, score.b_4, Math::max);
        }
    }

    // The answer comes later on the main thread, as from the network
    public final void a(final e user, final a callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                answer(user, callback);
            }
        });
    }

    private void answer(e user, a callback) {
        if (user == null) {
            callback.onFailure("not signed in");
            return;
        }
        f found = null;
        synchronized (bestScores) {
            Long best = scores.get(user.a);
            if (best != null) {
                found = new f(best);
                found.a_5 = user;
                found.d = 1;
                for (long other : scores.values()) {
                    if (other > best) {
                        found.d++;
                    }
                }
            }
        }
        callback.a(found);
    }
}
