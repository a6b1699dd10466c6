package com.garravel.characters;

/** A stream's status as the track-info dialog shows it. Only what compiles: the track-info work comes with its own issue. */
public class TrackInfo2 {

	private static final TrackInfo2 NONE = new TrackInfo2();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	/** No status. */
	public static TrackInfo2 none() {
		return NONE;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
