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

public class Audio61535_PlaylistManager extends IntentService {
	
	public static String getActionPrefix() {
		// Action strings below are spelled out in full and must keep this prefix. Extras use a
		// different prefix without Audio61535.
		return "com.garravel.characters.Audio61535.PlaylistManager.";
	}
	
	/// broadcast manager used for sending local broadcasts
	private LocalBroadcastManager broadcastManager;
	
	/// current playlist...or null if none
	private static Playlist currentPlaylist;
	
	/// storage for the loader
	private volatile Playlist.PlaylistLoader storage;
	
	/// playlist expander...or null if not expanding
	private volatile Playlist.PlaylistExpander expander;
	
	/// true if loading/expanding is canceled
	private volatile boolean cancelled;

	/// status of the PlaylistManager 
	private volatile PlaylistStatus status;

	/**
	 * Constructor
	 */
	public Audio61535_PlaylistManager() {
		// The name passed here names the IntentService worker thread.
		super(Audio61535_PlaylistManager.class.getSimpleName());
		// This initial status is kept in memory only. getStatus reports UNKNOWN until setStatus
		// first writes the preference.
		status = PlaylistStatus.UNKNOWN;
	}

	
	/**
	 * Create an intent to load a playlist
	 * @param context - the context
	 * @param filename - name of the file to load
	 * @return - the Intent
	 */
	static Intent loadIntent(Context context, String filename) {
		
		// create the intent
		Intent intent = new Intent("com.garravel.characters.Audio61535.PlaylistManager.action.LOAD", null, context, Audio61535_PlaylistManager.class);
		
		// add the filename and zero for max age, which disables the expiry check
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
		// Zero disables the age check in loadPlaylist. Any value of zero or less means no limit.
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Load the playlist
	 * @param filename - name of the file to load
	 * @param maxAgeMillisecs - max age, or zero or less for no limit
	 * @return - the Playlist object
	 */  
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		// no playlist yet
		Playlist playlist = null;
		
		// create the loader
		storage = new Playlist.PlaylistLoader();
		if (null == storage) {
        	return playlist;
        }
		try {
    	
			// load the file
			long beginTime = System.currentTimeMillis();
			storage.load(this, filename);

			// if not cancelled and no error
			if (!storage.isCancelled() && !storage.hasFailed()) {
			
				// if it has expired
				long diff = beginTime - storage.timestamp;
				boolean expired = false;
				if (maxAgeMillisecs > 0) {
					// A negative diff means the saved timestamp is later than now, so it counts as
					// expired too. For example, with a 24-hour limit, a file stamped 25 hours ago
					// gives diff 90,000,000 > 86,400,000, so the status is STALE and the result is
					// null.
					if ((diff < 0) || (diff > maxAgeMillisecs)) {
						expired = true;
					}
				}
				if (expired) {
					
					// if expired
					setStatus(PlaylistStatus.STALE);
				}
				else {

					// construct the playlist
					playlist = storage.readPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			
			// show an error message
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			
		} 
		
		// Null is returned on stale, not-found, I/O error, cancelled or failed loads. A failure
		// that throws nothing leaves the status at LOADING.
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to a file
	 * @param filename - name of the file
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// if none to save or filename is bad
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			
			// show error message
			setStatus(PlaylistStatus.ERROR_SAVING);
			// A null playlist or a null or empty filename is reported as ERROR_SAVING. This also
			// covers an expand asked to save with no filename.
			broadcastError(filename, null);
			return;
		}
		
		// saving
		setStatus(PlaylistStatus.SAVING);
		
		// create the loader from the current playlist
		storage = new Playlist.PlaylistLoader(playlist);
		if (null == storage) {
        	return;
        }
		
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// send the "PLAYLIST_SAVED" broadcast
			Intent intent = new Intent();
			intent.setAction("com.garravel.characters.Audio61535.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
			
        } catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
	}
	
	/**
	 * Set the status of the PlaylistManager
	 * @param status - the PlaylistStatus constant to set
	 */
	private void setStatus(PlaylistStatus status) {

		// store it globally
		this.status = status;
		
		// save it in the shared preferences
		SharedPreferences prefs = getSharedPreferences("com.garravel.characters.Audio61535.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				// The status is persisted with a blocking commit so that the static isLoading,
				// isSaving and isExpanding can read it through any ContextWrapper, not just this
				// instance.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Send the error broadcast after getting an error
	 * @param filename - name of the file
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.garravel.characters.Audio61535.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field, so every caller must call setStatus before
		// sending this broadcast.
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * @return - true if the PlaylistManager is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return - reference to the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @return - true if the PlaylistManager is loading
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading and also as saving, because an expand may end with a save.
		if ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return - true if the PlaylistManager is saving
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	/**
	 * @return - the status of the PlaylistManager
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.garravel.characters.Audio61535.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				// The stored value is an enum name, so renaming a PlaylistStatus constant makes
				// valueOf throw on a value saved under the old name.
				return PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
			}
		}
		return defaultStatus;
	}

	/**
	 * Called when the service is created for the first time
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// get the broadcast manager to send local broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	/**
	 * Called when the service is destroyed
	 */
	@Override
	public void onDestroy() {
		
		// cancel any running load
		if (status != PlaylistStatus.SAVING) {
			// The loader is left running while the status is SAVING, so that a save in progress is
			// not cut short.
			if (null != storage) {
				if (storage.isLoading() || storage.isSaving()) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		// cancel any running expansion
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Handle the intent we actually asked for
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		
		// if load
		if ("com.garravel.characters.Audio61535.PlaylistManager.action.LOAD".equals(action)) {
			
  			// set status
  			setStatus(PlaylistStatus.LOADING);
  			  			
    		// get the parameters used to specify the file we want to load
  			String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
    		// The 24-hour default (86,400,000 ms) applies only when the extra is absent.
    		// loadIntent always passes 0, which turns the expiry check off.
    		long maxAgeMillisecs = intent.getLongExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    		
    		// bail if passed an empty string
    		if ((null == filename) || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		// load the file
    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    		
    		// if cancelled
    		if (cancelled || ((null != storage) && storage.isCancelled()) 
    				|| ((null != expander) && expander.isCancelled())) {
    			// Cancellation is checked before the result, so a playlist that finished loading
    			// after a cancel is discarded, not broadcast.
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
			// if playlist loaded successfully
			if (null != playlist) {
				
				// send the "PLAYLIST_LOADED" broadcast including the playlist ID
				if (null != playlist) {
					Intent i = new Intent();
					i.setAction("com.garravel.characters.Audio61535.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, and before the broadcast, so
					// receivers calling getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist; 
					i.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlist.id);   
					broadcastManager.sendBroadcast(i);
				}
			}
			else {
				// send the "PLAYLIST_NOT_LOADED" broadcast with the current status
				Intent i = new Intent();
				i.setAction("com.garravel.characters.Audio61535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING when the loader failed without throwing.
				i.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			}
		}
		
		// if expand
		else if ("com.garravel.characters.Audio61535.PlaylistManager.action.EXPAND".equals(action)) {

  			// set status
  			setStatus(PlaylistStatus.EXPANDING);
  			
			// the playlist to expand, read once
			Playlist sourcePlaylist = currentPlaylist;
				
			// if no current playlist
			if (null == sourcePlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// currentPlaylist is static and shared, so it is read once into sourcePlaylist. A
			// replacement during the expand then cannot change which playlist is expanded.
			String playlistId = sourcePlaylist.id;
			
    		// get the parameters used to specify the source playlist
			int filesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		
			// get filename
			String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
			boolean save = false;
			// A missing filename is not "", so it can still turn saving on. savePlaylist then
			// reports ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			
			// the expanded playlist, if any
			Playlist playlist = null;
			
			// show error message if cancelled
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// else if none to expand
			else if (null == sourcePlaylist) {
				playlist = null;
	        }
			else {
				// get the resources
				Resources res = getResources();
				if (null != res) {
    				
    				// create the playlist expander
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (null != expander) {

						// copy all the strings from the resources into arrays of strings
						String[] files = res.getStringArray(filesResId);
   						String[] titles = res.getStringArray(titlesResId);
   						String[] descriptions = res.getStringArray(descriptionsResId);
   						String[] trackTypes = res.getStringArray(trackTypesResId);
   					
   						// copy the descriptive fields from the current playlist
   						expander.tag = sourcePlaylist.tag;
   						expander.category = sourcePlaylist.category;
   						expander.creator= sourcePlaylist.creator;
   						expander.author = sourcePlaylist.author;
   					
						// expand the playlist
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// if cancelled, send the "error" broadcast for cancellation
			if (null != expander) {
				// The expander's own cancel state is checked after build, so a result produced
				// after a cancel is dropped.
				if (expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			
			// if succeeded
			if (null != playlist) {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				// notify the audio service
				AudioService.onPlaylistExpanded(sourcePlaylist);
									
				// send the "PLAYLIST_EXPANDED" broadcast including the playlist ID
				if (null != playlist) {
					Intent i = new Intent();
					i.setAction("com.garravel.characters.Audio61535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist; 
					i.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlist.id);   
					broadcastManager.sendBroadcast(i);
				}

				// if saving
				if (save) {
					
					// save the expanded playlist
					savePlaylist(playlist, filename);
				}
			}
			else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		
		// if save
		else if ("com.garravel.characters.Audio61535.PlaylistManager.action.SAVE".equals(action)) {
			
  			// set status
  			setStatus(PlaylistStatus.SAVING);
  			  			
    		// get the parameters used to specify the file we want to save
  			final String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
    		
   			// save the current playlist
  			savePlaylist(currentPlaylist, filename);
  			
		}
		
		// if cancel: handled in onStartCommand
		else if ("com.garravel.characters.Audio61535.PlaylistManager.action.CANCEL".equals(action)) {
			
		}
	}
	
	/**
	 * onStartCommand is called every time a client starts the service by calling startService
	 * @return - returns an integer instructing the system how it should handle the service
	 */  
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// get the action
		if (null != intent) {
			final String action = intent.getAction();

			// if cancel
			if ("com.garravel.characters.Audio61535.PlaylistManager.action.CANCEL".equals(action)) {

				// cancel loader and expander
				cancelled = true;
				if (null != storage) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				
				// make sure we get stopped
				stopSelf();
			}
		}
		
		// default implementation
		return super.onStartCommand(intent, flags, startId);
	}
}
