/*
 * Stand-in for the game network service (login, leaderboards, achievements), which is not
 * rebuilt: it keeps its state in memory. The game's settings as the game hands them in.
 */
package com.thirdparty.sdk.settings;

public final class AppSettings {
    public final String name;

    public AppSettings(String name, String key, String secret, String id) {
        this.name = name;
    }
}
