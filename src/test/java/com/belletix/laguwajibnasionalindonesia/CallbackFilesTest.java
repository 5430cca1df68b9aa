/*
 * Checks that a screen's track-info step remembers a stream whose status page failed and does not
 * ask that server again. A local HttpServer answers /7.html with 404 and counts each hit in
 * requests. The test opens a screen through Host, picks the track-info menu entry twice, and
 * compares the hit count and the activity's lastBadHtml after each pick.
 */
package com.belletix.laguwajibnasionalindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** What the screens' callback files add to the screens' own track-info steps. */
@RunWith(RobolectricTestRunner.class)
public class CallbackFilesTest {
	private static final String STREAM = "http://localhost:8766/";
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Fixed port 8766, which STREAM must name; tearDown stops the server so the next test can
		// bind the port again.
		server = HttpServer.create(new InetSocketAddress("localhost", 8766), 0);
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			byte[] body = "Not found".getBytes("UTF-8");
			exchange.sendResponseHeaders(404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		AudioCacheService.putCacheMap(AudioService.CACHE_FILENAME, null);
		host = new Host();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Picks "track info" (context group 6) of a row and waits for the info dialog. */
	private Dialog trackInfo(Activity activity, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		// Fails unless a showing AlertDialog appears within Host's ten-second wait.
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void audio532617KeepsAFailedStreamAndDoesNotAskItsServerAgain() throws Exception {
		Audio532617 activity = (Audio532617) ScreensTest.open(host, "Audio 532617");
		Dialog dialog = trackInfo(activity, 2);
		assertEquals(1, requests.get());
		// The stored value is the stream's address, not the 404 body the server sent.
		assertEquals(STREAM, activity.lastBadHtml);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// removeDialog drops the activity's managed dialog 2, so the second pick builds a new
		// dialog instead of reshowing the old one.
		activity.removeDialog(2);

		trackInfo(activity, 2);
		// Still one hit, so the second pick was answered without contacting the server.
		assertEquals(1, requests.get());
	}
}
