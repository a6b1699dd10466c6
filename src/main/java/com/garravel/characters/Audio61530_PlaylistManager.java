/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records its PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can read progress from any context without holding the service. The static currentPlaylist links
 * the steps: a load or setCurrentPlaylist fills it, and expand and save read it, so an expand or
 * save needs a playlist set first. Cancel requests skip the queue and flag the running loader or
 * expander from onStartCommand.
 */
package com.garravel.characters;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio61530_PlaylistManager extends IntentService to run in a new thread and manage
 * the background tasks of loading, expanding and saving Playlists.
 * Completion or progress events are broadcast back to listeners
 * to update their data or state
 */
public class Audio61530_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names all begin with PACKAGE_NAME plus ".PlaylistManager.", the prefix
	 * getActionPrefix returns, so receivers can match them by that prefix.
	 */
	private static final String PACKAGE_NAME = "com.garravel.characters.Audio61530";
	private static final String PREFS_NAME = "com.garravel.characters.Audio61530.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.garravel.characters.Audio61530.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.garravel.characters.Audio61530.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garravel.characters.Audio61530.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.garravel.characters.Audio61530.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.garravel.characters.Audio61530.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.garravel.characters.Audio61530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.garravel.characters.Audio61530.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.garravel.characters.Audio61530.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.garravel.characters.Audio61530.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.garravel.characters.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.garravel.characters.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.garravel.characters.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age when a load intent carries no age extra: 24 × 60 × 60 × 1000 =
	 * 86,400,000 ms.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Static, so it outlives each service instance; other components read it through
	 * getCurrentPlaylist after a loaded or expanded broadcast.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
	 * to report which phase ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio61530_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, or the loader reports cancellation
	 * or failure; in the last two cases no status is set here, so it stays whatever the caller set
	 * (LOADING).
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		PlaylistStatus statusIfError = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load() so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// A timestamp later than now gives a negative age, which is rejected whenever
					// maxAge is positive; with maxAge 86,400,000, a file saved 2 hours earlier has
					// age 7,200,000 and loads, one saved 25 hours earlier is STALE.
					final long age = now - loader.timestamp; // include system clock adjustment in comparison
					if(maxAge <= 0  || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist before the loaded broadcast is sent
						// by onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to report NOT_FOUND instead of ERROR_LOADING.
				statusIfError = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				statusIfError = PlaylistStatus.ERROR_LOADING;
			}

			if(statusIfError != null) {
				setStatus(statusIfError);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING plus an
	 * error broadcast, as does an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				success = true;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a static getStatus call elsewhere sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(p != null) {
			final SharedPreferences.Editor e = p.edit();
			if(e != null) {
				e.putString(PREF_STATUS, status.name());
				e.commit();
			}
		}
	}

	/**
	 * The status name lets listeners tell a load, expand, save or cancel failure apart; filename
	 * and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the persisted status, not the service field, so it works without a running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading too, because an expansion replaces the current playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expansion may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN until any status has been written; stored values always come from name(), so
	 * valueOf gets a valid constant back.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(p != null && p.contains(PREF_STATUS)) {
			return PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before onHandleIntent, so broadcastManager is set before
		// any broadcast is sent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Creates an IntentService to run in its own background thread. The name passed
	 * to super() is used to label the worker thread (for debugging).
	 */
	public Audio61530_PlaylistManager() {
		super("Audio61530_PlaylistManager");
	}

	@Override
	public void onDestroy() {
		// A save under way is left to finish; only a load, or a loader still working on another
		// step, is flagged cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// Attempt to cancel a load still in progress
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			// Attempt to cancel an expansion still in progress
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents arrive here one at a time on the worker thread, so steps never overlap within one
	 * service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the sender omitted the extra; createLoadIntent
				// always supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if(filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a cancel from onStartCommand during the
					// load wins over any result.
					if(cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if(playlist != null) {
						if(playlist != null) {
							final Intent intent2 = new Intent();
							intent2.setAction(ACTION_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending so receivers calling
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					}
					else {
						// Broadcast whether playlist does not exist or error loading
						final Intent intent2 = new Intent();
						// The status extra is NOT_FOUND, ERROR_LOADING, STALE, or LOADING when the
						// loader failed without throwing.
						intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot, so later changes to currentPlaylist do not affect this expansion.
				final Playlist originalPlaylist = currentPlaylist;
				if(originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String originalPlaylistId = originalPlaylist.id;
				Playlist expandedPlaylist = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename extra is
				// not the empty string; a missing filename passes this test and savePlaylist then
				// reports ERROR_SAVING.
				final boolean save = "".equals(intent.getStringExtra(EXTRA_FILENAME))
						? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else if(originalPlaylist != null) {
					final Resources resources = getResources();
					if(resources != null) {
						// The expander keeps the original id and name; the remaining metadata is
						// copied from the original below.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if(expander != null) {
							final String [] files = resources.getStringArray(filesResId);
							final String [] titles = resources.getStringArray(titlesResId);
							final String [] descriptions = resources.getStringArray(descriptionsResId);
							final String [] trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = originalPlaylist.description;
							expander.author = originalPlaylist.author;
							expander.category = originalPlaylist.category;
							expander.language = originalPlaylist.language;

							// The four resource arrays are passed side by side to addTracks, one
							// entry per track.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during addTracks or build is reported as CANCELLED_EXPANDING even if a
				// playlist was built.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				if(expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is given the original playlist, not the expanded one.
					AudioService.onPlaylistExpanded(originalPlaylist);

					if(expandedPlaylist != null) {
						// Broadcast playlist expanded to allow listeners to refresh
						final Intent originalPlaylistIntent = new Intent();
						originalPlaylistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						originalPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist switches to the expanded playlist before the broadcast,
						// which carries its id.
						currentPlaylist = expandedPlaylist;
						originalPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(originalPlaylistIntent);
					}
					// Save the expanded playlist if requested
					if(save) {
						// Runs after the expanded broadcast; status moves on to SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise it
				// replaces this with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while the worker may be busy, so cancellation
		// takes effect at once instead of waiting in the queue.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if(expander != null)
				expander.cancel();
			// stopSelf leads to onDestroy, which repeats the cancel for any loader or expander
			// still running; the cancel intent still reaches onHandleIntent, where it does
			// nothing.
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }

}
