package com.belletix.laguwajibnasionalindonesia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it sets the screen's content view and toolbar, loads the ad after a
 * delay, and lets the user move among the screens named in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Menu group of the entries that open the other screens. */
	static final int NAVIGATION_GROUP = 1000;
	private static final long AD_LOAD_DELAY_MILLIS = 1000;

	private final Handler adHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen can go up to its parent, the first screen of its parent array.
	 */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String style) {
			String[] classNames = activity.getParentClassNamesArray();
			return classNames != null && classNames.length > 0
					&& !classNames[0].equals(activity.getClass().getName());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	public void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setTitle(titleResId);
	}

	/**
	 * Adds an entry for each screen of the parent array, unless the screen is a detail screen.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		String[] classNames = getParentClassNamesArray();
		if (!detail && classNames != null) {
			for (int i = 0; i < classNames.length; i++) {
				String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
				int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
				MenuItem item = menu.add(NAVIGATION_GROUP, i, Menu.NONE, titleId != 0 ? getString(titleId) : simpleName);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String[] classNames = getParentClassNamesArray();
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			openScreen(classNames[0]);
			finish();
			return true;
		}
		if (item.getGroupId() == NAVIGATION_GROUP && classNames != null && item.getItemId() < classNames.length) {
			openScreen(classNames[item.getItemId()]);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void openScreen(String className) {
		Intent intent = new Intent();
		intent.setClassName(this, className);
		startActivity(intent);
	}

	/** Called once, a little after the screen is created, to load its ad. */
	public void onDelayedAdLoad() {
	}

	/** Called with the toolbar's colours once a swatch for them is known. */
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
	}

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
