package com.belletix.laguwajibnasionalindonesia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address (an asset name, or a URL), its texts and its type.
 */
public class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String url;
	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	public TrackType type;

	public AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		url = in.readString();
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		type = TrackType.valueOf(in.readString());
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file, which can be downloaded into the cache. */
	public boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	/** True when the address is a web URL that means something to someone else. */
	public boolean hasUrl() {
		return !isAsset() && url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && url != null && url.equals(other.url)
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
