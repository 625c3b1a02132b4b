/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine is not rebuilt here).
 * It holds the running activity and, in place of the game's scripts, prints every message that
 * the Java side sends to a game object and keeps it for a caller (the host example, the tests).
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent so far, as "gameObject.method(message)". */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("[game] " + line);
    }
}
