/*
 * App IDs and keys for the ad services; HTRActivity passes the Tap Joy pair at startup.
 */
package com.alvolia.htr;

public interface AdKeys {
	
	final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	final String TAPJOY_APP_ID = "YOUR_TAPJOY_APP_ID";
	final String TAPJOY_APP_SECRET_KEY = "YOUR_TAPJOY_APP_SECRET_KEY";
	
	final String ADWHIRL_KEY = "YOUR_ADWHIRL_KEY";
	
}
