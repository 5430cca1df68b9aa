package com.belletix.laguwajibnasionalindonesia;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource a theme attribute points at, or 0 when the theme leaves it unset. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) return value.resourceId;
		return 0;
	}

	/** The colour a theme attribute gives, or black when it is unset. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) return Color.BLACK;
		if (value.resourceId != 0) return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
		return value.data;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a (toolbar's) themed context: its title colour. */
	public static int getPrimaryColor(Context themedContext) {
		return resolveColor(themedContext, android.R.attr.textColorPrimary);
	}

	/** The active colour dimmed to half its opacity, for controls that are off. */
	public static int getInactiveColor(Context themedContext, int activeColor) {
		return (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
	}
}
