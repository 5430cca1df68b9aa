/*
 * Exercises the track info dialog that the launcher screen opens from its context menu. An
 * embedded HttpServer on localhost port 8766 plays the stream server: it serves /7.html with the
 * statusPage text, or a 404 when that is null, counts every request and holds each reply until the
 * release latch opens. setUp starts the server before it launches the activity, so the activity
 * can reach it from its first fetch. Each test selects a menu item with showTrackInfo, waits with
 * infoDialog and reads only visible fields with shown. The last test calls MetadataTask2.parse
 * directly without any UI.
 */
package com.belletix.laguwajibnasionalindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Track info from the launcher screen's context menu: an asset's tags, a live stream's server
 * status, failures and rotation; and the parsing of the stream server's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The first track's asset; its start offset inside the package is what the asset test keys its
	 * fake tags on.
	 */
	private static final String ASSET = "Audio532605/playlist_973729_495624_532605/track1.wav";
	private Host host;
	private ActivityController<? extends android.app.Activity> controller;
	private HttpServer server;
	/** The status page the stream server answers with; null answers 404. */
	private final AtomicReference<String> statusPage = new AtomicReference<>();
	/**
	 * Counts hits on the status page whether they answer 200 or 404, so a test can show that a
	 * failed fetch is not repeated.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * With a count of zero, await returns at once; the cancellation test swaps in a count of one
	 * to hold the reply back.
	 */
	private CountDownLatch release = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 8766), 0);
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			try {
				// The ten second timeout lets a reply out even if the latch is never opened. An
				// interrupt is ignored so that the response is still sent.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			String page = statusPage.get();
			byte[] body = (page != null ? page : "Not found").getBytes("UTF-8");
			// The exact body length is passed, so the server sends a fixed-length response rather
			// than a chunked one.
			exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		host = new Host();
		controller = host.launch();
	}

	@After
	public void tearDown() {
		// Opening the latch before stop lets a handler that is still waiting finish at once
		// instead of running into its timeout.
		release.countDown();
		server.stop(0);
		// Clears the file descriptor transform set by the asset test, so it does not carry over
		// into later tests.
		DataSource.reset();
	}

	private void showTrackInfo(int position) {
		// The item id is the list position and the group id is 6, which is how the activity
		// receives a track info choice. For example, position 2 selects the third track, the live
		// stream.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		controller.get().onContextItemSelected(item);
		host.settle();
	}

	/**
	 * The user closes the track info dialog with OK. Robolectric's showDialog prepares a dialog
	 * only when it creates it, where Android prepares it at every showing: dropping it here lets
	 * the next showing prepare it as Android would.
	 */
	private void closeInfo() {
		((AlertDialog) infoDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// Id 2 is the track info dialog, the same id the rotation test passes to showDialog.
		controller.get().removeDialog(2);
	}

	private Dialog infoDialog() {
		// The instanceof check is against the support AlertDialog, so a showing
		// android.app.ProgressDialog does not end the wait.
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String shown(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A GONE or INVISIBLE field reads as null, which lets tests assert that a field is hidden.
		// The id must exist in the dialog, or getVisibility throws.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTrackShowsItsTagsAndDescription() throws Exception {
		long offset = host.app.getAssets().openFd(ASSET).getStartOffset();
		// Every file descriptor the retriever receives becomes "asset@" plus its start offset. The
		// data source built from the same offset therefore matches the one the app sets for this
		// asset.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		DataSource tagged = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1945");

		showTrackInfo(0);
		Dialog dialog = infoDialog();
		String separator = System.getProperty("line.separator");
		// The title joins the name derived from the asset, a blank line and the tag's title, using
		// the platform line separator.
		assertEquals("Audio 532605 track 1" + separator + separator + "Tag title", shown(dialog, R.id.title_text));
		assertEquals("Tag artist", shown(dialog, R.id.artist_text));
		assertEquals("Tag album", shown(dialog, R.id.album_text));
		assertEquals("1945", shown(dialog, R.id.year_text));
		assertEquals("Audio 532605 track 1 description", shown(dialog, R.id.description_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void liveStreamShowsServerStatusAndAfterAFailedFetchThePlainDialogAtOnce() {
		// The fields are read in this order: current listeners, online flag, peak, maximum, unique
		// listeners, bitrate and song title. The commas after the sixth field stay in the title.
		statusPage.set("<html><body>5,1,10,100,3,128,Song, with a comma</body></html>");
		showTrackInfo(2);
		String status = shown(infoDialog(), R.id.shoutcast_text);
		assertTrue(status, status.contains("Stream is online") && status.contains("Listeners: 5 (3 unique)")
				&& status.contains("Peak listeners: 10") && status.contains("Max listeners: 100") && status.contains("Bitrate: 128 kbps"));
		assertTrue(shown(infoDialog(), R.id.title_text).endsWith("Song, with a comma"));
		closeInfo();

		// A null page makes the server answer 404, so this fetch fails.
		statusPage.set(null);
		showTrackInfo(2);
		Dialog dialog = infoDialog();
		assertNull(shown(dialog, R.id.shoutcast_text));
		// Two requests in all: the successful fetch and the failed one.
		assertEquals(2, requests.get());
		closeInfo();
		showTrackInfo(2);
		// After the failure, reopening the dialog makes no new request and shows the plain title
		// without a song.
		assertEquals(2, requests.get());
		assertEquals("Audio 532605 track 3", shown(infoDialog(), R.id.title_text));
	}

	@Test
	public void unreadableTrackShowsItsOwnTitleAndDescriptionAndTheProgressGoes() {
		// Port 8765 is not the test server's port. The retriever is told to throw for this URL, so
		// reading the track's tags fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/Audio532605/track2.mp3"), new IllegalArgumentException("unreadable"));
		showTrackInfo(1);
		Dialog dialog = infoDialog();
		assertEquals("Audio 532605 track 2", shown(dialog, R.id.title_text));
		assertEquals("Audio 532605 track 2 description", shown(dialog, R.id.description_text));
		assertNull(shown(dialog, R.id.artist_text));
		// Robolectric's removeDialog drops the dialog without dismissing it, as Android would.
		assertNull(shadowOf(controller.get()).getDialogById(3));
	}

	@Test
	public void aRotationWhileAnAssetsTrackInfoLoadsShowsTheTrackInsteadOfCrashing() {
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		// No settle here, so the load is still running when the state is saved below.
		controller.get().onContextItemSelected(item);
		Bundle state = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(controller.get(), state);
		// The rotated screen prepares its restored progress dialog before its playlist has loaded
		// again. Robolectric restores no managed dialog, so the test asks for it as Android would.
		Activity rotated = Robolectric.buildActivity(Audio532605.class, controller.get().getIntent()).setup(state).get();
		rotated.showDialog(3);
		assertEquals("Audio 532605 track 1", shown(infoDialog(), R.id.title_text));
	}

	@Test
	public void dialogSurvivesARotation() {
		// A status page without html or body tags still parses.
		statusPage.set("7,1,9,50,4,64,Song B");
		showTrackInfo(2);
		infoDialog();
		controller.recreate();
		host.settle();
		// Android shows a managed dialog again after a rotation; Robolectric's dialogs are not
		// managed by the activity, so the test asks for it as Android would.
		assertTrue(((Audio532605) controller.get()).showingTrackInfo);
		controller.get().showDialog(2);
		Dialog dialog = infoDialog();
		// The server's answer from before the rotation still fills the title and the status after
		// it.
		assertTrue(shown(dialog, R.id.title_text).endsWith("Song B"));
		assertTrue(shown(dialog, R.id.shoutcast_text).contains("Listeners: 7 (4 unique)"));
	}

	@Test
	public void cancellingTheProgressDropsTheFetch() {
		// The server now holds its reply until the latch is released below, which keeps the fetch
		// running while the progress dialog shows.
		release = new CountDownLatch(1);
		statusPage.set("1,1,1,1,1,1,Late song");
		showTrackInfo(2);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		progress.cancel();
		release.countDown();
		// Waiting for the request count makes sure the request reached the server before the test
		// settles and checks.
		host.waitFor(() -> requests.get() == 1);
		host.settle();
		// No info dialog replaces the cancelled progress dialog once the late answer arrives.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void serverAnswerParsing() {
		// A title containing a comma is kept whole from the seventh field onward.
		TrackInfo2 full = MetadataTask2.parse("<html><body>12,1,20,500,8,192,Artist - Title, Part 2</body></html>");
		assertEquals(12, full.currentListeners);
		assertEquals(1, full.online);
		assertEquals(20, full.peakListeners);
		assertEquals(500, full.maxListeners);
		assertEquals(8, full.uniqueListeners);
		assertEquals(192, full.bitrate);
		assertEquals("Artist - Title, Part 2", full.getSongTitle());

		// Missing fields default to zero and to an empty title, and body tags without html tags
		// are still found.
		TrackInfo2 partial = MetadataTask2.parse("<body>3,0</body>");
		assertEquals(3, partial.currentListeners);
		assertEquals(0, partial.online);
		assertEquals(0, partial.bitrate);
		assertEquals("", partial.getSongTitle());

		// Text that does not start with the numeric fields yields null rather than a partly filled
		// object.
		assertNull(MetadataTask2.parse("<html><body>Not a status page</body></html>"));
		assertNotNull(TrackInfo2.empty());
	}
}
