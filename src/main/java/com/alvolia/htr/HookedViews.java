/*
 * Lays a full-screen RelativeLayout over the activity's content, holding a logo view and a
 * tear-style rating view, and shows, hides or places them on request. Public calls only store a
 * position and send a numbered message to a handler bound to the constructing thread, which posts
 * the matching Runnable to do the view changes there. Hidden views stay in the layout, made
 * invisible and shifted off screen, while the popup rating view is rebuilt on each request. Rating
 * requests are skipped once the user has rated, unless forced.
 */
package com.alvolia.htr;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.hookedmediagroup.wasabi.LogoView;
import com.hookedmediagroup.wasabi.PopupRatingView;
import com.hookedmediagroup.wasabi.TearRatingView;
import com.hookedmediagroup.wasabi.WasabiApi;

public class HookedViews
{
	// ---------------------------- PUBLIC ----------------------------------
	public HookedViews(Activity activity)
	{
		mActivity = activity;
		mLogoView = new LogoView(mActivity);
		mRateView = new TearRatingView(mActivity);
		
		WindowManager windowManager = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		
		mLayout = new RelativeLayout(activity);
		mLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mLayout.setVisibility(View.VISIBLE);
		// Both views start hidden, so nothing shows until a show request arrives.
		removeLogoViewInUI();
		removeRateViewInUI();
		mLayout.addView(mLogoView);
		mLayout.addView(mRateView);
		// The overlay is sized to the display's pixel width and height as read above and added on
		// top of the existing content.
		mActivity.getWindow().addContentView(mLayout, new LayoutParams(screenWidth, screenHeight));
		
		// handler runs the view changes on the thread that created it,
		// so callers on other threads can request them by message
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Codes are 0 show logo, 1 remove logo, 2 show rate view, 3 remove rate view and 4
				// show popup; any other code is ignored.
				switch (msg.what) {
				case 0 : post(mShowLogoViewUI);
						break; 
				case 1: post(mRemoveLogoViewUI);
						break;
				case 2: post(mShowRateViewUI);
						break;
				case 3: post(mRemoveRateViewUI);
						break;
				case 4: post(mShowPopupRateViewUI);
						break;
				}
			}
		};
	}
	
	/**
	 * The coordinates become left and top padding inside the overlay, so showLogo(20, 40) places
	 * the logo content 20 pixels in and 40 pixels down.
	 */
	public void showLogo(int posX, int posY) 
	{
		mLogoPosX = posX;
		mLogoPosY = posY;
		mHandler.sendEmptyMessage(0);
	}
	
	public void removeLogo() {
		mHandler.sendEmptyMessage(1);
	}
	
	public void showRateView(int posX, int posY, boolean forcedAppears) {
	   // Does nothing when WasabiApi reports a rating already given, unless forcedAppears is true.
	   if (!WasabiApi.hasRated() || forcedAppears) {
			mRatePosX = posX;
			mRatePosY = posY;
			mHandler.sendEmptyMessage(2);
	   }
	}
	
	public void showPopupRateView(boolean forcedAppears) {
		 if (!WasabiApi.hasRated() || forcedAppears) {
 			mHandler.sendEmptyMessage(4);
		 }
	}
	
	public void removeRateView() 
	{
		mHandler.sendEmptyMessage(3);
	}
	// --------------------------- PRIVATE ----------------------------------
	
	private void showLogoViewInUI() 
	{
		mLogoView.setPadding(mLogoPosX, mLogoPosY, 0, 0);
		mLogoView.setVisibility(View.VISIBLE);
	}
	private void showRateViewInUI() 
	{
		mRateView.setPadding(mRatePosX, mRatePosY, 0, 0);
		mRateView.setVisibility(View.VISIBLE);
	}
	private void showPopupRateViewInUI()
	{
		// The previous popup is removed first, so repeated requests leave only one popup in the
		// layout.
		if(mPopupRateView != null) {
			mLayout.removeView(mPopupRateView);
		}
		mPopupRateView = new PopupRatingView(mActivity);
		mLayout.addView(mPopupRateView);
	}
	private void removeRateViewInUI() 
	{
		mRateView.setVisibility(View.INVISIBLE);
		// A top padding of -1000 moves the content far above the view; showing resets the padding
		// to the stored position.
		mRateView.setPadding(0, -1000, 0, 0);
	}
	private void removeLogoViewInUI() 
	{
		mLogoView.setVisibility(View.INVISIBLE);
		mLogoView.setPadding(0, -1000, 0, 0);
	}
	/**
	 * Each Runnable wraps one InUI method so the handler can post it; they are created once and
	 * reused.
	 */
	private final Runnable mShowLogoViewUI = new Runnable() {
		public void run() {
			showLogoViewInUI();
		}
	};
	private final Runnable mShowRateViewUI = new Runnable() {
		public void run() {
			showRateViewInUI();
		}
	};
	private final Runnable mShowPopupRateViewUI = new Runnable() {
		public void run() {
			showPopupRateViewInUI();
		}
	};
	private final Runnable mRemoveRateViewUI = new Runnable() {
		public void run() {
			removeRateViewInUI();
		}
	};
	private final Runnable mRemoveLogoViewUI = new Runnable() {
		public void run() {
			removeLogoViewInUI();
		}
	};
	private Activity mActivity;
	private LogoView mLogoView;
	private PopupRatingView mPopupRateView;
	private TearRatingView mRateView;
	private RelativeLayout mLayout;
	/**
	 * Written by the public calls before the message is sent and read when the Runnable runs.
	 */
	private int mLogoPosX, mLogoPosY, mRatePosX, mRatePosY;
	private Handler mHandler;
}
