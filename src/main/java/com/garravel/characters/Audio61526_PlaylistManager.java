/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records its progress as a
 * PlaylistStatus, both in a field and in a private SharedPreferences file, so static queries such
 * as isLoading can read it from any ContextWrapper without a service instance. A successful load
 * or expand replaces the static current playlist, which later expand and save requests work on, so
 * a load has to come first. CANCEL intents are acted on in onStartCommand on the main thread,
 * which sets flags that the worker checks around its long steps.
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

public class Audio61526_PlaylistManager extends IntentService {

    /**
     * Shared by all instances. It is set by a successful load or expand and by setCurrentPlaylist,
     * and EXPAND and SAVE requests read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the last value passed to setStatus. Error and not-loaded broadcasts copy its name into
     * their STATUS extra.
     */
    private volatile PlaylistStatus status;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a CANCEL intent sets this, it stays true for this instance, so any load or expand
     * handled afterwards ends as cancelled.
     */
    private volatile boolean cancelled;


    public Audio61526_PlaylistManager() {

        super("Audio61526_PlaylistManager");

        // This initial value lives in memory only; the preferences file is not touched until the
        // first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;

    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, which only applies when maxAgeMillis
     * > 0. The saved file is then read whatever its timestamp, instead of using the one-day
     * default from onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        final Intent intent = new Intent("com.garravel.characters.Audio61526.PlaylistManager.action.LOAD", null, context, Audio61526_PlaylistManager.class);

        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;

    }

    /**
     * Returns the playlist, or null when the loader is cancelled or failed, the file is too old
     * (STALE), missing (NOT_FOUND), or unreadable (ERROR_LOADING). On success it sets FRESH and
     * notifies AudioService. The loader is kept in a field so that a cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {

            try {

                // The clock is read before loading, so age is measured from the start of the
                // request.
                final long nowTime = System.currentTimeMillis();

                this.loader.load(this, filename);

                // Status is left as LOADING here. The caller then reports cancellation, or else a
                // not-loaded broadcast that carries LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {

                    return playlist;

                }

                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before nowTime,
                // age 90000000 is above the limit, so the result is STALE and null. A negative
                // age, from a future timestamp, is treated as stale too.
                final long age = nowTime - this.loader.timestamp;

                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {

                    this.setStatus(PlaylistStatus.STALE);

                } else {

                    playlist = this.loader.readPlaylist(this);

                    this.setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);

                }

            } catch (final FileNotFoundException fnfe) {

                this.setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException ioe) {

                ioe.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }

    public static String getActionPrefix() {

        return "com.garravel.characters.Audio61526.PlaylistManager.";

    }

    /**
     * Replaces the shared playlist without sending any broadcast or status change.
     */
    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;

    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Otherwise it goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if an
     * IOException is thrown.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {

            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);

            return;

        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field so that cancel in onStartCommand can reach the saving loader.
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader == null) {

            return;

        }

        try {

            this.loader.save(this, filename);

            this.setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();

            intent.setAction("com.garravel.characters.Audio61526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);

            this.localBroadcastManager.sendBroadcast(intent);

        } catch (final IOException ioe) {

            ioe.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_SAVING);

            this.broadcastError(filename, null);

        }
    }

    /**
     * Writes the status to memory and to preferences. commit() writes synchronously, so the static
     * status queries see the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        final SharedPreferences sharedPreferences = getSharedPreferences("com.garravel.characters.Audio61526.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences == null) {

            return;

        }

        final SharedPreferences.Editor editor = sharedPreferences.edit();

        if (editor != null) {

            editor.putString("STATUS", status.name());

            editor.commit();

        }

    }

    /**
     * The STATUS extra is read from the field, so callers call setStatus before this.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();

        intent.setAction("com.garravel.characters.Audio61526.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {

            intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);

        }

        if (playlistId != null) {

            intent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        }

        this.localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * These queries read the persisted status, so they reflect the last value any instance stored,
     * even after the service has stopped. EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    static boolean isLoading(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSaving(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.garravel.characters.Audio61526.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            if (sharedPreferences.contains("STATUS")) {

                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

            }

        }

        return status;

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast goes through this manager, so it is created before any intent reaches
        // onHandleIntent.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A running save is not interrupted. Only a load, or a loader still loading or saving
        // while the status is something other than SAVING, is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {

            if (this.loader.isLoading() || this.loader.isSaving()) {

                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            }

        }

        if (this.expander != null) {

            if (this.expander.isRunning() || this.expander.isPending()) {

                this.expander.cancel();

            }

        }

        super.onDestroy();

    }

    /**
     * Runs on the worker thread and dispatches on the action string. A CANCEL intent reaching this
     * point does nothing, because onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {

            return;

        }

        final String action = intent.getAction();

        if ("com.garravel.characters.Audio61526.PlaylistManager.action.LOAD".equals(action)) {

            // LOADING is stored before the filename is checked, so a bad request briefly reports
            // loading before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename == null || "".equals(filename)) {

                this.setStatus(PlaylistStatus.ERROR_LOADING);

                this.broadcastError(filename, null);

                return;

            }

            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked after loading, so a loaded playlist is discarded if a cancel
            // arrived during the load.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {

                this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                this.broadcastError(filename, null);

                return;

            }

            // A null result keeps whatever status loadPlaylist left (STALE, NOT_FOUND,
            // ERROR_LOADING or LOADING) and reports it.
            if (playlist == null) {

                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.garravel.characters.Audio61526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);

                this.localBroadcastManager.sendBroadcast(broadcastIntent);

                return;

            }

            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.garravel.characters.Audio61526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The shared playlist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;

            broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            localBroadcastManager.sendBroadcast(broadcastIntent);

        } else if ("com.garravel.characters.Audio61526.PlaylistManager.action.EXPAND".equals(action)) {

            this.setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist from the last load or expand; with none, it fails at
            // once with ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;

            String playlistId = null;

            if (playlist != null) {

                playlistId = playlist.id;

            } else {

                this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                this.broadcastError(null, null);

                return;

            }

            // These four string-array resource ids are read as parallel arrays and handed together
            // to addTracks.
            final int filesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a non-empty filename. A null filename passes this test,
            // and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            final Playlist expandedPlaylist;

            // A cancel that arrived before expansion starts stops the request here, without
            // reading any resources.
            if (this.cancelled) {

                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                this.broadcastError(null, playlist.id);

                expandedPlaylist = null;
                return;

            } else if (playlist == null) {

                expandedPlaylist = null;

            } else {

                final Resources res = getResources();

                if (res != null) {

                    final String[] urls;
                    final String[] titles;
                    final String[] descriptions;
                    final String[] trackTypes;

                    // Kept in the shared field so that onStartCommand or onDestroy can cancel it
                    // while tracks are being added.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (this.expander != null) {

                        urls = res.getStringArray(filesResId);

                        titles = res.getStringArray(titlesResId);

                        descriptions = res.getStringArray(descriptionsResId);

                        trackTypes = res.getStringArray(trackTypesResId);

                        // Carries the source playlist's metadata over to the rebuilt playlist,
                        // which gets the tracks from the resource arrays.
                        this.expander.title = playlist.title;
                        this.expander.creator = playlist.creator;
                        this.expander.info = playlist.info;
                        this.expander.imageUrl = playlist.imageUrl;

                        expandedPlaylist = this.expander.addTracks(urls, titles, descriptions, trackTypes).build();

                    } else {

                        expandedPlaylist = null;

                    }

                } else {

                    expandedPlaylist = null;

                }

            }

            // A cancel during expansion discards the built playlist, and the shared playlist stays
            // as it was.
            if (this.expander != null && this.expander.isCancelled()) {

                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                this.broadcastError(null, playlistId);

                return;

            }

            if (expandedPlaylist != null) {

                this.setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {

                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.garravel.characters.Audio61526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The shared playlist is swapped before the broadcast is sent, as in the load
                    // branch.
                    currentPlaylist = expandedPlaylist;

                    broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    localBroadcastManager.sendBroadcast(broadcastIntent);

                }

                // savePlaylist then replaces EXPANDED with SAVING, followed by SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {

                    this.savePlaylist(expandedPlaylist, filename);

                    return;

                }

            } else {

                this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                this.broadcastError(null, playlistId);

                return;

            }

        } else if ("com.garravel.characters.Audio61526.PlaylistManager.action.SAVE".equals(action)) {

            // Saves the shared current playlist; if none is loaded, savePlaylist reports
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);

            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME"));

        } else if ("com.garravel.characters.Audio61526.PlaylistManager.action.CANCEL".equals(action)) {

            // cancellation is handled in onStartCommand

        }

    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The intent is still passed to super, which queues it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.garravel.characters.Audio61526.PlaylistManager.action.CANCEL".equals(action)) {

                this.cancelled = true;

                if (this.loader != null) {

                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                }

                if (this.expander != null) {

                    this.expander.cancel();

                }

                // Asks the service to stop, so its onDestroy cancellation also runs.
                this.stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);
    }
}
