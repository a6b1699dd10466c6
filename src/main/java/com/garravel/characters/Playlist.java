package com.garravel.characters;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks, with the current one, the order they play in and the repeat and shuffle modes.
 * Playlists are rebuilt and reloaded as new objects: two of them are the same playlist when their ids match.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Where the tracks come from: the screen's own arrays. */
	public enum PlaylistSource {
		AUTOMATIC
	}

	/** Why the playlist moves on: the listener asked, or the current track came to its end. */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	private static final Random random = new Random();

	/** The screen's class name. */
	public String id;
	/** The playlist's name: its folder in the app's assets. */
	public String name;
	/** The assets folder that ASSET tracks are in. */
	public String folder;
	public String description;
	public String imageUrl;
	public String author;
	public String category;
	public String tag;
	public String creator;
	public String title;
	public String language;
	public String version;
	public String info;
	public String options;
	public String extras;
	public String flags;
	public String metadata;
	public String baseUrl;
	public String createdAt;
	public String iconUrl;
	public String subtitle;
	/** The arrays' entries that an expanded playlist's tracks were made from. */
	public String[] fileList, titleList, descriptionList, trackTypeList;
	public String lastModified;
	public String location;
	public String origin;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state when the playlist was last handed over or saved. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** The shuffled order, as item indexes; null until shuffled. */
	private int[] order;

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/** Whether the screen's arrays hold tracks, which its playlist manager then expands into a playlist. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		Resources res = context.getResources();
		return res.getStringArray(trackTypesRes).length > 0 && res.getStringArray(trackFilesRes).length > 0;
	}

	/** Called before a screen merges its playlist into the player's; playlists share no state to check. */
	public static void checkState() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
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

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/** The key of item index: its asset file name or URL. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. When the current track ended and repeats, it stays. At the end of
	 * the order it wraps round when repeating all tracks; otherwise it stays where it is and returns false.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (currentIndex == -1) {
			currentIndex = trackAt(0);
			return true;
		}
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		if (position == items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** Moves to the previous track in play order; at the start it wraps round only when repeating all tracks. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		if (currentIndex == -1) {
			currentIndex = trackAt(0);
			return true;
		}
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** Deals a new random play order, which starts with the current track. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes, random);
		if (indexes.remove((Integer) currentIndex)) {
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/** Whether other is the same playlist, perhaps rebuilt or reloaded. */
	public boolean isSame(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** Whether other is this very object. */
	public boolean matches(Object other) {
		return this == other;
	}

	private int trackAt(int position) {
		return shuffledOrder() == null ? position : order[position];
	}

	private int positionOf(int index) {
		int[] shuffled = shuffledOrder();
		for (int position = 0; shuffled != null && position < shuffled.length; position++) {
			if (shuffled[position] == index) {
				return position;
			}
		}
		return index;
	}

	/** The order to play in when shuffling, dealt on first use; null when playing in sequence. */
	private int[] shuffledOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return null;
		}
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order;
	}

	private static String entry(String[] values, int i) {
		return i < values.length ? values[i] : "";
	}

	/** The tracks that the screen's arrays describe, one a file; null when cancelled part way. */
	static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] trackTypeNames,
			Cancellable cancellation) {
		List<AudioItem> tracks = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			if (cancellation != null && cancellation.isCancelled()) {
				return null;
			}
			tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), i < trackTypeNames.length
					? AudioItem.TrackType.valueOf(trackTypeNames[i]) : AudioItem.TrackType.ASSET));
		}
		return tracks;
	}

	/** Builds a screen's playlist from its arrays (or an empty one, for its playlist manager to expand). */
	public static class PlaylistBuilder {

		/** The assets folder of the screen's tracks. */
		public String assetPath;
		/** The screen's class name, which becomes the playlist's id. */
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int trackTypesRes) {
			Resources res = context.getResources();
			items.addAll(tracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes), null));
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = ownerClassName;
			playlist.name = assetPath;
			playlist.folder = assetPath;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Expands a playlist (its id and name, which is its folder) into one with the tracks of the screen's arrays,
	 * on a playlist manager's thread; cancel() stops it from the main thread.
	 */
	public static class PlaylistExpander implements Cancellable {

		public String description;
		public String imageUrl;
		public String author;
		public String category;
		public String tag;
		public String creator;
		public String title;
		public String language;
		public String version;
		public String info;
		public String options;
		public String extras;
		public String flags;
		public String metadata;
		public String baseUrl;
		public String createdAt;
		public String iconUrl;
		public String subtitle;
		/** Entries the expanded playlist starts with, before the ones addTracks is given. */
		public String[] baseFiles, baseTitles, baseDescriptions, baseTrackTypes;
		public String lastModified;
		public String location;
		public String origin;
		private final String id;
		private final String name;
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private List<AudioItem> items;
		private String[] files, titles, descriptions, trackTypeNames;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypeNames) {
			started = true;
			running = true;
			try {
				if (baseFiles != null) {
					files = join(baseFiles, files);
					titles = join(baseTitles, titles);
					descriptions = join(baseDescriptions, descriptions);
					trackTypeNames = join(baseTrackTypes, trackTypeNames);
				}
				this.files = files;
				this.titles = titles;
				this.descriptions = descriptions;
				this.trackTypeNames = trackTypeNames;
				items = tracks(files, titles, descriptions, trackTypeNames, this);
			} finally {
				running = false;
			}
			return this;
		}

		/** The expanded playlist; null when cancelled. */
		public Playlist build() {
			if (cancelled || items == null) {
				return null;
			}
			Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.name = name;
			playlist.folder = name;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.category = category;
			playlist.tag = tag;
			playlist.creator = creator;
			playlist.title = title;
			playlist.language = language;
			playlist.version = version;
			playlist.info = info;
			playlist.options = options;
			playlist.extras = extras;
			playlist.flags = flags;
			playlist.metadata = metadata;
			playlist.baseUrl = baseUrl;
			playlist.createdAt = createdAt;
			playlist.iconUrl = iconUrl;
			playlist.subtitle = subtitle;
			playlist.fileList = files;
			playlist.titleList = titles;
			playlist.descriptionList = descriptions;
			playlist.trackTypeList = trackTypeNames;
			playlist.lastModified = lastModified;
			playlist.location = location;
			playlist.origin = origin;
			return playlist;
		}

		private static String[] join(String[] base, String[] more) {
			if (base == null) {
				return more;
			}
			String[] all = Arrays.copyOf(base, base.length + more.length);
			System.arraycopy(more, 0, all, base.length, more.length);
			return all;
		}

		@Override
		public void cancel() {
			cancelled = true;
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files. Reading has two steps: load() reads the file
	 * and the time it was saved, readPlaylist() rebuilds the playlist. Setting state to CANCELLED stops it.
	 */
	public static class PlaylistLoader {

		public enum LoadState {
			PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED
		}

		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded playlist was saved, in ms since the epoch. */
		public long timestamp;
		private final Playlist playlist;
		private JSONObject saved;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the saved playlist; FileNotFoundException when none was saved. */
		public void load(Context context, String filename) throws IOException {
			if (!enter(LoadState.LOADING)) {
				return;
			}
			try (InputStream in = context.openFileInput(filename)) {
				saved = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				timestamp = saved.getLong("timestamp");
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		/** The playlist that load() read; null when cancelled. */
		public Playlist readPlaylist(Context context) {
			if (saved == null || isCancelled()) {
				return null;
			}
			try {
				JSONArray tracks = saved.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
							track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.album = track.optString("album", null);
					item.artist = track.optString("artist", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist result = new Playlist(items);
				result.id = saved.getString("id");
				result.name = saved.optString("name", null);
				result.folder = saved.optString("folder", null);
				result.description = saved.optString("description", null);
				result.imageUrl = saved.optString("imageUrl", null);
				result.author = saved.optString("author", null);
				result.category = saved.optString("category", null);
				result.tag = saved.optString("tag", null);
				result.creator = saved.optString("creator", null);
				result.title = saved.optString("title", null);
				result.language = saved.optString("language", null);
				result.version = saved.optString("version", null);
				result.info = saved.optString("info", null);
				result.options = saved.optString("options", null);
				result.extras = saved.optString("extras", null);
				result.flags = saved.optString("flags", null);
				result.metadata = saved.optString("metadata", null);
				result.baseUrl = saved.optString("baseUrl", null);
				result.createdAt = saved.optString("createdAt", null);
				result.iconUrl = saved.optString("iconUrl", null);
				result.subtitle = saved.optString("subtitle", null);
				result.lastModified = saved.optString("lastModified", null);
				result.location = saved.optString("location", null);
				result.origin = saved.optString("origin", null);
				result.source = PlaylistSource.valueOf(saved.getString("source"));
				result.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(saved.getString("shuffleMode"));
				result.playerState = AudioService.PlaybackState.valueOf(saved.getString("playerState"));
				result.setCurrentIndex(saved.getInt("currentIndex"));
				JSONArray order = saved.optJSONArray("order");
				if (order != null) {
					result.order = new int[order.length()];
					for (int i = 0; i < order.length(); i++) {
						result.order[i] = order.getInt(i);
					}
				}
				enter(LoadState.FINISHED);
				return isCancelled() ? null : result;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				return null;
			}
		}

		/** Writes the playlist given to the constructor, stamped with the time now. */
		public void save(Context context, String filename) throws IOException {
			if (!enter(LoadState.SAVING)) {
				return;
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
				enter(LoadState.FINISHED);
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Unwritable playlist " + filename, e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", System.currentTimeMillis());
			json.put("id", playlist.id);
			json.putOpt("name", playlist.name);
			json.putOpt("folder", playlist.folder);
			json.putOpt("description", playlist.description);
			json.putOpt("imageUrl", playlist.imageUrl);
			json.putOpt("author", playlist.author);
			json.putOpt("category", playlist.category);
			json.putOpt("tag", playlist.tag);
			json.putOpt("creator", playlist.creator);
			json.putOpt("title", playlist.title);
			json.putOpt("language", playlist.language);
			json.putOpt("version", playlist.version);
			json.putOpt("info", playlist.info);
			json.putOpt("options", playlist.options);
			json.putOpt("extras", playlist.extras);
			json.putOpt("flags", playlist.flags);
			json.putOpt("metadata", playlist.metadata);
			json.putOpt("baseUrl", playlist.baseUrl);
			json.putOpt("createdAt", playlist.createdAt);
			json.putOpt("iconUrl", playlist.iconUrl);
			json.putOpt("subtitle", playlist.subtitle);
			json.putOpt("lastModified", playlist.lastModified);
			json.putOpt("location", playlist.location);
			json.putOpt("origin", playlist.origin);
			json.put("source", playlist.source.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("playerState", playlist.playerState.name());
			json.put("currentIndex", playlist.currentIndex);
			if (playlist.order != null) {
				JSONArray order = new JSONArray();
				for (int index : playlist.order) {
					order.put(index);
				}
				json.put("order", order);
			}
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("type", item.type.name());
				track.putOpt("album", item.album);
				track.putOpt("artist", item.artist);
				track.putOpt("year", item.year);
				tracks.put(track);
			}
			json.put("items", tracks);
			return json;
		}

		/** Moves to a new state unless cancelled; false when cancelled. */
		private boolean enter(LoadState next) {
			synchronized (this) {
				if (state == LoadState.CANCELLED) {
					return false;
				}
				state = next;
				return true;
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}
	}
}
