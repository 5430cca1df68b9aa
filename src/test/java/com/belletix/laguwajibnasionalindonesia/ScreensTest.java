/*
 * Runs the same five tests once for each screen class listed in R.array.activity_000_classes,
 * reading the list from arrays.xml because resources are not loaded yet when parameters are built.
 * Each run starts two local HTTP servers. One answers every path with a fixed audio/mpeg body; the
 * other serves a status page for the stream. The run then clears the cache map and opens the
 * screen through the launcher's options menu. Tests check rows and the saved playlist, playback
 * controls, info dialogs, ringtone and share, and caching a remote file, using the screen's number
 * in expected titles and URLs. tearDown stops both servers and resets DataSource so a transform
 * set in one run does not reach the next.
 */
package com.belletix.laguwajibnasionalindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every screen of R.array.activity_000_classes, opened from the launcher's navigation as a user
 * opens it, doing its jobs in turn against local servers for its remote file and live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * 64 KiB of zero bytes served for every file path. The cache test compares the downloaded
	 * file's length with it.
	 */
	private static final byte[] TRACK = new byte[64 * 1024];

	/** The screens' class names, read from the array's source (no resources before the test runs). */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() throws Exception {
		String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), "UTF-8");
		// DOTALL lets the lazy match run across newlines up to the first closing tag after this
		// array's name.
		Matcher array = Pattern.compile("name=\"activity_000_classes\">(.*?)</string-array>", Pattern.DOTALL).matcher(arrays);
		assertTrue(array.find());
		List<Object[]> screens = new ArrayList<>();
		// Each item must be a dotted class name ending in "Audio" plus digits, and only that
		// simple name is kept. For example, an item ending in ".Audio532605" gives "Audio532605".
		Matcher item = Pattern.compile("<item>[\\w.]+\\.(Audio\\d+)</item>").matcher(array.group(1));
		while (item.find()) screens.add(new Object[]{item.group(1)});
		return screens;
	}

	private final String screen;
	private final String id;
	private HttpServer files;
	private HttpServer stream;
	private Host host;
	private Activity activity;

	public ScreensTest(String screen) {
		this.screen = screen;
		// The digits after "Audio", used in expected titles such as "Audio 532605 track 1".
		this.id = screen.substring("Audio".length());
	}

	@Before
	public void setUp() throws Exception {
		files = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		files.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Every request gets status 200 and the same TRACK body, whatever its path.
			exchange.sendResponseHeaders(200, TRACK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(TRACK);
			}
		});
		files.start();
		stream = HttpServer.create(new InetSocketAddress("localhost", 8766), 0);
		stream.createContext("/7.html", exchange -> {
			// The showsTrackInfo test expects this page to produce "Listeners: 5 (3 unique)" in
			// the stream's info dialog.
			byte[] body = "<html><body>5,1,10,100,3,128,Song</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		stream.start();
		// The cache map stored under AudioService.CACHE_FILENAME is set to null before each
		// screen's run.
		AudioCacheService.putCacheMap(AudioService.CACHE_FILENAME, null);
		host = new Host();
		activity = open();
	}

	@After
	public void tearDown() {
		files.stop(0);
		stream.stop(0);
		// Clears data sources and the file-descriptor transform the info test installs.
		DataSource.reset();
	}

	/** Starts the launcher and picks this screen in its navigation. */
	private Activity open() throws Exception {
		return open(host, "Audio " + id);
	}

	/** Starts the launcher and picks the screen of this title in its navigation. */
	static Activity open(Host host, String title) throws Exception {
		Activity launcher = host.launch().get();
		// If the launcher already carries the title, it is the screen itself and no navigation is
		// needed.
		if (launcher.getTitle().toString().equals(title)) return launcher;
		android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(launcher);
		launcher.onCreateOptionsMenu(menu);
		MenuItem entry = null;
		// Every menu item is scanned, and the last one whose title matches is used.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) entry = menu.getItem(i);
		}
		assertNotNull("navigation lists " + title, entry);
		assertTrue(launcher.onOptionsItemSelected(entry));
		// The intent the launcher started is launched through Host to get the screen's activity.
		return host.launch(shadowOf(launcher).getNextStartedActivity()).get();
	}

	private void pass(long millis) {
		host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private AudioService player() {
		return host.service(AudioService.class.getName());
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class.getName());
	}

	private View row(int position) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		pass(200);
	}

	private void choose(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.settle();
	}

	private Dialog infoDialog() {
		// waitFor must see a showing AlertDialog, otherwise the assertion fails.
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void showsItsRowsAndKeepsItsExpandedPlaylistForTheNextStart() throws Exception {
		assertEquals(screen, activity.getClass().getSimpleName());
		assertEquals("Audio " + id, activity.getTitle().toString());
		// Each screen lists three tracks.
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Audio " + id + " track 2", text(row(1), R.id.row_title));
		// "No track" is the title before anything plays.
		assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));

		File saved = host.app.getFileStreamPath(screen + "_playlist.json");
		assertTrue(saved.exists());
		String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		// The saved JSON is edited on disk. Reopening the screen must show the edited title, so
		// rows come from this file.
		Files.write(saved.toPath(), json.replace("track 2\"", "track 2, as saved\"").getBytes("UTF-8"));
		activity = open();
		assertEquals("Audio " + id + " track 2, as saved", text(row(1), R.id.row_title));
	}

	@Test
	public void playsPausesSkipsSeeksShufflesAndRepeats() {
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals("Audio " + id + " track 1", text(activity.getWindow().getDecorView(), R.id.track_title));
		ShadowToast.reset();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// While a track plays, "go to current track" shows no toast.
		assertNull(ShadowToast.getLatestToast());
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		// Next works while paused and moves to index 1.
		click(R.id.next);
		assertEquals(1, player().getPlaylist().getCurrentIndex());
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		pass(0);
		assertEquals(6000, player().getPosition());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		pass(200);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
	}

	@Test
	public void showsTrackInfoOfItsAssetTrackAndOfItsStream() throws Exception {
		String asset = screen + "/playlist_973729_495624_" + id + "/track1.wav";
		// The asset's start offset is read, and the transform names descriptors "asset@" plus that
		// offset. The artist tag registered under that key is then what the screen reads when it
		// opens the asset by descriptor.
		long offset = host.app.getAssets().openFd(asset).getStartOffset();
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
		// Group 6 asks for info on row 0, the asset track.
		choose(6, 0);
		Dialog dialog = infoDialog();
		assertEquals("Tag artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("Audio " + id + " track 1 description", text(dialog.getWindow().getDecorView(), R.id.description_text));
		((AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The first info dialog is closed and removed before the stream's info is requested, and
		// infoDialog then waits for the new one.
		activity.removeDialog(2);

		// Row 2 is the stream. Its info reads the status page the stream server serves.
		choose(6, 2);
		String status = text(infoDialog().getWindow().getDecorView(), R.id.shoutcast_text);
		assertTrue(status, status.contains("Listeners: 5 (3 unique)"));
	}

	@Test
	public void setsItsTrackAsRingtoneAndSharesIt() {
		// The same storage, media store and write-settings setup as RingtoneAndShareTest, done
		// here only for this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		org.robolectric.Robolectric.setupContentProvider(RingtoneAndShareTest.MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
		shadowOf((android.app.AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
				android.app.AppOpsManager.MODE_ALLOWED);
		choose(1, 0);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav").exists());

		choose(4, 1);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Audio " + id + " track 2"));
	}

	@Test
	public void downloadsItsRemoteFilePlaysItFromTheCacheAndDeletesIt() {
		String url = "http://localhost:8765/" + screen + "/track2.mp3";
		// Group 12 starts caching row 1's remote file, and the test waits until the cache entry
		// reaches DOWNLOADED.
		choose(12, 1);
		assertTrue(host.waitFor(() -> cache().getCacheItem(url) != null && cache().getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED));
		// The cached file's length must equal TRACK.length.
		assertEquals(TRACK.length, new File(cache().getFilePath(url)).length());
		row(1).performClick();
		pass(200);
		assertTrue(player().isPlaying());
		// A cached track plays from the local file, so isStreaming is false.
		assertFalse(player().isStreaming());
		File file = new File(cache().getFilePath(url));
		// Group 19 deletes row 1's cached file. The test waits until the URL is no longer cached,
		// then checks the file is gone from disk.
		choose(19, 1);
		assertTrue(host.waitFor(() -> !cache().isCached(url)));
		assertFalse(file.exists());
	}
}
