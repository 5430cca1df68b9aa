/*
 * Drives the launcher screen like a user would, through clicks, row taps, menu items and the seek
 * bar, and checks the AudioService state and the views it updates. Each test gets a freshly
 * launched activity from Host in setUp. It then moves the main looper's fake clock with pass so
 * that timed work happens before it asserts: the elapsed-time label, the blinking while paused,
 * and a track playing to its end. The helpers read views by id and look up the running service
 * from Host by class name.
 */
package com.belletix.laguwajibnasionalindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Playback on the launcher screen through the real AudioService, as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Data-source key for the live stream's address. The failure test registers a prepare
	 * exception under this key so that ShadowMediaPlayer fails the track that uses it.
	 */
	private static final String STREAM_URL = "http://localhost:8766/";
	private Host host;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// launch returns an ActivityController, and get() gives the started activity that every
		// helper reads from.
		activity = host.launch().get();
	}

	/** Lets the given time pass on the main thread's clock. */
	private void pass(long millis) {
		host.settle();
		// Fake time moves by exactly millis here. The settle calls run on both sides of this jump,
		// so pass(0) only settles and does not move the clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private AudioService service() {
		// The service is fetched by class name on every call and never kept in a field, so each
		// assertion sees the instance Host holds at that moment.
		return host.service(AudioService.class.getName());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Each click is followed by 200 ms of fake time, which gives the service and the views
		// that step to react before the caller asserts.
		pass(200);
	}

	private View row(int position) {
		// getChildAt counts the laid-out children of the list, so position means the on-screen
		// row.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
	}

	@Test
	public void playStartsTheFirstTrackAndShowsItsState() {
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals("Audio 532605 track 1", text(R.id.track_title));
		// A total of "0:10" shows the first track's duration formatted as minutes and seconds.
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertNotNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());
		pass(2000);
		// After 2000 ms of fake time the elapsed label reads "0:02", so it follows the player's
		// position in whole seconds.
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void tappingARowPlaysThatTrack() {
		row(1).performClick();
		pass(200);
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		assertTrue(service().isPlaying());
		// The track at index 1 is played as a stream, as isStreaming reports.
		assertTrue(service().isStreaming());
	}

	@Test
	public void pauseResumesWhereItWasAndStopResets() {
		click(R.id.play);
		pass(3000);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service().getState());
		int pausedAt = service().getPosition();
		View time = activity.findViewById(R.id.time_current);
		pass(500);
		// While paused, the elapsed-time label blinks. Two samples taken 500 ms apart must show
		// different visibility.
		int blink = time.getVisibility();
		pass(500);
		assertTrue(blink != time.getVisibility());
		pass(1000);
		// A further second of fake time leaves the position where the pause put it.
		assertEquals(pausedAt, service().getPosition());
		click(R.id.play);
		assertTrue(service().isPlaying());
		// The check uses >= rather than ==, because the 200 ms pass after the click can already
		// have moved the resumed position forward.
		assertTrue(service().getPosition() >= pausedAt);

		// Stop sits in the options menu, so it is sent through onOptionsItemSelected with a
		// RoboMenuItem carrying its id instead of a view click.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		pass(200);
		assertTrue(service().isStopped());
		assertEquals("0:00", text(R.id.time_current));
		// Stopping resets the elapsed label to "0:00" and empties the title.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void tappingAnotherRowWhilePausedPlaysThatTrackFromItsStart() {
		click(R.id.play);
		pass(3000);
		click(R.id.pause);
		row(2).performClick();
		pass(200);
		assertTrue(service().isPlaying());
		assertEquals("Audio 532605 track 3", text(R.id.track_title));
		// A position under 3000 shows the newly tapped track starts from its beginning and not
		// from the 3000 ms where the paused track stood.
		assertTrue(service().getPosition() < 3000);
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylistAndTheEndStops() {
		click(R.id.play);
		click(R.id.next);
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, service().getPlaylist().getCurrentIndex());
		click(R.id.prev);
		// Previous on the first track stays at index 0 under the default repeat mode; it does not
		// wrap.
		assertEquals(0, service().getPlaylist().getCurrentIndex());

		row(2).performClick();
		// The 200 ms of the tap plus Host.TRACK_MILLIS lets row 2, the last track, play to its
		// end. With the default repeat mode the service then stops instead of wrapping to the
		// first track.
		pass(200 + Host.TRACK_MILLIS);
		assertTrue(service().isStopped());
	}

	@Test
	public void seekBarSeeksThePlayer() {
		click(R.id.play);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser set to true, as a drag would call it.
		// Progress 6000 then shows as "0:06".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		pass(0);
		assertEquals(6000, service().getPosition());
		assertEquals("0:06", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChangeTheModesAndSurviveARestart() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		// The repeat indicator had set "current song". The menu choice that follows replaces it,
		// so the expected final mode is ALL_TRACKS.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		click(R.id.play);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		// Relaunching creates a new activity. Its menu must show the modes chosen before, which
		// proves they outlive the old activity.
		activity = host.launch().get();
		android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(activity);
		// Both create and prepare are run on a hand-built MenuBuilder, as the framework would run
		// them, before the check states are read.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void goToCurrentTrackNeedsATrackThatPlays() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		// Clearing the toasts here means a null latest toast below proves the second request
		// showed none.
		ShadowToast.reset();
		click(R.id.play);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
		Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// The AutoPlayTrack extra set to 2 makes the launch start the track at index 2 by itself.
		activity = host.launch(intent.putExtra("AutoPlayTrack", 2)).get();
		pass(200);
		assertEquals(2, service().getPlaylist().getCurrentIndex());
		assertTrue(service().isPlaying());
	}

	@Test
	public void aRotationAfterStopDoesNotStartTheAutoPlayTrackAgain() throws Exception {
		Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		ActivityController<? extends Activity> controller = host.launch(intent.putExtra("AutoPlayTrack", 2));
		activity = controller.get();
		pass(200);
		assertTrue(service().isPlaying());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		pass(200);
		assertTrue(service().isStopped());

		// recreate runs the lifecycle again with the same intent, which still carries
		// AutoPlayTrack 2. The service must nevertheless stay stopped.
		controller.recreate();
		activity = controller.get();
		pass(200);
		assertTrue(service().isStopped());
	}

	@Test
	public void aTrackThatFailsToPrepareShowsTheError() throws Exception {
		// Preparing the stream's data source throws, and row 2 is the track that uses it, so its
		// title turns into the error text.
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM_URL), new IOException("no answer"));
		row(2).performClick();
		pass(200);
		assertEquals("Unable to play Audio 532605 track 3", text(R.id.track_title));

		File file = host.app.getFileStreamPath("Audio532605_playlist.json");
		String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// The saved playlist is rewritten so that track 1 names a file that does not exist. The
		// relaunch reads this file, so row 0 now fails as well, through a missing file instead of
		// a failing stream.
		Files.write(file.toPath(), saved.replace("track1.wav", "missing.wav").getBytes("UTF-8"));
		activity = host.launch().get();
		row(0).performClick();
		pass(200);
		assertEquals("Unable to play Audio 532605 track 1", text(R.id.track_title));
	}
}
