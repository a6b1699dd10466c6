/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static status queries can read progress
 * from any component without a service instance. A loaded or expanded playlist is kept in a static
 * field, and later expand and save requests work from it, so an expand needs a prior load or a
 * call to setCurrentPlaylist. A cancel request is caught in onStartCommand on the main thread,
 * where it flags the worker and cancels the active loader or expander.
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
 * onHandleIntent runs on one worker thread in arrival order, while onStartCommand and onDestroy
 * run on the main thread; the volatile fields below are what cross between those two threads.
 */
public class Audio61521_PlaylistManager extends IntentService {
	
	//////////////////////////////////////////////////////////////////////////
	// Constants for Intent actions, broadcast actions and extras
	
	public static String getActionPrefix() {
		// Matches the start of every action and broadcast string below, but not the extra keys,
		// which use a shorter prefix.
		return "com.garravel.characters.Audio61521.PlaylistManager.";
	}
	
	/**
	 * Request actions; LOAD, EXPAND and SAVE are dispatched in onHandleIntent, while CANCEL takes
	 * effect in onStartCommand.
	 */
	private static final String ACTION_PLAYLIST_LOAD = "com.garravel.characters.Audio61521.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = "com.garravel.characters.Audio61521.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.garravel.characters.Audio61521.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.garravel.characters.Audio61521.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions, sent only through the local broadcast manager, so only receivers in this
	 * app's process see them.
	 */
	private static final String ACTION_PLAYLIST_ERROR = "com.garravel.characters.Audio61521.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.garravel.characters.Audio61521.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.garravel.characters.Audio61521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	private static final String ACTION_PLAYLIST_EXPANDED = "com.garravel.characters.Audio61521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.garravel.characters.Audio61521.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = "com.garravel.characters.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.garravel.characters.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.garravel.characters.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Status is persisted under this preferences file and key so that readStatus can see it from
	 * any ContextWrapper.
	 */
	private static final String STATUS_PREFERENCE_NAME = "com.garravel.characters.Audio61521.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	// Default maximum age of a saved Playlist: 24 hours
	private static final long PLAYLIST_FILE_MAX_MILLISECS = 86400000L;
	
	//////////////////////////////////////////////////////////////////////////
	// Fields and Methods

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Each load, save or expand assigns a new object here, so these always refer to the latest
	 * operation; the main thread reads them to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/**
	 * Mirrors the last value passed to saveStatus; broadcastError and the NOT_LOADED broadcast
	 * report this in-memory value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true in this class, so once a cancel arrives, later loads and expands
	 * handled by this same instance report cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Static, so it outlives a single service instance for as long as the process lives; replaced
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	public Audio61521_PlaylistManager() {
		super("Audio61521_PlaylistManager");
	}

	// Creates an ACTION_PLAYLIST_LOAD intent to load the Playlist defined in the specified playlist file.
	// If the maxAgeMillis extra > 0 then a Playlist whose saved version is older than
	// maxAgeMillis (e.g. 24 hours, 1000 * 60 * 60 * 24) is not loaded.
	
	static Intent newLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service, so only this class receives it.
		Intent intent =
				new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio61521_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 overrides the 24-hour default that onHandleIntent uses when this extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // no age limit
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, missing or
	 * unreadable; the status saved here tells those cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {		
			try {
				// The time is taken before loading starts, so the age check compares against the
				// moment the request began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long diff = now - playlistLoader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp written 25 hours earlier, diff is
					// 90000000, above the limit, so STALE is saved; a negative diff means a
					// timestamp in the future, also treated as stale.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						saveStatus(PlaylistStatus.STALE);
						return null;
					}
		            // The playlist body is read only after the age check passes, so a stale file
		            // is never parsed.
		            playlist = playlistLoader.readPlaylist(this);
					saveStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
	        } catch (FileNotFoundException e) {
	        	// A missing file is recorded separately from other IO errors, so receivers can
	        	// tell the two apart.
	        	saveStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		}
		
		return playlist;
	}
	
	/**
	 * Lets other components supply the playlist that a later expand or save request works from.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio61521_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
	
		// A null playlist or an empty filename ends with ERROR_SAVING and an error broadcast,
		// without touching the file.
		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		saveStatus(PlaylistStatus.SAVING);
		
		// A new loader wraps the playlist to write it, replacing any earlier loader so a cancel
		// targets this save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);	
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				saveStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				// PLAYLIST_SAVED is sent only after save returns without an IOException.
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		
	}

	/**
	 * commit writes synchronously, so the status is on disk before the next step or a status query
	 * runs.
	 */
	private void saveStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences settings =
				getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}

	}
	
	/**
	 * The status name comes from the field, so saveStatus must be called before this to report the
	 * right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
	
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
		
	}
	
	/**
	 * Reads the persisted status, not the field, so it works without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
		
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context) {

		// An absent key yields UNKNOWN, as on first run before any request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences =
				context.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
			    status = PlaylistStatus.valueOf(
			    		preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
        }
        
		return status;

	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtained here so broadcastManager is set before onHandleIntent sends any broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		// Cancel an active load or save, unless the Playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					// The loader is stopped by setting its state directly to CANCELLED.
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;  // interrupt the loader
				}
			}
		}

		// Cancel expanding the Playlist if active.
		if (playlistExpander != null) {
			// Only a running or pending expander is cancelled.
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
			
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				
				// LOADING is saved first, so status queries report it for the whole load.
				saveStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets the 24-hour limit; newLoadIntent always sends
				// 0, which disables it.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_FILE_MAX_MILLISECS);
				if (filename != null && !"".equals(filename)) {
		            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		            } else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND; a
						// loader that failed without throwing leaves LOADING here.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
	        		} else {	
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist before
							// receivers are told.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	        		}
		        } else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		        }
				
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				
				saveStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this request working on one playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				final Playlist currentPlaylist = Audio61521_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) { 

					// See if we can load and expand the resources identified by resource Ids (integers)
					// that were passed to the IntentService in the Extras in the received intent.
					
					String playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the SAVE_AFTER_EXPANDING extra is true and the
					// filename is not empty.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander =	
									new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								// The four string arrays are read from the resource ids passed as
								// extras and handed to addTracks in this order.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist keeps the current playlist's id, name, images,
								// author and extras; only the tracks come from resources.
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.iconUrl = currentPlaylist.iconUrl;
								playlistExpander.extras = currentPlaylist.extras;
								playlist = playlistExpander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}						
					}
					
					// A cancel during addTracks or build is reported as CANCELLED_EXPANDING rather
					// than as a result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared current playlist before
							// PLAYLIST_EXPANDED is sent.
							Audio61521_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {

							// The save runs in this same request, so its SAVED or error broadcast
							// follows PLAYLIST_EXPANDED.
							savePlaylist(playlist, filename);
							
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// Expanding without a current playlist fails at once, with no filename or
					// playlist id in the error broadcast.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {

				saveStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist; if none has been loaded or set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, not after the queued
			// requests ahead of it.
			if (ACTION_CANCEL.equals(action)) {
				
				// Set a flag that onHandleIntent checks, and cancel an active loader.
				
				cancelled = true;
				// The worker's loader sees the CANCELLED state while its load or save is in
				// progress.
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	
				
				// Cancel expanding the Playlist
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stops the service; onDestroy then cancels whatever loader or expander is still
				// active.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
}
