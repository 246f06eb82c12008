package org.egret.egretnativeandroid;

import android.content.Context;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Egret native runtime, which runs the game's JS. It holds the external
 * interfaces the app registers, lets the game's side (the start runner, a test) call them, and
 * prints and keeps every message the app sends to the game.
 */
public class EgretNativeAndroid {
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<String, INativePlayer.INativeInterface>();
    public final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    public EgretNativeAndroid(Context context) {
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String value) {
        System.out.println("to game: " + name + " " + value);
        sent.add(name + " " + value);
    }

    /** What the game's egret.ExternalInterface.call(name, value) does. */
    public void callFromGame(String name, String value) {
        INativePlayer.INativeInterface callback = interfaces.get(name);
        if (callback == null) {
            System.out.println("no native interface: " + name);
        } else {
            callback.callback(value);
        }
    }
}
