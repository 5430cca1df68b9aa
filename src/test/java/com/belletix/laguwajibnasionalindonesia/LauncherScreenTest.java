/*
 * Runs the launcher screen and its playlist manager under Robolectric through Host. The manager's
 * broadcasts are recorded in order by the last part of their action, and its result is read back
 * as a PlaylistStatus. Tests cover the first start (expand and save) and the next start (load),
 * stale, unreadable and missing files, refresh, cancel and a save with no playlist. They also
 * check the options-menu navigation and that the screen's service bindings are released and made
 * again across stop and start.
 */
package com.belletix.laguwajibnasionalindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen as the app starts it: its playlist's load, expand and save through its
 * playlist manager, and the navigation among the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {
	/**
	 * The file the launcher's playlist manager saves to and loads from.
	 */
	private static final String PLAYLIST_FILE = "Audio532605_playlist.json";
	private Host host;
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		host = new Host();
		android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Keeps only the part after the last dot, such as PLAYLIST_SAVED, so tests compare
				// short names.
				broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
			}
		};
		android.content.IntentFilter filter = new android.content.IntentFilter();
		// These five actions are recorded; any other broadcast is ignored.
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(Audio532605_PlaylistManager.BROADCAST_ACTION_PREFIX + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	private PlaylistStatus status() {
		// The manager's last outcome, read back through the app context.
		return Audio532605_PlaylistManager.readStatus(host.app);
	}

	@Test
	public void startShowsTitleTracksAndControls() throws Exception {
		Activity activity = host.launch().get();
		assertEquals("Audio 532605", activity.getTitle().toString());
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Audio 532605 track 2", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		assertNotNull(activity.findViewById(R.id.play));
		// Nothing has played yet, so the track title shows the "No track" placeholder.
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void firstStartExpandsAndSavesThenNextStartLoads() throws Exception {
		host.launch();
		// With no saved file, the first start reports NOT_LOADED, expands the playlist from
		// resources and saves it, in that order.
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertTrue(host.app.getFileStreamPath(PLAYLIST_FILE).exists());
		assertEquals(PlaylistStatus.SAVED, status());

		broadcasts.clear();
		Activity again = host.launch().get();
		// The saved file now exists, so the second start loads it first.
		assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
		assertEquals(3, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void staleOrUnreadableFileIsToldApartByStatus() throws Exception {
		// Builds a playlist from the launcher's own resource arrays and saves it, giving a file
		// the manager can read.
		Playlist playlist = new Playlist.PlaylistExpander("Audio532605/test", "test")
				.withResources(host.app, R.array.Audio532605_track_files, R.array.Audio532605_track_titles,
						R.array.Audio532605_track_descriptions, R.array.Audio532605_track_types).build();
		new Playlist.PlaylistLoader(playlist).save(host.app, PLAYLIST_FILE);
		File file = host.app.getFileStreamPath(PLAYLIST_FILE);
		String saved = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		// Replaces the first saved timestamp with 1000, so the load treats the file as stale:
		// NOT_LOADED and STALE.
		write(file, saved.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000"));
		host.app.startService(new Intent(Audio532605_PlaylistManager.ACTION_LOAD, null, host.app, Audio532605_PlaylistManager.class)
				.putExtra(Audio532605_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
		host.settle();
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);
		assertEquals(PlaylistStatus.STALE, status());

		// Text that is not a playlist gives ERROR_LOADING rather than STALE.
		write(file, "not a playlist");
		host.app.startService(new Intent(Audio532605_PlaylistManager.ACTION_LOAD, null, host.app, Audio532605_PlaylistManager.class)
				.putExtra(Audio532605_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
		host.settle();
		assertEquals(PlaylistStatus.ERROR_LOADING, status());

		// With the file gone, the load reports NOT_FOUND; createLoadIntent takes the same file
		// name as the explicit intent above.
		file.delete();
		host.app.startService(Audio532605_PlaylistManager.createLoadIntent(host.app, PLAYLIST_FILE));
		host.settle();
		assertEquals(PlaylistStatus.NOT_FOUND, status());
	}

	@Test
	public void refreshExpandsAgain() throws Exception {
		Activity activity = host.launch().get();
		broadcasts.clear();
		// Refresh skips the load and goes straight to expanding and saving.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.settle();
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
	}

	@Test
	public void cancelStopsTheRequestAndSavingWithoutPlaylistFails() throws Exception {
		// With no current playlist, a save has nothing to write and ends in ERROR_SAVING.
		Audio532605_PlaylistManager.setCurrentPlaylist(null);
		host.app.startService(new Intent(Audio532605_PlaylistManager.ACTION_SAVE, null, host.app, Audio532605_PlaylistManager.class)
				.putExtra(Audio532605_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
		host.settle();
		assertEquals(PlaylistStatus.ERROR_SAVING, status());

		// Host delivers started intents in order, so the cancel reaches the manager before the
		// load, which then ends in CANCELLED_LOADING.
		host.app.startService(new Intent(Audio532605_PlaylistManager.ACTION_CANCEL, null, host.app, Audio532605_PlaylistManager.class));
		host.app.startService(Audio532605_PlaylistManager.createLoadIntent(host.app, PLAYLIST_FILE));
		host.settle();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertFalse(broadcasts.contains("PLAYLIST_LOADED"));
	}

	@Test
	public void expandAfterCancelIsReportedOnceAsCancelled() throws Exception {
		// A current playlist is set, so the cancel, not a missing playlist, decides the outcome of
		// the expand.
		Audio532605_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio532605/test", "test").build());
		host.app.startService(new Intent(Audio532605_PlaylistManager.ACTION_CANCEL, null, host.app, Audio532605_PlaylistManager.class));
		host.app.startService(new Intent(Audio532605_PlaylistManager.ACTION_EXPAND, null, host.app, Audio532605_PlaylistManager.class));
		host.settle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		// The cancelled expand sends one ERROR and no PLAYLIST_EXPANDED.
		assertEquals(List.of("ERROR"), broadcasts);
	}

	@Test
	public void navigationListsTheBuiltScreensAndOpensThePickedOne() throws Exception {
		ActivityController<? extends Activity> controller = host.launch();
		Activity activity = controller.get();
		android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem entry = null;
		// Takes the first item in the navigation group, which is the launcher screen's own entry.
		for (int i = 0; i < menu.size(); i++) {
			if (entry == null && menu.getItem(i).getGroupId() == AndromoActivity.NAVIGATION_GROUP) entry = menu.getItem(i);
		}
		assertEquals("Audio 532605", entry.getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(entry));
		// Selecting the entry starts Audio532605, seen as the activity started next.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Audio532605.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void leavingBeforeTheServicesConnectReleasesTheirBindingsAndReturningBindsAgain() throws Exception {
		Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// Created and started without settling, so the service connections are not yet delivered.
		ActivityController<Audio532605> controller = Robolectric.buildActivity(Audio532605.class, intent).create().start();
		controller.stop();
		// Stopping before the connections arrive must leave no bound connection.
		assertEquals(List.of(), shadowOf(host.app).getBoundServiceConnections());

		host.settle();
		controller.start();
		// After settling, starting again makes two service connections.
		assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
	}

	/**
	 * Overwrites the file with the text encoded as UTF-8.
	 */
	private static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
