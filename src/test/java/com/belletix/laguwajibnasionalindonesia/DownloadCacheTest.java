/*
 * Drives the download cache end to end: a local HttpServer on port 8765 serves a 3 MiB track, and
 * tests pick context-menu groups on the launcher screen, then wait through Host until the cache
 * service reaches the state under test. The handler can pause partway through the body on a latch,
 * so a download can be held in DOWNLOADING for cancel and progress checks. A receiver records
 * every error, deleted and downloaded broadcast in arrival order. The last tests call
 * AudioCacheMap, ACTION_SAVE_CACHE and FileDownloader directly, without the screen.
 */
package com.belletix.laguwajibnasionalindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache from the launcher screen against a local server: download, play from the
 * cache, auto-play, cancel, errors and delete; the cache map's rules and FileDownloader's errors.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
	/**
	 * Must match the server's port and name a path the handler answers; every path gets the same
	 * response.
	 */
	private static final String URL = "http://localhost:8765/Audio532605/track2.mp3";
	/** Larger than FileDownloader's 2 MiB progress step, so a download reports progress once. */
	private static final byte[] TRACK = new byte[3 * 1024 * 1024];
	/**
	 * 2,097,152 + 1,024 = 2,098,176 bytes, sent before the handler waits on gate. This is just
	 * past the 2 MiB progress step, so a held download has already reported progress once.
	 */
	private static final int BEFORE_GATE = 2 * 1024 * 1024 + 1024;
	private HttpServer server;
	/**
	 * The handler reads status, contentType and gate on the server's thread while the test thread
	 * changes them, hence volatile.
	 */
	private volatile int status = 200;
	private volatile String contentType = "audio/mpeg";
	/**
	 * A count of zero makes await return at once, so by default the whole body is sent without
	 * pausing.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private Host host;
	private Activity activity;
	private final List<Intent> cacheBroadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// A length of -1 sends the status with no body, so error statuses carry only headers.
			exchange.sendResponseHeaders(status, status == 200 ? TRACK.length : -1);
			if (status == 200) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(TRACK, 0, BEFORE_GATE);
					out.flush();
					// Waits at most ten seconds; tearDown counts the latch down so a held handler
					// does not outlive the test.
					gate.await(10, TimeUnit.SECONDS);
					out.write(TRACK, BEFORE_GATE, TRACK.length - BEFORE_GATE);
				} catch (InterruptedException | java.io.IOException ignored) {
				}
			}
			exchange.close();
		});
		server.start();
		AudioCacheService.putCacheMap(AudioService.CACHE_FILENAME, null);
		host = new Host();
		// The launcher screen, which provides the context menu that the tests drive.
		activity = host.launch().get();
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ERROR);
		filter.addAction(AudioCacheService.BROADCAST_DELETED);
		filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Every cache broadcast lands in cacheBroadcasts in arrival order; tests clear it before
		// the step they check.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				cacheBroadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Releases a held handler before the server stops, so stop(0) does not race a blocked
		// write.
		gate.countDown();
		server.stop(0);
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class.getName());
	}

	/**
	 * Delivers the menu pick without running the main thread or services; choose adds a settle.
	 */
	private void select(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	private void choose(int group, int position) {
		select(group, position);
		host.settle();
	}

	/**
	 * Group 12 on row 1 is the download pick; waits until the item is DOWNLOADED.
	 */
	private void download() {
		choose(12, 1);
		assertTrue(host.waitFor(() -> cache().getCacheItem(URL).state == CacheItem.CacheState.DOWNLOADED));
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCacheAndTheMapIsSavedAndLoadedAgain() throws Exception {
		download();
		CacheItem item = cache().getCacheItem(URL);
		assertTrue(item.pinned);
		File file = new File(cache().getFilePath(URL));
		assertEquals(TRACK.length, file.length());
		// The map file is written after the download finishes, so its appearance is awaited rather
		// than checked at once.
		assertTrue(host.waitFor(() -> host.app.getFileStreamPath(AudioService.CACHE_FILENAME).exists()));

		// A fresh Host and a null map under the same name make the relaunched cache rely on the
		// saved file alone.
		AudioCacheService.putCacheMap(AudioService.CACHE_FILENAME, null);
		host = new Host();
		activity = host.launch().get();
		assertTrue(host.waitFor(() -> cache().isCached(URL)));
		assertEquals(file.getPath(), cache().getFilePath(URL));
	}

	@Test
	public void aDownloadedTrackPlaysFromTheCacheUntilItsFileIsGone() throws Exception {
		download();
		((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.settle();
		AudioService service = host.service(AudioService.class.getName());
		assertFalse(service.isStreaming());

		// With the file deleted, the relaunched cache drops the item's pin.
		new File(cache().getFilePath(URL)).delete();
		activity = host.launch().get();
		assertTrue(host.waitFor(() -> !cache().getCacheItem(URL).pinned));
	}

	@Test
	public void downloadAndPlayPlaysTheTrackOnceItArrives() {
		// Group 11 downloads and plays; success means the player holds a playlist whose current
		// index is row 1 and plays from a file, not a stream.
		choose(11, 1);
		AudioService service = host.service(AudioService.class.getName());
		assertTrue(host.waitFor(() -> service.getPlaylist() != null && service.getPlaylist().isCurrentIndex(1)));
		assertFalse(service.isStreaming());
	}

	@Test
	public void downloadAndPlayWhileThePlayerHoldsAnotherPlaylistPlaysOnceThisOneIsLoaded() {
		AudioService service = host.service(AudioService.class.getName());
		// The player holds a different, empty playlist, so the pick must first load the launcher's
		// three-track playlist.
		service.setPlaylist(new Playlist.PlaylistExpander("another screen", null).build());
		choose(11, 1);
		assertTrue(host.waitFor(() -> service.getPlaylist().size() == 3 && !service.isStopped()));
		// Host prepares every track after 100 ms, so 200 ms of main-looper time is enough for
		// playback to start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(service.isPlaying());
	}

	@Test
	public void cancellingARunningDownloadLeavesNoFile() {
		// A count of one holds the server after BEFORE_GATE bytes, keeping the item in
		// DOWNLOADING.
		gate = new CountDownLatch(1);
		select(12, 1);
		assertTrue(host.waitFor(() -> cache().getCacheItem(URL).state == CacheItem.CacheState.DOWNLOADING));
		android.app.NotificationManager notifications = (android.app.NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification shows 0 first, then the progress that the 2 MiB step reports.
		assertTrue(host.waitFor(() -> {
			android.app.Notification shown = org.robolectric.Shadows.shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return shown != null && shown.extras.getInt(android.app.Notification.EXTRA_PROGRESS) >= 2 * 1024 * 1024;
		}));
		android.app.Notification notification = org.robolectric.Shadows.shadowOf(notifications).getNotification(R.id.audio_download_notification);
		assertEquals("Downloading", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
		// The notification's maximum is the full 3,145,728-byte track length the server announces.
		assertEquals(TRACK.length, notification.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));
		// Read before cancelling, so the path can still be checked after the cancel.
		String path = cache().getFilePath(URL);
		// Group 13 cancels the running download.
		select(13, 1);
		assertTrue(host.waitFor(() -> cache().getCacheItem(URL).state == CacheItem.CacheState.CANCELLED));
		// Releasing the gate lets the server finish its write; the item must stay CANCELLED and no
		// file may appear afterwards.
		gate.countDown();
		host.settle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(URL).state);
		assertFalse(new File(path).exists());
	}

	@Test
	public void serverErrorAndRefusedTypeReachTheScreenAsErrors() {
		// A 404 and then a refused text/html type must each produce exactly one ERROR broadcast,
		// two in all.
		status = 404;
		choose(12, 1);
		assertTrue(host.waitFor(() -> cache().getCacheItem(URL).state == CacheItem.CacheState.ERROR));
		status = 200;
		contentType = "text/html";
		choose(12, 1);
		host.waitFor(() -> cacheBroadcasts.size() == 2);
		assertEquals(2, cacheBroadcasts.size());
		for (Intent error : cacheBroadcasts) assertEquals(AudioCacheService.BROADCAST_ERROR, error.getAction());
	}

	@Test
	public void deletingACachedFileRemovesItAndReportsIt() {
		download();
		File file = new File(cache().getFilePath(URL));
		cacheBroadcasts.clear();
		// Group 19 deletes the cached file.
		choose(19, 1);
		assertTrue(host.waitFor(() -> !cacheBroadcasts.isEmpty()));
		assertEquals(AudioCacheService.BROADCAST_DELETED, cacheBroadcasts.get(0).getAction());
		assertFalse(file.exists());
		assertFalse(cache().isCached(URL));
	}

	@Test
	public void aDeleteThatEndsAfterTheCacheServiceIsDestroyedIsStillReported() {
		download();
		File file = new File(cache().getFilePath(URL));
		cacheBroadcasts.clear();
		// The screen unbinds on stop, which destroys the only-bound cache service while the delete runs.
		select(19, 1);
		// Destroys the service directly while the delete runs; the DELETED broadcast must still
		// arrive.
		cache().onDestroy();
		assertTrue(host.waitFor(() -> !cacheBroadcasts.isEmpty()));
		assertEquals(AudioCacheService.BROADCAST_DELETED, cacheBroadcasts.get(0).getAction());
		assertFalse(file.exists());
	}

	@Test
	public void cacheMapRules() {
		List<CacheItem.CacheState> changes = new ArrayList<>();
		// A map on its own, with a listener that records each reported state.
		AudioCacheMap map = new AudioCacheMap(null);
		map.statusListener = (url, state) -> changes.add(state);
		assertFalse(map.isReady(URL));
		map.setState(URL, CacheItem.CacheState.QUEUED);
		// The repeated QUEUED is not reported again, so changes holds two states, not three.
		map.setState(URL, CacheItem.CacheState.QUEUED);
		map.setState(URL, CacheItem.CacheState.DOWNLOADING);
		assertEquals(List.of(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING), changes);
		assertTrue(map.isReady(URL));
		// A file path alone does not make the item cached; only setDownloaded(true) does.
		map.setFilePath(URL, map.getTempPath(URL));
		assertFalse(map.isCached(URL));
		map.setDownloaded(URL, true);
		assertTrue(map.isCached(URL));
		assertEquals(map.getTempPath(URL), map.getFilePath(URL));
		// The item's file name resolves to the same path as its URL.
		assertEquals(map.getFilePath(URL), map.getFilePath(map.getItem(URL).fileName));

		AudioCacheMap other = new AudioCacheMap(null);
		// mergeFrom carries the cached entry into a new, empty map.
		other.mergeFrom(map);
		assertTrue(other.isCached(URL));
		// The shared empty map answers any URL with NONE and the empty item.
		assertEquals(CacheItem.CacheState.NONE, AudioCacheMap.EMPTY_MAP.getState(URL));
		assertEquals(CacheItem.empty(), AudioCacheMap.EMPTY_MAP.getItem(URL));
	}

	@Test
	public void savingOnlyIfChangedSkipsAnUnchangedCache() {
		download();
		assertTrue(host.waitFor(() -> host.app.getFileStreamPath(AudioService.CACHE_FILENAME).exists()));
		File saved = host.app.getFileStreamPath(AudioService.CACHE_FILENAME);
		// Deleting the saved file shows whether each following save writes it again.
		saved.delete();
		host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
		host.settle();
		assertFalse(saved.exists());
		host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class));
		assertTrue(host.waitFor(saved::exists));
	}

	@Test
	public void fileDownloaderErrorPaths() throws Exception {
		List<Intent> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.ERROR");
		filter.addAction("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.DOWNLOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
		File target = new File(host.app.getCacheDir(), "track2.mp3");
		// No target path, so FileDownloader fails with "Invalid parameters".
		host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, URL));
		host.settle();
		assertEquals("Invalid parameters", results.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));

		// A 500 must name the status in its message and leave no file behind.
		status = 500;
		host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, URL)
				.putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath()));
		host.waitFor(() -> results.size() == 2);
		assertTrue(results.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("500"));
		assertFalse(target.exists());

		status = 200;
		contentType = "text/html";
		// The refused-types extra lists text/html, which the server now sends, so the message
		// names that type.
		ArrayList<String> refused = new ArrayList<>(List.of("text/html"));
		host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, URL)
				.putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath())
				.putStringArrayListExtra("com.belletix.laguwajibnasionalindonesia.extra.UNACCEPTABLE_MIME_TYPES", refused));
		host.waitFor(() -> results.size() == 3);
		assertTrue(results.get(2).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));

		// An existing 3-byte file with overwrite off is reported DOWNLOADED with no error, and its
		// 3 bytes are kept.
		java.nio.file.Files.write(target.toPath(), new byte[]{1, 2, 3});
		host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, URL)
				.putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath()).putExtra(AudioCacheService.EXTRA_OVERWRITE, false));
		host.waitFor(() -> results.size() == 4);
		assertEquals("com.belletix.laguwajibnasionalindonesia.FileDownloader.broadcast.DOWNLOADED", results.get(3).getAction());
		assertEquals(3, target.length());
		assertNull(results.get(3).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
	}
}
