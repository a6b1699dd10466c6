/*
 * Runs playlist loading, expanding and saving as queued background work in an IntentService, and
 * announces each result through local broadcasts. Each request sets a status that is kept both in
 * a volatile field and in private shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read it from any component without a service instance. The loaded or
 * expanded playlist is held in one static field that the expand and save actions read, so a load
 * must succeed before they have anything to work on. Cancel requests are acted on in
 * onStartCommand, ahead of the queue, by flagging the loader and expander in flight.
 */
package com.garravel.characters;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio61533_PlaylistManager extends IntentService {

	/**
	 * Shared start of the action and broadcast names below, for receivers that filter on it.
	 */
	public static String getActionPrefix() {
		return "com.garravel.characters.Audio61533.PlaylistManager."; }

	private static final String action					= "com.garravel.characters.Audio61533.PlaylistManager.action.";
	private static final String ACTION_LOAD_PLAYLIST	= action + "LOAD";
	private static final String ACTION_EXPAND_PLAYLIST	= action + "EXPAND";
	private static final String ACTION_SAVE_PLAYLIST	= action + "SAVE";
	private static final String ACTION_CANCEL_LOADING	= action + "CANCEL";

	private static final String BROADCAST_PREFIX				= "com.garravel.characters.Audio61533.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR					= BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX				= "com.garravel.characters.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME				= EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME	= "com.garravel.characters.Audio61533.PlaylistManager";
	private static final String PREF_STATUS			= "STATUS";

	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so a saved
	 * playlist of any age is accepted; the one-day default in onHandleIntent only applies when the
	 * extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio61533_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return load;
	}

	/**
	 * Static so it outlives a single request within the process; load and expand replace it, and
	 * save reads it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { Audio61533_PlaylistManager.currentPlaylist = playlist; }

	/**
	 * Counts EXPANDING as loading, and isSaving also counts it, because an expand can end with a
	 * save.
	 */
	static boolean isLoading(final ContextWrapper caller) {
		final PlaylistStatus status = getStatus(caller);
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isExpanding(final ContextWrapper caller) {
		return PlaylistStatus.EXPANDING.equals(getStatus(caller));
	}

	static boolean isSaving(final ContextWrapper caller) {
		final PlaylistStatus status = getStatus(caller);
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	/**
	 * Reads the last status written by setStatus and stays UNKNOWN when none is stored. valueOf
	 * needs the stored text to be an exact constant name, which setStatus provides by writing
	 * name().
	 */
	private static PlaylistStatus getStatus(final ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = caller.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set by a cancel request; checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;

	public Audio61533_PlaylistManager() {
		super("Audio61533_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone so a write in progress is not marked
		// cancelled; otherwise an active loader is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				// Stored before any work so isLoading is already true for callers while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long timeLimitMS = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, timeLimitMS);
					// Cancellation wins over the result: if any flag was raised during the load,
					// the playlist is discarded and an error broadcast carries CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status extra carries whatever loadPlaylist last set, such as STALE
						// or NOT_FOUND, or still LOADING if the loader reported failure without
						// throwing.
						if (playlist == null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							// Published before the broadcast so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once so the rest of this branch works on one playlist.
				Playlist currentPlaylist = Audio61533_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String currPLID = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					// A missing extra defaults to 0, which is not a valid resource ID, so
					// getStringArray below would throw; callers must supply all four arrays.
					final int filesResID = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename with the flag set still
					// passes here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Starts from the current playlist's id and name and copies its
							// category, origin, description and extras, then appends tracks built
							// from the four parallel arrays.
							builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (builder != null) {
								final String[] fileNamesArray = resources.getStringArray(filesResID);
								final String[] titlesArray = resources.getStringArray(titlesResID);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResID);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResID);
								builder.category = currentPlaylist.category;
								builder.origin = currentPlaylist.origin;
								builder.description = currentPlaylist.description;
								builder.extras = currentPlaylist.extras;
								expandedPlaylist = builder.addTracks(fileNamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancel that arrived through onStartCommand during the build is caught here
					// and reported instead of the result.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPLID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the playlist as it was before expansion; the static field is
						// swapped to the expanded one just after.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (expandedPlaylist != null) {
							Audio61533_PlaylistManager.currentPlaylist = expandedPlaylist;
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs in the same worker call, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING before the next queued request
						// starts.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currPLID);
					}
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; with no playlist loaded this reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL_LOADING.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(final Intent intent, int flags, int startID) {
		// Runs on the main thread as soon as the intent arrives, before earlier queued requests
		// finish, which lets it interrupt a long load or expand. The intent is still queued by
		// super and does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL_LOADING.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
			if (builder != null) { builder.cancel(); }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startID);
	}

	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is fresh enough.
	 */
	private Playlist loadPlaylist(final String filename, final long timeLimitMS) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading does not count towards the age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistCreatedTimeMs = loader.timestamp;
					final long playlistAgeMs = currentTimeMillis - playlistCreatedTimeMs;
					// A limit of 0 or less disables the check, and a future timestamp gives a
					// negative age that also counts as STALE. Example: with a limit of 86400000
					// and a file created 90000000 ms before now, the age is 90000000, over the
					// limit, so the status is STALE and the result is null.
					if (timeLimitMS > 0 && (playlistAgeMs < 0 || playlistAgeMs > timeLimitMS)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService; the caller assigns
						// currentPlaylist afterwards.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// Kept separate from other I/O errors so receivers can tell an absent playlist
				// from a broken one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so onDestroy and a cancel request see the saver while it
			// writes.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows, and a receiver calling isLoading reads the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
