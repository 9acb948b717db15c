/*
 * Stand-in for the offers service, which is not rebuilt. Told of the points balance asked for.
 */
package com.tapjoy;

public interface e {
    void a(int points);
}
