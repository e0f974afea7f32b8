/*
 * An activity result reaches UnityPlayerActivity only when the billing plug-in's dispatcher
 * declines it, and tapJoyInit simply passes this activity and its keys on to Tapjoy.
 */
package com.alvolia.plugins;

import android.content.Intent;

import com.alvolia.plugins.android_billing.StoreManager;
import com.tapjoy.TapjoyConnect;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's Unity player activity: it connects Tapjoy for its subclass and hands each activity
 * result to the billing plug-in first.
 */
public class Invoker extends UnityPlayerActivity 
{
	/**
	 * Neither key is checked here; both go straight to TapjoyConnect, with this activity as the
	 * context.
	 */
	protected void tapJoyInit(String appID, String secretKey) 
	{
		TapjoyConnect.requestTapjoyConnect(this, appID, secretKey);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (!StoreManager.DispatchActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
