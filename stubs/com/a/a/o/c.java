/*
 * Stand-in for the game network service (login, leaderboards, achievements), which is not
 * rebuilt: it keeps its state in memory. The delegate told of sign-in and sign-out.
 */
package com.a.a.o;

import com.a.a.a.e;

public abstract class c {
    // Signed out
    public abstract void a();

    // Signed in as this user
    public abstract void a(e user);
}
