package com.belletix.laguwajibnasionalindonesia;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: it loads nothing, and the ad layout stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadBanner(Activity activity, ViewGroup adLayout) {
	}

	public static void refresh() {
	}
}
