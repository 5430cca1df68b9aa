package com.belletix.laguwajibnasionalindonesia;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, its play order (shuffled or not) and its
 * repeat mode. PlaylistExpander builds one from a screen's resource arrays; PlaylistLoader saves
 * it to and loads it from a JSON file in the app's private files.
 */
public class Playlist {
	private static final String TAG = "Playlist";
	private static final Random random = new Random();

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	/** Why the playlist moves on: the user asked for it, or the current track came to its end. */
	public enum AdvanceReason {MANUAL, COMPLETED}

	public enum ExpandMode {AUTOMATIC, MANUAL}

	/** The key that names the playlist; it is also the asset folder of its tracks. */
	public String id;
	public String title;
	public String description;
	public String imageUrl;
	public String link;
	public String author;
	public String folder;
	public String activityClassName;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Play order: positions in items, shuffled in SHUFFLE mode. */
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex = -1;
	/** Whether shuffle() drew the play order; a playlist set to SHUFFLE without one draws it on its first move. */
	private boolean shuffled;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		for (int i = 0; i < items.size(); i++) order.add(i);
	}

	/** Logged once before a freshly loaded playlist is lined up with the service's. */
	public static void prepare() {
		Log.d(TAG, "lining up the service's playlist");
	}

	/**
	 * True when the screen's track types name any remote track: such a playlist is built by its
	 * manager, saved, and expanded again on refresh.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.valueOf(types[i]) != TrackType.ASSET) return true;
		}
		return false;
	}

	/** Same playlist: the same id. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same playlist object. */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/** Shares its track list and play order with the other playlist, so one shuffle serves both. */
	public boolean hasSameTracks(Playlist other) {
		return other != null && other.items == items && other.order == order;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) return i;
		}
		return -1;
	}

	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A track that ended is played again in ONE_TRACK
	 * mode; past the last track the order starts over in ALL_TRACKS mode (and on a manual move in
	 * ONE_TRACK mode), and otherwise the playlist stays where it is and false is returned.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) shuffle();
		if (currentIndex == -1) {
			currentIndex = orderAt(0);
			return true;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) return true;
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode == RepeatMode.OFF) return false;
			position = 0;
		}
		currentIndex = orderAt(position);
		return true;
	}

	/** Moves to the previous track in play order; from the first, to the last unless repeat is off. */
	public void previous() {
		if (items.isEmpty()) return;
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) shuffle();
		int position = positionOf(currentIndex) - 1;
		if (position < 0) position = (repeatMode == RepeatMode.OFF ? 0 : items.size() - 1);
		currentIndex = orderAt(position);
	}

	/** Draws a new random play order that starts with the current track. */
	public void shuffle() {
		Collections.shuffle(order, random);
		shuffled = true;
		if (currentIndex != -1) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	/** The track at a position of the play order, which is the list's own order unless shuffled. */
	private int orderAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	private int positionOf(int index) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
	}

	/**
	 * Builds a playlist from the tracks of a screen's four resource arrays.
	 */
	public static class PlaylistExpander {
		private enum State {PENDING, RUNNING, DONE}

		public String key;
		public String title;
		public String description;
		public String imageUrl;
		public String link;
		public String author;
		public String activityClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String key, String title) {
			this.key = key;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/** Adds one track per file; a missing title, description or type is "" or ASSET. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			for (int i = 0; i < files.length && !cancelled; i++) {
				String title = i < titles.length ? titles[i] : "";
				String description = i < descriptions.length ? descriptions[i] : "";
				TrackType type = i < types.length ? TrackType.valueOf(types[i]) : TrackType.ASSET;
				tracks.add(new AudioItem(files[i], title, description, type));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(key, new ArrayList<>(tracks));
			playlist.title = title;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.author = author;
			playlist.folder = key;
			playlist.activityClassName = activityClassName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			state = State.DONE;
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Reads and writes a playlist file: load() reads the file and its timestamp, getPlaylist()
	 * builds the playlist from it, save() writes one.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; throws FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				InputStream in = new FileInputStream(context.getFileStreamPath(filename));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					while (state != LoaderState.CANCELLED && (count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				if (state == LoaderState.CANCELLED) return;
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			}
		}

		/** Builds the playlist from the file that load() read. */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					AudioItem item = new AudioItem(object.getString("url"), object.optString("title"),
							object.optString("description"), TrackType.valueOf(object.getString("type")));
					item.album = object.optString("album");
					item.artist = object.optString("artist");
					item.year = object.optString("year");
					items.add(item);
				}
				playlist = new Playlist(json.getString("id"), items);
				playlist.title = json.optString("title", null);
				playlist.description = json.optString("description", null);
				playlist.imageUrl = json.optString("imageUrl", null);
				playlist.link = json.optString("link", null);
				playlist.author = json.optString("author", null);
				playlist.folder = json.optString("folder", null);
				playlist.activityClassName = json.optString("activityClassName", null);
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.setCurrentIndex(json.getInt("currentIndex"));
				state = LoaderState.DONE;
				return playlist;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist", e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject object = new JSONObject();
				object.put("timestamp", System.currentTimeMillis());
				object.put("id", playlist.id);
				object.put("title", playlist.title);
				object.put("description", playlist.description);
				object.put("imageUrl", playlist.imageUrl);
				object.put("link", playlist.link);
				object.put("author", playlist.author);
				object.put("folder", playlist.folder);
				object.put("activityClassName", playlist.activityClassName);
				object.put("shuffleMode", playlist.shuffleMode.name());
				object.put("repeatMode", playlist.repeatMode.name());
				object.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
				}
				object.put("items", array);
				FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
				try {
					out.write(object.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unable to write playlist " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
