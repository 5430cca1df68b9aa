/*
 * Builds small playlists directly through Playlist.PlaylistExpander and checks how advance,
 * previous and shuffle move the current index. No views or services take part. Each test sets a
 * repeat or shuffle mode, places the index with setCurrentIndex, and reads getCurrentIndex after
 * each step. The return value of advance tells whether a next track exists under the current
 * rules.
 */
package com.belletix.laguwajibnasionalindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The advance rules that playback rests on: the three repeat modes at the ends of the list, and
 * the shuffled order.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	/**
	 * The track files are named t0.wav, t1.wav and so on. The other three arrays passed to
	 * addTracks are empty.
	 */
	private static Playlist playlist(int tracks, Playlist.RepeatMode repeatMode) {
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++) files[i] = "t" + i + ".wav";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("key", "title");
		expander.repeatMode = repeatMode;
		return expander.addTracks(files, new String[0], new String[0], new String[0]).build();
	}

	@Test
	public void repeatOffStopsAtTheEndAndAtTheStart() {
		Playlist playlist = playlist(3, Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		// With repeat off, advancing from the last index returns false for both a completed track
		// and a manual skip, and the index stays at 2.
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		// With repeat off, previous from index 0 stays at 0.
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void repeatAllWrapsBothWays() {
		Playlist playlist = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		// Under ALL_TRACKS a completed last track wraps from 2 to 0, and previous from 0 wraps
		// back to 2.
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void repeatOneReplaysAnEndedTrackButMovesOnManually() {
		Playlist playlist = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		playlist.setCurrentIndex(1);
		// Under ONE_TRACK a COMPLETED advance keeps index 1 so the same track plays again, while a
		// MANUAL advance still moves on to 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceStartingFromTheCurrentOne() {
		Playlist playlist = playlist(20, Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(7);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// shuffle() runs after the mode and index are set. The expected order begins at the
		// current track 7.
		playlist.shuffle();
		Set<Integer> visited = new HashSet<>();
		visited.add(playlist.getCurrentIndex());
		while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			assertTrue(visited.add(playlist.getCurrentIndex()));
		}
		// Twenty distinct indices, the start included, mean every track was reached exactly once
		// before advance returned false.
		assertEquals(20, visited.size());
	}

	@Test
	public void aPlaylistSetToShuffleAfterItIsBuiltPlaysInADrawnOrder() {
		Playlist playlist = playlist(20, Playlist.RepeatMode.OFF);
		// Here the mode is set without calling shuffle(), yet advance must still follow a drawn
		// order.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(0);
		List<Integer> played = new ArrayList<>();
		while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) played.add(playlist.getCurrentIndex());
		assertEquals(19, new HashSet<>(played).size());
		// From index 0, the other 19 tracks are each played once, and the order differs from its
		// sorted form, so it is not plain ascending order.
		assertNotEquals(played, played.stream().sorted().collect(java.util.stream.Collectors.toList()));
	}

	@Test
	public void nothingChosenStartsAtTheFirstTrackOfThePlayOrder() {
		Playlist playlist = playlist(2, Playlist.RepeatMode.OFF);
		assertEquals(-1, playlist.getCurrentIndex());
		// A new playlist has index -1 (nothing chosen). A MANUAL advance picks the first entry of
		// the play order, which is 0 because nothing is shuffled.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
	}
}
