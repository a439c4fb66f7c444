/*
 * Only logs messages, and never delivers them to a game.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. A message for the game is
 * logged under the tag "Unity" as "gameObject.methodName message", where a run or a test reads it.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
