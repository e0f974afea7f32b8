package com.hookedmediagroup.wasabi;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the Wasabi SDK's tear rating view: an orange box with the word "Rate"; a tap is
 * the user's rating.
 */
public class TearRatingView extends TextView
{
	public TearRatingView(Context context)
	{
		super(context);
		setText("Rate");
		setTextColor(Color.BLACK);
		setBackgroundColor(0xFFFFA000);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				WasabiApi.rated = true;
			}
		});
	}
}
