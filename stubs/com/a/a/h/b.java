/*
 * Stand-in for the game network service (login, leaderboards, achievements), which is not
 * rebuilt: it keeps its state in memory. The session: the delegate, the signed-in user and what each user unlocked.
 */
package com.a.a.h;

import com.a.a.a.e;
import com.a.a.o.c;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class b {
    private static final b instance = new b();
    private final Map<String, Set<String>> unlocked = new HashMap<String, Set<String>>();
    private c delegate;
    private e user;
    private String namedPlayer;

    public static b a() {
        return instance;
    }

    public synchronized void start(c aDelegate) {
        delegate = aDelegate;
        user = null;
    }

    // The player that a person names on the service's sign-in screen
    public synchronized void namePlayer(String playerId) {
        namedPlayer = playerId;
    }

    // Logs in the named player; with nobody named it stays signed out
    public final void a(boolean showScreen) {
        e signedIn;
        synchronized (this) {
            if (namedPlayer == null || delegate == null) {
                return;
            }
            user = new e(namedPlayer);
            signedIn = user;
        }
        delegate.a(signedIn);
    }

    public final void signOut() {
        synchronized (this) {
            user = null;
        }
        delegate.a();
    }

    public synchronized boolean f() {
        return user != null;
    }

    public synchronized e e() {
        return user;
    }

    public synchronized boolean p() {
        return delegate != null;
    }

    public synchronized void unlock(String achievement) {
        if (user != null) {
            unlocked.computeIfAbsent(user.a, k -> new HashSet<String>()).add(achievement);
        }
    }

    public synchronized Set<String> unlocked(String userId) {
        return unlocked.getOrDefault(userId, new HashSet<String>());
    }
}
