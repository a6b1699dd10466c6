package com.garravel.characters;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a clip bundled with the app, a remote file or a live stream. */
public class AudioItem implements Parcelable {

	/** What a track is; the screens' R.array.*_track_types hold these names. */
	public enum TrackType {
		/** A file under the playlist's folder in the app's assets. */
		ASSET,
		/** A file at a URL, played from the network or from the cache once downloaded. */
		REMOTE,
		/** A stream at a URL, with no end and nothing to download. */
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	/** The asset's file name within the playlist's folder, or the track's URL; also its cache key. */
	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that is the same track as no other. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY && type == other.type && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Whether the track is a file that can be downloaded to the cache. */
	public boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	/** Whether the track lives at a URL, which is worth sharing along with its title. */
	public boolean isRemote() {
		return type != TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
