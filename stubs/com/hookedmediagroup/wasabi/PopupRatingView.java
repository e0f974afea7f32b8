package com.hookedmediagroup.wasabi;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the Wasabi SDK's popup rating view: a blue box asking "Rate this app?"; a tap is
 * the user's rating and closes the popup.
 */
public class PopupRatingView extends TextView
{
	public PopupRatingView(Context context)
	{
		super(context);
		setText("Rate this app?");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF1565C0);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				WasabiApi.rated = true;
				((ViewGroup) getParent()).removeView(PopupRatingView.this);
			}
		});
	}
}
