/*
 * A single Robolectric test that narrates instead of asserting. It finds the launcher activity
 * through the package manager, binds a StandInStore as the billing service, drives HookedViews and
 * StoreManager the way game scripts would, and prints each outcome. show() drains the main looper,
 * then lists every visible overlay view with its text and padding. ShadowLog.stream copies all log
 * lines, including the "Unity"-tagged messages the scripts would receive, to the same output.
 */
package com.alvolia.htr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvolia.plugins.android_billing.StoreManager;
import com.android.vending.billing.StandInStore;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: launches the app under Robolectric, plays the store's console and the game's
 * scripts, and prints what reaches the scripts and what the overlay shows.
 * Run: mvn -q test -Dtest=HTRExample
 */
@RunWith(RobolectricTestRunner.class)
public class HTRExample
{
	private Activity activity;

	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		String app = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
		System.out.println("launching " + launch.getComponent().getClassName() + " of " + app);
		// Class.forName on the launch component means the example follows whichever activity the
		// manifest marks as launcher, not a fixed class.
		activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("screen density: " + HTRActivity.GetScreenDensity());

		// the store's console: Play with two products
		StandInStore store = new StandInStore(activity);
		store.listProduct("gold", "Gold", "$0.99");
		store.listProduct("premium", "Premium", "$4.99");
		// Robolectric answers a bindService for this exact intent with store as the binder, so
		// IabHelper's setup connects to it.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);

		// the game's scripts
		HookedViews views = HTRActivity.GetHookedViews();
		show("start");
		views.showLogo(10, 20);
		show("showLogo(10, 20)");
		views.removeLogo();
		show("removeLogo()");
		views.showRateView(30, 40, false);
		show("showRateView(30, 40, false)");
		views.removeRateView();
		show("removeRateView()");
		views.showPopupRateView(false);
		show("showPopupRateView(false)");
		// Child 2 is the popup added by showPopupRateView; clicking it removes it and marks the
		// app rated.
		overlay().getChildAt(2).performClick();
		show("the user taps the popup");

		// Init gets the public half of a fresh key pair; nothing here signs with the private half,
		// so no purchase completes in this run.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		StoreManager.Init(Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
		idle();
		// The return value is printed as it comes; StoreManagerTest shows Request returning 0 and
		// -1 in the disabled case.
		System.out.println("Request(4, premium) = " + StoreManager.Request(4, "premium", "Store"));
		StoreManager.Request(1, "gold", "Store");
		// Robolectric records the buy screen instead of opening it, so its intent, carrying the
		// sku as an extra, is taken from the started-for-result queue.
		Intent buyScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
		System.out.println("buy screen: " + buyScreen + " sku=" + buyScreen.getStringExtra("sku") + "; the user cancels");
		// receiveResult feeds RESULT_CANCELED, with no data, back through the activity's
		// onActivityResult.
		shadowOf(activity).receiveResult(buyScreen, Activity.RESULT_CANCELED, null);
		// Request code 2 with an empty sku restores purchases; its callbacks are posted, hence the
		// idle() that follows.
		StoreManager.Request(2, "", "Store");
		idle();
		System.out.println("GetProductData(gold) = " + StoreManager.GetProductData("gold"));
		StoreManager.ReviewApp(app);
		System.out.println("ReviewApp opens " + shadowOf(activity).getNextStartedActivity().getDataString());
		StoreManager.StopBillingService();
		// Prints true once StopBillingService has unbound at least one connection.
		System.out.println("billing service unbound: " + !shadowOf(activity.getApplication()).getUnboundServiceConnections().isEmpty());
	}

	private void show(String step)
	{
		idle();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < overlay().getChildCount(); i++) {
			TextView view = (TextView) overlay().getChildAt(i);
			if (view.getVisibility() == View.VISIBLE) {
				shown.append(" [").append(view.getText()).append(" at ").append(view.getPaddingLeft()).append(",").append(view.getPaddingTop()).append("]");
			}
		}
		System.out.println("overlay after " + step + ":" + (shown.length() == 0 ? " nothing" : shown));
	}

	private ViewGroup overlay()
	{
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
