package org.egret.runtime.launcherInterface;

/**
 * Stand-in for the Egret runtime's player interface: only the callback type of an external
 * interface that the game's JS calls.
 */
public interface INativePlayer {
    interface INativeInterface {
        void callback(String str);
    }
}
