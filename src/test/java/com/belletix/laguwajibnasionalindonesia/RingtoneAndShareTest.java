/*
 * Picks context-menu and options-menu entries on the launcher screen and checks what
 * SetRingtoneService broadcasts and what RingtoneManager then reports as the default sound. setUp
 * installs an in-memory media store provider, mounts external storage and grants the storage
 * permission. It also registers a local receiver that appends every ACTION_RINGTONE_SET or
 * ACTION_ERROR broadcast to results in the order they arrive. Tests switch the write-settings app
 * op on or off, choose entries by group and position, and assert on the recorded intents, the
 * default sound URIs and the copied files.
 */
package com.belletix.laguwajibnasionalindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound through SetRingtoneService, and
 * sharing a track, from the launcher screen's menus.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneAndShareTest {
	private Host host;
	private Activity activity;
	/**
	 * Filled by the receiver registered in setUp. The last element is the newest broadcast.
	 */
	private final List<Intent> results = new ArrayList<>();

	/** The device's media store, as far as setting a default sound uses it: rows and their types. */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		/**
		 * Rows keyed by the URI that insert hands out. Only insert, getType and delete act on
		 * them.
		 */
		private final java.util.Map<Uri, android.content.ContentValues> rows = new java.util.HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			// Ids are rows.size() + 1, so the first insert gets id 1 and the second gets id 2.
			Uri row = android.content.ContentUris.withAppendedId(uri, rows.size() + 1);
			rows.put(row, values);
			return row;
		}

		@Override
		public String getType(Uri uri) {
			android.content.ContentValues values = rows.get(uri);
			// Answers with the MIME type stored for the row, or null for a URI never inserted.
			return values != null ? values.getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE) : null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			int deleted = 0;
			for (java.util.Iterator<android.content.ContentValues> it = rows.values().iterator(); it.hasNext(); ) {
				// Only the DATA column is compared with selectionArgs[0]. The selection string
				// itself is not read.
				if (it.next().getAsString(android.provider.MediaStore.MediaColumns.DATA).equals(selectionArgs[0])) {
					it.remove();
					deleted++;
				}
			}
			return deleted;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Queries return no cursor, and the update below changes nothing.
			return null;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Registered under MediaStore.AUTHORITY, so media-store calls made by the app reach this
		// provider.
		org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host = new Host();
		activity = host.launch().get();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		// With CATEGORY_DEFAULT added, the filter matches broadcasts that carry that category as
		// well as ones with no category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
	}

	/** The user allows or forbids the app to change system settings. */
	private void setCanWrite(boolean allowed) {
		// Sets the WRITE_SETTINGS app op for this app's uid to allowed or errored, which decides
		// whether the app may change the default sounds.
		shadowOf((android.app.AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
				allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
	}

	private void choose(int group, int position) {
		// The item id is the row position and the group id picks the action. In this file, groups
		// 1, 2 and 3 set the ringtone, notification and alarm sounds, and group 4 shares.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.settle();
	}

	@Test
	public void assetTrackBecomesRingtoneNotificationAndAlarmSound() {
		setCanWrite(true);
		// Each pair joins a menu group to the RingtoneManager type it should change. folders lists
		// the public directory each copy is expected in, in the same order.
		int[][] groupsAndTypes = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (int i = 0; i < groupsAndTypes.length; i++) {
			choose(groupsAndTypes[i][0], 0);
			Intent result = results.get(results.size() - 1);
			assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
			Uri uri = result.getParcelableExtra(SetRingtoneService.EXTRA_RINGTONE_URI);
			assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, groupsAndTypes[i][1]));
			// The asset is copied into the public folder under its own file name, track1.wav.
			assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav").exists());
		}
	}

	@Test
	public void withoutWriteSettingsThePermissionScreenOpensAndTheRequestWaitsForIt() {
		setCanWrite(false);
		choose(1, 0);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Without write permission, a confirmation dialog comes first. Its positive button opens
		// the settings screen for a result.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		assertEquals(50, request.requestCode);

		// Permission is granted before the result arrives, so RESULT_OK lets the pending ringtone
		// request go ahead.
		setCanWrite(true);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		host.settle();
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(0).getAction());

		setCanWrite(false);
		choose(2, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		host.settle();
		// A cancelled settings screen drops the notification request, so no second broadcast
		// appears.
		assertEquals(1, results.size());
	}

	@Test
	public void liveStreamIsRefusedAndNothingIsSet() {
		setCanWrite(true);
		// Position 2 is the live stream and group 3 is the alarm. The screen refuses with a toast
		// and neither broadcasts nor sets a sound.
		choose(3, 2);
		assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		assertTrue(results.isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void remoteFileIsFetchedFromItsUrlAndAServerErrorIsReported() throws Exception {
		byte[] track = "remote track".getBytes("US-ASCII");
		// The status is held in an array so the handler lambda sees the switch from 200 to 404
		// made later in the test.
		int[] status = {200};
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 8765), 0);
		server.createContext("/Audio532605/track2.mp3", exchange -> {
			// A length of -1 sends the headers with no body, which is used for the error status.
			exchange.sendResponseHeaders(status[0], status[0] == 200 ? track.length : -1);
			if (status[0] == 200) exchange.getResponseBody().write(track);
			exchange.close();
		});
		server.start();
		try {
			setCanWrite(true);
			// Position 1 is the remote track. Its bytes come from the local server and must land
			// unchanged in the ringtones folder.
			choose(1, 1);
			assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(0).getAction());
			assertEquals(results.get(0).getParcelableExtra(SetRingtoneService.EXTRA_RINGTONE_URI), RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track2.mp3");
			assertTrue(java.util.Arrays.equals(track, java.nio.file.Files.readAllBytes(file.toPath())));

			status[0] = 404;
			choose(2, 1);
			assertEquals(SetRingtoneService.ACTION_ERROR, results.get(1).getAction());
			// The server's 404 shows up in the error message, and no notification sound is set.
			assertTrue(results.get(1).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("404"));
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void shareSendsTheTrackAsTheCodeBuildsIt() {
		choose(4, 1);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// Sharing a row sends plain text made of the title and the track's URL.
		assertEquals("Listening to Audio 532605 track 2 http://localhost:8765/Audio532605/track2.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.play).performClick();
		host.settle();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Sharing from the options menu uses the playing track, track 1, and its text ends at the
		// title.
		assertEquals("Listening to Audio 532605 track 1",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void serviceReportsAMissingAssetNoStorageAndAnUnknownType() {
		AudioItem missing = new AudioItem("missing.wav", "Missing", "", TrackType.ASSET);
		// An asset name that does not exist in the given folder.
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, missing)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio532605/playlist_973729_495624_532605")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
		// This request has no folder extra. Its type 3 is none of TYPE_RINGTONE, TYPE_NOTIFICATION
		// or TYPE_ALARM, whose values are 1, 2 and 4.
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("track1.wav", "Track", "", TrackType.ASSET))
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 3));
		host.settle();
		// Storage is removed before the third request, which must then fail with the no-storage
		// message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("track1.wav", "Track", "", TrackType.ASSET))
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
		host.settle();
		// All three requests are expected to fail, giving exactly three error broadcasts, each
		// with a message.
		assertEquals(3, results.size());
		for (Intent result : results) {
			assertEquals(SetRingtoneService.ACTION_ERROR, result.getAction());
			assertNotNull(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
		}
		assertEquals("No external storage: unable to set the notification sound", results.get(2).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
	}
}
