package com.belletix.laguwajibnasionalindonesia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks: loads a {@link TrackInfo2} off the main thread from one
 * parameter and hands it to a {@link Listener}, or {@link TrackInfo2#empty()} and the exception
 * when loading failed. A cancelled task reports nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo2> {
	/** Receives the result on the main thread. */
	public interface Listener {
		/**
		 * @param html the stream whose status page was asked for (stream task only, else null)
		 * @param trackInfo the metadata, or {@link TrackInfo2#empty()} on failure
		 * @param exception the failure, or null
		 */
		void onResult(String html, TrackInfo2 trackInfo, Exception exception);
	}

	private final Listener listener;
	private Exception exception;
	/** The stream whose status page a subclass asked for, passed on to the listener. */
	protected String html;

	protected MetadataTask(Listener listener) {
		this.listener = listener;
	}

	/** A listener that hands a tag task's result to a {@link TrackInfoCallback}, null on failure. */
	static Listener listener(final TrackInfoCallback callback) {
		return new Listener() {
			@Override
			public void onResult(String html, TrackInfo2 trackInfo, Exception exception) {
				callback.onTrackInfo(exception == null ? trackInfo : null);
			}
		};
	}

	/** Loads the metadata of the one parameter; throws on failure. */
	protected abstract TrackInfo2 load(Params param) throws Exception;

	@SafeVarargs
	@Override
	protected final TrackInfo2 doInBackground(Params... params) {
		try {
			if (params == null || params.length == 0 || params[0] == null) {
				throw new IllegalArgumentException("No source given");
			}
			return load(params[0]);
		} catch (Exception e) {
			exception = e;
			return TrackInfo2.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo2 trackInfo) {
		if (listener != null && !isCancelled()) {
			listener.onResult(html, trackInfo, exception);
		}
	}

	/** Reads the title, artist, album and year tags of a retriever whose source is set. */
	static TrackInfo2 readTags(MediaMetadataRetriever retriever) {
		TrackInfo2 info = new TrackInfo2();
		info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	/** Releases a retriever (release() throws IOException from Android 10 on). */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception ignored) {
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value.trim() : "";
	}
}
