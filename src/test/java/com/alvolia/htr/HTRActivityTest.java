/*
 * Robolectric tests of HTRActivity's start-up and its overlay views. Each test builds a fresh
 * activity, takes its HookedViews, and calls the show and remove methods. Every check follows
 * idle(), which drains the main looper. The overlay is the first child of the content view: child
 * 0 is the logo, child 1 the tear rating view, and a popup rating is added as child 2.
 */
package com.alvolia.htr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.hookedmediagroup.wasabi.LogoView;
import com.hookedmediagroup.wasabi.WasabiApi;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HTRActivityTest
{
	private HTRActivity activity;
	private HookedViews views;

	@Before
	public void setUp() throws Exception
	{
		// WasabiApi keeps its rated flag in a static field, so it is reset by reflection before
		// each test; otherwise a rating clicked in one test would hide rating views in the next.
		Field rated = WasabiApi.class.getDeclaredField("rated");
		rated.setAccessible(true);
		rated.set(null, false);
		activity = Robolectric.buildActivity(HTRActivity.class).setup().get();
		views = HTRActivity.GetHookedViews();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void startRunsUnityTapjoyDensityAndOverlay()
	{
		// The xhdpi qualifier gives density 2.0, which GetScreenDensity must report.
		assertEquals(2.0f, HTRActivity.GetScreenDensity(), 0f);
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue(overlay().getChildAt(0) instanceof LogoView);
		// The first "Tapjoy" log line must contain AdKeys.TAPJOY_APP_ID, showing that start-up
		// connected with that id.
		assertTrue(ShadowLog.getLogsForTag("Tapjoy").get(0).msg.contains(AdKeys.TAPJOY_APP_ID));
	}

	@Test
	public void logoShowsWithPaddingAndHides()
	{
		View logo = overlay().getChildAt(0);
		views.showLogo(12, 34);
		idle();
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertEquals(12, logo.getPaddingLeft());
		assertEquals(34, logo.getPaddingTop());
		views.removeLogo();
		idle();
		assertEquals(View.INVISIBLE, logo.getVisibility());
	}

	@Test
	public void tearRatingShowsUntilRatedUnlessForcedAndHides()
	{
		View rate = overlay().getChildAt(1);
		views.showRateView(5, 6, false);
		idle();
		assertEquals(View.VISIBLE, rate.getVisibility());
		assertEquals(6, rate.getPaddingTop());
		// Clicking marks the app rated, so the unforced showRateView that follows leaves the view
		// invisible and only force=true shows it again.
		rate.performClick();
		views.removeRateView();
		idle();
		assertEquals(View.INVISIBLE, rate.getVisibility());
		views.showRateView(5, 6, false);
		idle();
		assertEquals(View.INVISIBLE, rate.getVisibility());
		views.showRateView(5, 6, true);
		idle();
		assertEquals(View.VISIBLE, rate.getVisibility());
	}

	@Test
	public void popupRatingReplacesTheEarlierOneAndIsSkippedAfterRatingUnlessForced()
	{
		// Two requests before idling still leave one popup, as child 2, because the second
		// replaces the first.
		views.showPopupRateView(false);
		views.showPopupRateView(false);
		idle();
		assertEquals(3, overlay().getChildCount());
		// The click removes the popup at once, without idle, and marks the app rated, so the next
		// unforced request adds nothing.
		overlay().getChildAt(2).performClick();
		assertEquals(2, overlay().getChildCount());
		views.showPopupRateView(false);
		idle();
		assertEquals(2, overlay().getChildCount());
		views.showPopupRateView(true);
		idle();
		assertEquals(3, overlay().getChildCount());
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
