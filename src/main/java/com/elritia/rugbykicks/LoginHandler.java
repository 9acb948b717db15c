package com.elritia.rugbykicks;

final class LoginHandler extends com.a.a.o.c {
    private static String lastUser = null;
    public static boolean loggedIn;
    private boolean lastUserLoaded = false;
    private static DemoActivity activity = null;

    public static void setActivity(DemoActivity a) {
        activity = a;
    }

    @Override
    public final void a() {
        DDOpenFeint.onUserLoggedOut();
    }

    @Override
    public final void a(com.a.a.a.e user) {
        // Check if there's an active profile
        if (!lastUserLoaded) {
            // Read from file only once per handler instance.
            lastUser = DemoRenderer.readLastUser(activity);
            lastUserLoaded = true;
        }
        // If there's an active profile but it's different, replace user
        // If there's no active profile OR same user, continue as usual
        if (lastUser != null && !(user.a.equals(lastUser))) {
            DemoRenderer.replaceType = true;
        } else {
            DemoRenderer.userChanged = true;
            DemoRenderer.replaceType = false;
        }
        // Write name to file
        DemoRenderer.writeLastUser(activity, user.a);
        // Set the current user
        lastUser = user.a;
        loggedIn = true;
        DDOpenFeint.setPendingLogin(user.a);
        // setActivity must have been called, since activity is used here and above. Replies land
        // in leaderboardScores through ScoreCallback.
        for (int i = 0; i < 3; i++) {
            ((DemoGLSurfaceView) (activity.glSurfaceView)).renderer
                    .getLeaderboardScore(i);
        }
    }
}
