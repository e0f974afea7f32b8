package com.hookedmediagroup.wasabi;

/**
 * Stand-in for the Wasabi rating SDK's API: the user has rated once a rating view is tapped.
 */
public class WasabiApi
{
	static boolean rated;

	public static boolean hasRated()
	{
		return rated;
	}
}
