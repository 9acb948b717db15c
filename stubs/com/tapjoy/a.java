/*
 * Stand-in for the offers service, which is not rebuilt. The connection: it keeps a points balance that starts at 0;
 * only a test's own call to award adds points.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

public final class a {
    private static a instance;
    private int points = 0;

    // Connects once, then gives the connection
    public static synchronized a a(Context context) {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    // Asks the balance
    public static void a(e listener) {
        listener.a(instance.balance());
    }

    public synchronized void award(int amount) {
        points += amount;
    }

    public synchronized int balance() {
        return points;
    }

    // Spends points; spending more than the balance fails
    public final void a(int amount, h listener) {
        int left;
        synchronized (this) {
            if (amount > points) {
                left = -1;
            } else {
                points -= amount;
                left = points;
            }
        }
        if (left < 0) {
            listener.c();
        } else {
            listener.b(left);
        }
    }

    public final void b(Activity activity) {
        System.out.println("Offers: shown over " + activity.getLocalClassName());
    }

    // Ends the connection
    @Override
    public final void finalize() {
        synchronized (a.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
