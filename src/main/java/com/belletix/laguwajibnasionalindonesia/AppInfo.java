package com.belletix.laguwajibnasionalindonesia;

import android.content.Context;

/**
 * The app's name as the system shows it.
 */
public final class AppInfo {
	private AppInfo() {
	}

	/** The resource id of the app's label, or 0 when the label is plain text. */
	public static int getLabelResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name: the string labelResId names, or the label the package manager gives. */
	public static String getAppName(Context context, int labelResId) {
		if (labelResId > 0) return context.getString(labelResId);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
