/*
 * Stand-in for the offers service, which is not rebuilt. Told how a spend went: b with the balance left, c when it failed.
 */
package com.tapjoy;

public interface h {
    void b(int pointsLeft);

    void c();
}
