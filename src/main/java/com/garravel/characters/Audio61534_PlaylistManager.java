/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader, rejects
 * it if too old, and keeps the result in the static loadedPlaylist. An expand builds a new
 * playlist from that stored one plus four string-array resources, and may then save it. Every step
 * records a PlaylistStatus both in a volatile field and in a private SharedPreferences file, which
 * the static is… helpers read. Cancel intents are acted on in onStartCommand by setting flags that
 * the worker checks between steps.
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

public class Audio61534_PlaylistManager extends IntentService {

	/**
	 * The name given to super is the name IntentService gives its worker thread.
	 */
	public Audio61534_PlaylistManager() {
		super("Audio61534_PlaylistManager");

	}

	/**
	 * Prefix for every action and broadcast name here; without its trailing dot it also names the
	 * preferences file that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.garravel.characters.Audio61534.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String KEY_EXTRA_FILENAME = "com.garravel.characters.PlaylistManager.extra.FILENAME";

	/**
	 * createLoadIntent always puts 0 here, while onHandleIntent falls back to 86400000 ms (24 × 60
	 * × 60 × 1000, one day) when the extra is absent.
	 */
	private static final String KEY_EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String KEY_EXTRA_STATUS = "com.garravel.characters.PlaylistManager.extra.STATUS";

	private static final String KEY_EXTRA_PLAYLIST_ID = "com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Replaced on every load and save; volatile because onStartCommand and onDestroy on the main
	 * thread mark it cancelled while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent on the main thread; the worker reads it after a load and before
	 * building an expanded playlist.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives one service instance and is visible through
	 * getLoadedPlaylist; load, expand and setLoadedPlaylist write it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts copy its name
	 * into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Intent createLoadIntent(Context context, String playlistFilename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio61534_PlaylistManager.class);

		intent.putExtra(KEY_EXTRA_FILENAME, playlistFilename);

		// A max age of 0 disables the staleness check.
		intent.putExtra(KEY_EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
				0L);

		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error, and sets the
	 * matching status except for cancel or failure. Example: now = 10000, timestamp = 4000,
	 * maxAgeMillis = 5000 gives age 6000, which exceeds the limit, so the result is STALE.
	 */
	private Playlist loadPlaylist(final String playlistFilename,
			final long maxAgeMillis) {

		Playlist playlist = null;

		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {

				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this,
						playlistFilename);

				// Returns without setting a status, so the caller still sees LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {

					return playlist;
				}

				final long lastModified = loader.timestamp;
				final long age = now - lastModified;

				if (maxAgeMillis > 0) {
					// A negative age means the file's timestamp lies after now; that also counts
					// as stale.
					if (age < 0 || age > maxAgeMillis) {

						setStatus(PlaylistStatus.STALE);

						playlist = null;
						return playlist;
					}
				}

				playlist = loader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist before the caller stores it in loadedPlaylist
				// and broadcasts.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {

				newStatus = PlaylistStatus.NOT_FOUND;

				playlist = null;

			} catch (IOException e) {

				e.printStackTrace();

				playlist = null;

				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Only the catch blocks set newStatus; the successful path has already set FRESH.
			if (newStatus != null) {

				setStatus(newStatus);
			}
		}

		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String KEY_EXTRA_FILES_RES_ID = "com.garravel.characters.PlaylistManager.extra.FILES_RES_ID";
	private static final String KEY_EXTRA_TITLES_RES_ID = "com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID";

	private static final String KEY_EXTRA_DESCRIPTIONS_RES_ID = "com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String KEY_EXTRA_TRACK_TYPES_RES_ID = "com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String KEY_EXTRA_SAVE_AFTER_EXPANDING = "com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING plus an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(final Playlist playlist,
			final String playlistFilename) {

		boolean success = false;

		if (playlist != null) {

			if (playlistFilename != null && !"".equals(playlistFilename)) {

				setStatus(PlaylistStatus.SAVING);

				// Stored in the field so a cancel intent can reach it, though onDestroy leaves it
				// alone while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);

				if (loader == null) {

					return;
				}

				try {

					loader.save(this, playlistFilename);

					success = true;

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction(ACTION_PREFIX
							+ "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(KEY_EXTRA_FILENAME, playlistFilename);

					broadcastManager.sendBroadcast(intent);

				} catch (IOException e) {

					success = false;
					e.printStackTrace();
				}
			}
		}

		if (!success) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus from another context sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {

		status = playlistStatus;

		SharedPreferences prefs = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),

				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());

				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Reads the current status, so every caller sets the failure status before calling this.
		intent.putExtra(KEY_EXTRA_STATUS, status.name());

		if (playlistFilename != null) {

			intent.putExtra(KEY_EXTRA_FILENAME, playlistFilename);
		}

		if (playlistId != null) {
			intent.putExtra(KEY_EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These static checks read the persisted status rather than the field, so callers need only a
	 * ContextWrapper, not the service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {

		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {

		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper wrapper) {

		// Stays UNKNOWN when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),

				MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Must be set before any intent is handled, since every result is reported through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// An unfinished load is marked cancelled on shutdown unless a save is under way.
		if (status != PlaylistStatus.SAVING && loader != null) {

			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null) {

			if (expander.isRunning() || expander.isPending()) {

				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * IntentService delivers intents here one at a time on its worker thread, so load, expand and
	 * save never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent
						.getStringExtra(KEY_EXTRA_FILENAME);

				long maxAge = intent.getLongExtra(
						KEY_EXTRA_MAX_PLAYLIST_AGE_MILLISECS,

						86400000L);
				Playlist playlist = null;

				if (playlistFilename != null
						&& !"".equals(playlistFilename)) {

					playlist = loadPlaylist(playlistFilename, maxAge);

					// Cancellation wins over any result and is reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(playlistFilename, null);

						return;
					}

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(playlistFilename, null);

					return;
				}

				// Otherwise PLAYLIST_NOT_LOADED carries whatever status loadPlaylist left: STALE,
				// NOT_FOUND, ERROR_LOADING, or still LOADING after a loader cancel or failure.
				if (playlist != null) {

					if (playlist != null) {

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PREFIX
								+ "broadcast.PLAYLIST_LOADED");

						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast goes out, so receivers that call
						// getLoadedPlaylist get the new playlist.
						loadedPlaylist = playlist;

						broadcastIntent.putExtra(KEY_EXTRA_FILENAME,
								playlistFilename);

						broadcastIntent.putExtra(KEY_EXTRA_PLAYLIST_ID,
								playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(ACTION_PREFIX
							+ "broadcast.PLAYLIST_NOT_LOADED");

					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(KEY_EXTRA_STATUS,
							status.name());

					broadcastIntent.putExtra(KEY_EXTRA_FILENAME,
							playlistFilename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else {

				if (ACTION_EXPAND.equals(action)) {

					setStatus(PlaylistStatus.EXPANDING);

					String playlistId = null;

					Playlist playlist = null;
					Playlist presetPlaylist = loadedPlaylist;

					// Expanding needs a playlist loaded earlier; without one the result is
					// ERROR_EXPANDING with a null id.
					if (presetPlaylist != null) {

						playlistId = presetPlaylist.id;

						playlist = null;

						// Resource ids default to 0 when the intent lacks them.
						final int fileListResId = intent.getIntExtra(

						KEY_EXTRA_FILES_RES_ID, 0);

						final int titleListResId = intent.getIntExtra(

						KEY_EXTRA_TITLES_RES_ID, 0);

						final int descriptionListResId = intent.getIntExtra(

						KEY_EXTRA_DESCRIPTIONS_RES_ID, 0);

						final int trackTypeListResId = intent.getIntExtra(

						KEY_EXTRA_TRACK_TYPES_RES_ID, 0);

						final String playlistFilename = intent

						.getStringExtra(KEY_EXTRA_FILENAME);

						boolean saveAfterExpanding = false;

						// A null filename also passes this test; savePlaylist then reports
						// ERROR_SAVING.
						if (!"".equals(playlistFilename)) {

							saveAfterExpanding = intent
									.getBooleanExtra(
											KEY_EXTRA_SAVE_AFTER_EXPANDING,
											false);
						}

						if (cancelled) {

							setStatus(PlaylistStatus.CANCELLED_EXPANDING);

							broadcastError(null, presetPlaylist.id);

							playlist = null;
							return;

						} else {

							if (presetPlaylist != null) {

								final Resources resources = getResources();

								if (resources != null) {

									expander = new Playlist.PlaylistExpander(
											presetPlaylist.id,

											presetPlaylist.name);

									if (expander != null) {

										final String[] fileListArray = resources
												.getStringArray(fileListResId);

										final String[] titleListArray = resources
												.getStringArray(titleListResId);

										final String[] descriptionListArray = resources
												.getStringArray(descriptionListResId);

										final String[] trackTypeListArray = resources
												.getStringArray(trackTypeListResId);

										// The built playlist keeps the preset's metadata and gets
										// the tracks from the four resource arrays, index by
										// index.
										expander.description = presetPlaylist.description;
										expander.category = presetPlaylist.category;
										expander.author = presetPlaylist.author;
										expander.version = presetPlaylist.version;

										playlist = expander
												.addTracks(fileListArray, titleListArray,
														descriptionListArray,
														trackTypeListArray)
												.build();
									}
								}
							}
						}

						// A cancel that arrives during the build is reported even if a playlist
						// was produced.
						if (expander != null && expander.isCancelled()) {

							setStatus(PlaylistStatus.CANCELLED_EXPANDING);

							broadcastError(null, playlistId);

							return;
						}

						if (playlist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives presetPlaylist, the playlist expanded from;
							// loadedPlaylist is then replaced with the built one.
							AudioService.onPlaylistExpanded(presetPlaylist);

							if (playlist != null) {

								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(ACTION_PREFIX
										+ "broadcast.PLAYLIST_EXPANDED");

								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								Audio61534_PlaylistManager.loadedPlaylist = playlist;

								broadcastIntent.putExtra(

								KEY_EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving runs after the expanded broadcast, so the status moves on
							// from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {

								savePlaylist(playlist, playlistFilename);
							}

						} else {

							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}

				} else {

					// Writes whatever loadedPlaylist holds now; if nothing is loaded, the result
					// is ERROR_SAVING.
					if (ACTION_SAVE.equals(action)) {

						setStatus(PlaylistStatus.SAVING);

						final Playlist playlist = loadedPlaylist;

						final String playlistFilename = intent
								.getStringExtra(KEY_EXTRA_FILENAME);

						savePlaylist(playlist, playlistFilename);

					} else {

						if (ACTION_CANCEL.equals(action)) {
							// Cancellation is handled in onStartCommand.
						}
					}
				}
			}
		}
	}

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is busy instead of
	 * waiting in the queue behind the work it cancels. The cancel intent is still passed to super,
	 * which queues it for onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {

					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {

					expander.cancel();
				}

				// Asks the service to stop; onDestroy then cancels any loader or expander that is
				// still running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
