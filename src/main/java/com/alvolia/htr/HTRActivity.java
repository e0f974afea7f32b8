/*
 * On creation, this activity starts Tap Joy with the keys from AdKeys, stores the display density
 * and builds the HookedViews overlay, keeping both in static fields read through the static
 * getters.
 */
package com.alvolia.htr;

import android.os.Bundle;
import android.util.DisplayMetrics;

import com.alvolia.plugins.Invoker;

public class HTRActivity extends Invoker 
{
	/**
	 * Stays 1.0 until onCreate reads the display metrics.
	 */
	private static float screenDensity = 1.0f;

	// ------------ GETTERS -----------------------------
	public static HookedViews GetHookedViews() {
		// Null before the first onCreate; each later onCreate replaces it.
		return mHookedViews;
	}
	public static float GetScreenDensity() {
		return screenDensity;
	}
	// ----------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		
		// set up Tap Joy
		tapJoyInit(	AdKeys.TAPJOY_APP_ID, 
					AdKeys.TAPJOY_APP_SECRET_KEY);
		
		// set the screen properties
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenDensity = metrics.density;
		
		mHookedViews = new HookedViews(this);
	}
	
	private static HookedViews mHookedViews;
}
