// Stand-in for the Unity engine's UnityPlayer, which the game's host supplies and no registry serves.
// Only the members that the plug-ins use; a message to a game object is written to the log under
// the tag "UnityPlayer", where a test or a developer can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String LOG_TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
    }
}
