package com.garravel.characters;

/** A live stream's status, as its SHOUTcast server tells it on its "7.html" page. */
public class StreamInfo {

	/**
	 * empty() always returns this one instance: all counts are 0 and the title is "".
	 */
	private static final StreamInfo EMPTY = new StreamInfo("");

	public int currentListeners;
	/** 1 while the stream's source is on the air, 0 when it is not. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** In kbps. */
	public int bitrate;
	/**
	 * This may contain commas, since parse splits off only the first six fields.
	 */
	private final String songTitle;

	StreamInfo(String songTitle) {
		this.songTitle = songTitle;
	}

	/** No status: the one instance that stands for "nothing known". */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** The song on the air, "" when none is named. */
	public String getSongTitle() {
		return songTitle;
	}
}
