/*
 * Queues login and logout events in static flags and delivers them to native code when
 * flushPendingEvents runs. On a flush, a pending login is reported before a pending logout, and
 * each flag is cleared before its native call.
 */
package com.elritia.rugbykicks;

public class DDOpenFeint {
    private static String pendingUserId = null;
    private static boolean loggedInPending = false;
    private static boolean loggedOutPending = false;
    
    public DDOpenFeint() {}
        
    private static native void nativeUserLoggedIn(String userId);
    private static native void nativeUserLoggedOut();
    public static native void nativeUserScoreRetrieved(String scoreName, int score, int rank);
    
    public static void flushPendingEvents() {
        if (loggedInPending) {
            loggedInPending = false;
            nativeUserLoggedIn(pendingUserId);
        }
        if (loggedOutPending) {
            loggedOutPending = false;
            nativeUserLoggedOut();
        }
    }
    
    public static void setPendingLogin(String newUserId) {
        // Only the latest id is kept, so two logins before a flush are reported once, with the
        // second id.
        pendingUserId = newUserId;
        loggedInPending = true;
    }
    
    public static void onUserLoggedOut() {
        loggedOutPending = true;
    }
}
