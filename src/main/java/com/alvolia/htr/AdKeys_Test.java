/*
 * Test counterparts of the Tap Joy and AdWhirl keys in AdKeys.
 */
package com.alvolia.htr;

public interface AdKeys_Test {
	
	final String TAPJOY_APP_ID = "YOUR_TEST_TAPJOY_APP_ID";
	final String TAPJOY_APP_SECRET_KEY = "YOUR_TEST_TAPJOY_APP_SECRET_KEY";
	
	final String ADWHIRL_KEY = "YOUR_TEST_ADWHIRL_KEY";
	
}
