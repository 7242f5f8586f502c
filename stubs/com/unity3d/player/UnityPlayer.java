/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the host game's own Unity build
 * provides. Unity cannot run here, so this keeps only the members the plug-in calls: the activity
 * the game runs in, and UnitySendMessage, which writes each message to the log under the tag
 * "UnityPlayer" as "gameObject method message". It is never packaged into the plug-in's jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unlike Unity, nothing reaches a GameObject; only this log line remains.
        Log.i("UnityPlayer", gameObject + " " + method + " " + message);
    }
}
