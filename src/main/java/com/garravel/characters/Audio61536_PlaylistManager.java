/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action in onHandleIntent. Each request moves a PlaylistStatus
 * through setStatus, which keeps it in a field and also writes it to private SharedPreferences, so
 * the static isLoading, isSaving and isExpanding helpers can read it from any context without the
 * service instance. Results go out as local broadcasts that carry filename, playlist ID or status
 * extras. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so
 * a LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is caught in onStartCommand
 * on the calling thread, where it flags the running loader and expander through volatile fields.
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

public class Audio61536_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors, so it outlives the service, which
     * IntentService stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the most recent loader, whether that loader was made for loading or
     * for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so any later request handled by the same
     * instance also sees it as true.
     */
    private volatile boolean cancelled;

    public Audio61536_PlaylistManager() {
        super("Audio61536_PlaylistManager");
    }

    /**
     * The maximum age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would use its one-day default.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.garravel.characters.Audio61536.PlaylistManager.action.LOAD", null, context, Audio61536_PlaylistManager.class);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns the playlist, or null on cancellation, failure, a missing or stale file, or an I/O
     * error; the cancelled and failed paths set no status, so the status stays as the caller left
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	loader = new Playlist.PlaylistLoader();
        if (loader == null) {
        	return null;
        }

        Playlist playlist = null;
    	try {
    		// The time is taken before load, so the age is measured from the start of this
    		// request.
    		long currentTimestamp_millisecs = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
            	return playlist;
            }

            long playlistAge_millisecs = currentTimestamp_millisecs - loader.timestamp;
            // Example: with maxAgeMillis 86,400,000 and a playlist stamped 90,000,000 ms ago, the
            // age is over the limit, giving STALE; a timestamp later than now gives a negative age
            // and is also treated as stale.
            if (maxAgeMillis > 0 && (playlistAge_millisecs < 0 || playlistAge_millisecs > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            	return null;
            }

            // Create the playlist
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller stores the playlist in currentPlaylist and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
    	} catch (FileNotFoundException noFileExcept) {
            setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
    	}

        return playlist;
    }

    /**
     * Prefix of every action and broadcast string used here; the extra keys use a different prefix
     * without the Audio61536 part.
     */
    public static String getActionPrefix() {
        return "com.garravel.characters.Audio61536.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast; on success the status becomes SAVED and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a CANCEL arriving during the save targets this saving
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garravel.characters.Audio61536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus call made right after
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences service_prefs = getSharedPreferences("com.garravel.characters.Audio61536.PlaylistManager", MODE_PRIVATE);
        if (service_prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = service_prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    /**
     * The STATUS extra is taken from the current status field, so callers set the error status
     * first; the userId argument is sent as the PLAYLIST_ID extra.
     */
    private void broadcastError(String filename, String userId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garravel.characters.Audio61536.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
        }
        if (userId != null) {
            broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", userId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus pman_status = readStatus(contextWrapper);
        return pman_status == PlaylistStatus.LOADING || pman_status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus pman_status = readStatus(contextWrapper);
        return pman_status == PlaylistStatus.SAVING || pman_status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences service_prefs = contextWrapper.getSharedPreferences("com.garravel.characters.Audio61536.PlaylistManager", MODE_PRIVATE);
        if (service_prefs != null && service_prefs.contains("STATUS")) {
            String status_name = service_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(status_name);
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before any
        // intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched so the save can finish;
        // otherwise a loader that is still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null) {
        	if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }

        final String action = intent.getAction();
        if ("com.garravel.characters.Audio61536.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is 24*3600*1000 = 86,400,000 ms, one day.
            long maxAge_millisecs = intent.getLongExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600*1000);
            // Check that a filename was passed
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge_millisecs);
            // Checks the cancel flag and both helpers, because CANCEL may arrive from the main
            // thread at any point during loadPlaylist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            
            // Broadcast whether the playlist was loaded
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garravel.characters.Audio61536.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Store the playlist and broadcast its ID
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.garravel.characters.Audio61536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // If loadPlaylist returned null without setting a status, this extra still reads
                // LOADING.
                broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ("com.garravel.characters.Audio61536.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Reads the static field once; every later step in this request uses this local
            // reference.
            Playlist currentPlaylist = Audio61536_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            String userId = currentPlaylist.id;
            // Each resource ID defaults to 0 when its extra is absent.
            int filesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
            // Example: a null filename with SAVE_AFTER_EXPANDING true gives true, since only the
            // empty string is excluded; savePlaylist then rejects the null name with an
            // ERROR_SAVING broadcast.
            boolean saveAfterLoading = !"".equals(filename) && intent.getBooleanExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // A CANCEL handled before this point ends the request before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                // Check that a valid playlist was passed
                Resources rsrcs = this.getResources();
                if (rsrcs != null) {
                    // Stored in the field before the build, so onStartCommand can cancel it while
                    // addTracks and build run.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null) {
                        String[] fileNames = rsrcs.getStringArray(filesResId);
                        String[] titles = rsrcs.getStringArray(titlesResId);
                        String[] descriptions = rsrcs.getStringArray(descriptionsResId);
                        String[] trackTypes = rsrcs.getStringArray(trackTypesResId);
                        expander.title = currentPlaylist.title;
                        expander.description = currentPlaylist.description;
                        expander.language = currentPlaylist.language;
                        expander.version = currentPlaylist.version;
                        // Copies title, description, language and version from the current
                        // playlist, then builds a new playlist with the added tracks.
                        playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Expansion was cancelled
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                return;
            }
            
            // Broadcast the expanded playlist
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion, because the
                // static field is replaced only a few lines below.
                AudioService.onPlaylistExpanded(currentPlaylist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garravel.characters.Audio61536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio61536_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Optionally save the expanded playlist
                if (saveAfterLoading) {
                    // The save runs on the same worker thread, so the status moves from EXPANDED
                    // on to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
            }
        } else if ("com.garravel.characters.Audio61536.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist has been loaded or set, currentPlaylist is null and savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME"));
        } else if ("com.garravel.characters.Audio61536.PlaylistManager.action.CANCEL".equals(action)) {
            // The cancellation work is done in onStartCommand; when the queued CANCEL intent
            // reaches this point there is nothing left to do.
            ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garravel.characters.Audio61536.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still active.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
