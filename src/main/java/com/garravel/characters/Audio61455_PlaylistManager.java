/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A LOAD reads a saved playlist, rejects it if it is
 * older than the requested age, and stores it in the static currentPlaylist. An EXPAND builds a
 * larger playlist from currentPlaylist plus string arrays named by resource ids, can save it, and
 * replaces currentPlaylist. A SAVE writes currentPlaylist to a file. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding queries work from other components without a running service.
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

public class Audio61455_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onHandleIntent runs on the worker thread while
     * onStartCommand and onDestroy run on the main thread and cancel the same loader and expander.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;

    /**
     * Static, so the playlist is shared by every instance in the process and outlives the service;
     * LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

	public Audio61455_PlaylistManager() {
		// IntentService uses this name for its worker thread; the status starts as UNKNOWN until a
		// job begins.
		super("Audio61455_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
	}

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age, unlike intents that
     * omit the extra and get the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent("com.garravel.characters.Audio61455.PlaylistManager.action.LOAD", null, context, Audio61455_PlaylistManager.class);
        loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the loader finished uncancelled, did not fail, and the copy
     * is fresh enough; in every other case it returns null. A cancelled or failed load sets no
     * status here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The time is taken before load so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 172,800,000 ms before
                    // now, ageMillis exceeds the limit and the status becomes STALE. A timestamp
                    // later than now gives a negative age, which is treated as stale too.
                    long ageMillis = now - loader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * The LOAD, EXPAND, SAVE and CANCEL actions and the broadcast actions all begin with this
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.garravel.characters.Audio61455.PlaylistManager.";
    }

    /**
     * A null playlist or a null or empty filename counts as a failed save and is reported through
     * broadcastError. A successful save broadcasts PLAYLIST_SAVED with the filename. An
     * IOException leads to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            boolean saved = false;
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!saved) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                } else {
                    setStatus(PlaylistStatus.SAVED);
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction("com.garravel.characters.Audio61455.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(resultIntent);
                }
            }
        }
    }

    // The status is also persisted so that other components can query it
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.garravel.characters.Audio61455.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the failure status before
     * calling. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction("com.garravel.characters.Audio61455.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Reads the stored status, not the field, so it answers correctly from outside the service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading, and isSaving also counts it as saving, because an expand can
     * end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garravel.characters.Audio61455.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path depends on this manager; IntentService calls onCreate before it
        // delivers any intent to onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled while the status is SAVING, so a save in
        // progress is allowed to finish; a load or save in any other state is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garravel.characters.Audio61455.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                playlist = null;
                final String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so a CANCEL received during the load
                    // reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction("com.garravel.characters.Audio61455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    } else if (playlist != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction("com.garravel.characters.Audio61455.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
                        resultIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                }
            }else if ("com.garravel.characters.Audio61455.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // The expansion starts from whatever the last LOAD or EXPAND stored; without one
                // the job ends with ERROR_EXPANDING and no ids.
                final Playlist sourcePlaylist = Audio61455_PlaylistManager.getCurrentPlaylist();
                String expandedPlaylistId = null;
                boolean saveAfterExpanding = false;
                if (sourcePlaylist != null) {
                    expandedPlaylistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int expandedPlaylistFilesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int expandedPlaylistTitlesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int expandedPlaylistDescResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int expandedPlaylistTypesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false; the
                    // later save then reports ERROR_SAVING. An empty filename disables saving.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts with the source playlist's id and name, and the
                            // next lines copy its description, image, author and category, so the
                            // expanded playlist keeps the source's metadata.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(expandedPlaylistFilesResId);
                                final String[] titles = res.getStringArray(expandedPlaylistTitlesResId);
                                final String[] descriptions = res.getStringArray(expandedPlaylistDescResId);
                                final String[] trackTypeNames = res.getStringArray(expandedPlaylistTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist here; currentPlaylist is
                        // replaced by the expanded one only after this call.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction("com.garravel.characters.Audio61455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                        // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
                        // the expansion before PLAYLIST_SAVED or the save error arrives.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garravel.characters.Audio61455.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; a null playlist or filename ends as ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(Audio61455_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME"));
            } else if ("com.garravel.characters.Audio61455.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.garravel.characters.Audio61455.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled  = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);

    }

}
