package com.hookedmediagroup.wasabi;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * Stand-in for the Wasabi SDK's logo: a green box with the word "Wasabi".
 */
public class LogoView extends TextView
{
	public LogoView(Context context)
	{
		super(context);
		setText("Wasabi");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF2E7D32);
	}
}
