/*
 * Receives one leaderboard fetch for a fixed index and stores it in
 * DemoRenderer.leaderboardScores, counting every result in scoresReceived: the score, 0 when none
 * is returned, or -1 on failure, which javaGetScoresPoll retries.
 */
package com.elritia.rugbykicks;

final class ScoreCallback extends com.a.a.a.d.a {
    private int index = 0;

    public ScoreCallback(int index) {
        this.index = index;
    }

    @Override
    public final void a(com.a.a.a.f score) {
        long scoreValue = score != null ? score.b_4 : 0L;
        DemoRenderer.leaderboardScores[this.index] = scoreValue;
        DemoRenderer.scoresReceived++;
        if (score != null) {
            DDOpenFeint.nativeUserScoreRetrieved(score.a_5.a, score.d,
                    (int) score.b_4);
        }
    }

    @Override
    public final void onFailure(String reason) {
        DemoRenderer.leaderboardScores[this.index] = -1L;
        DemoRenderer.scoresReceived++;
    }
}
