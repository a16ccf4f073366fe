package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. UnitySendMessage only
 * logs the message under the "Unity" tag, so that the start prints it and tests can read it.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
