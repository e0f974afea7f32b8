package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tapjoy ad SDK: it reaches no ad server, it logs the connect with its app id
 * under the tag "Tapjoy".
 */
public class TapjoyConnect
{
	/**
	 * Ignores secretKey, which Tapjoy's SDK uses.
	 */
	public static void requestTapjoyConnect(Context context, String appID, String secretKey)
	{
		Log.i("Tapjoy", "connect " + appID);
	}
}
