package com.belletix.laguwajibnasionalindonesia;

/**
 * What a metadata task found about a track: a live stream's server status (listeners, bitrate,
 * song title) or a file's tags (title, artist, album, year). {@link #empty()} stands for none.
 */
public class TrackInfo2 {
	private static final TrackInfo2 EMPTY = new TrackInfo2();

	/** Non-zero when the stream is online. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	/** Tags of a file track, "" when none. */
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";

	String songTitle = "";

	/** The shared instance meaning "no metadata"; compare by identity. */
	public static TrackInfo2 empty() {
		return EMPTY;
	}

	/** The song the stream is playing, or a file's title tag; "" when none. */
	public String getSongTitle() {
		if (songTitle != null && songTitle.length() > 0) return songTitle;
		return title != null ? title : "";
	}
}
