package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer: the game's scripts are not here, so a message
 * for them is logged under the tag "Unity" as gameObject.methodName(message).
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
