/*
 * Runs a playlist's load, expand and save requests one at a time on the service's worker thread,
 * and reports each outcome as a local broadcast. Each step records a status both in a volatile
 * field and in shared preferences, so the static helpers can read it from any context without a
 * live service. The playlist that was loaded or expanded is kept in a static field, which EXPAND
 * and SAVE then read, so those actions need an earlier load or a setCurrentPlaylist call. A CANCEL
 * start command is seen on the main thread before it is queued, and it marks the current loader
 * and expander cancelled so that the worker reports a cancelled outcome.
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

public class Audio61529_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
	 * starts as UNKNOWN until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each load or save; volatile so that onStartCommand and onDestroy see the
	 * instance the worker created last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public static String actionPrefix() {
		return "com.garravel.characters.Audio61529.PlaylistManager."; 
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because its test needs maxAge
	 * > 0, so this intent accepts a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionPrefix()+"action.LOAD", null, context, Audio61529_PlaylistManager.class);
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	
	public Audio61529_PlaylistManager() {
		super("Audio61529_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not cancelled, so teardown leaves the write to
		// finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
			(playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && 
			(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so CANCEL takes effect while the worker
		// is still busy; the CANCEL intent is still queued by super and later matches no branch in
		// onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.garravel.characters.Audio61529.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}				
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			String action = intent.getAction();
			if ("com.garravel.characters.Audio61529.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
				// This 24-hour default (86,400,000 ms) applies only when the extra is absent.
				long maxage = 1000l * 60l * 60l * 24l; // 24 hours
				maxage = intent.getLongExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxage);
					// Cancellation is checked after loading returns, from all three sources, and
					// it wins over any playlist that was read.
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						//
						// current playlist loaded from the on-disk playlist
						//
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garravel.characters.Audio61529.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before sending, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status here is whatever loadPlaylist left (STALE, NOT_FOUND,
						// ERROR_LOADING, FRESH, or still LOADING on failure), and it is sent so
						// receivers can tell why nothing loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garravel.characters.Audio61529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.garravel.characters.Audio61529.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Without an earlier load or setCurrentPlaylist this is null, and the request ends
				// in ERROR_EXPANDING with no filename or id.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied; 0 is no valid resource id, and
					// getStringArray throws Resources.NotFoundException for an unknown id.
					int filesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
					// A null filename passes the "" test, so with the flag set savePlaylist still
					// runs and then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals(filename) && intent.getBooleanExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is built from the source's id and name, and its
							// metadata is copied below, so the expanded playlist keeps the same
							// id.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								
								playlistExpander.baseUrl = sourcePlaylist.baseUrl;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.author = sourcePlaylist.author;

								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand or onDestroy while
					// addTracks runs, so this is checked before its result is used.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						//
						// current playlist expanded from the on-disk playlist
						//						
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garravel.characters.Audio61529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving follows the broadcast, so listeners get PLAYLIST_EXPANDED first
						// and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.garravel.characters.Audio61529.PlaylistManager.action.SAVE".equals(action)) { 
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is current is saved; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist retval = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so time spent reading does not count toward the
				// age.
				long now = System.currentTimeMillis();			
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					retval = null;
				}					
				else {
					long age = now - playlistLoader.timestamp;
					// Example: maxAge 86,400,000 and a timestamp 25 hours old give age 90,000,000,
					// which is over the limit, so the result is STALE and null. A timestamp in the
					// future (age < 0) is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						retval = null;
					}
					else {
						retval = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retval);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Any path that does not reach saved = true, whether from a null playlist, a null or empty
		// filename, or an IOException, ends in ERROR_SAVING and an error broadcast.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field, so onDestroy sees it and, while status is
			// SAVING, leaves it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garravel.characters.Audio61529.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the new status is stored before the next step or
		// broadcast, and readStatus in other components sees it.
		SharedPreferences sp = getSharedPreferences("com.garravel.characters.Audio61529.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * One ERROR action covers both failures and cancellations; receivers tell them apart by the
	 * STATUS extra, which holds the current status name.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garravel.characters.Audio61529.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the stored status rather than the field, so it works without a running service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.garravel.characters.Audio61529.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Lets other code provide the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
