/*
 * Reads the app's player type from its private shared preferences, giving STREAM when nothing is
 * stored.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.content.Context;

/**
 * The app's player settings, kept in its shared preferences.
 */
public final class PodcastPreferences {
	static final String PREFERENCES_NAME = "com.belletix.laguwajibnasionalindonesia.PodcastPreferences";
	static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		// A stored name that is no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
