/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers send request intents (ACTION_LOAD via
 * createLoadIntent, ACTION_EXPAND, ACTION_SAVE) and listen for the BROADCAST_* actions.
 * onHandleIntent dispatches on the action to loadPlaylist, expandPlaylist or savePlaylist. Each
 * step records progress with setStatus, which writes both the instance field and a private
 * SharedPreferences entry that the static isLoading, isSaving and isExpanding queries read back.
 * The static currentPlaylist holds the result, and expand and save take it as their input;
 * ACTION_CANCEL is intercepted in onStartCommand so it can reach work already running.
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

public class Audio61525_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the objects doing the current work. Each load, save or expand replaces them, and
     * onStartCommand and onDestroy reach them from the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by an ACTION_CANCEL in onStartCommand. The load and expand branches check it so they
     * report a cancellation instead of a result.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the result of the last successful load or expand. ACTION_EXPAND and ACTION_SAVE read
     * it, so without a prior load they end in ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * without a service instance. EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN until something has been stored. The stored string is an enum name written
     * by setStatus, which is what valueOf parses back. The preference file name must match the one
     * used in setStatus.
     */
    private static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences("com.garravel.characters.Audio61525.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static final String ACTION_PREFIX = "com.garravel.characters.Audio61525.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String EXTRA_PREFIX = "com.garravel.characters.PlaylistManager.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // One day
    public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS =
            (24 * 60 * 60 * 1000);

    /**
     * A max age of 0 switches off the staleness test in loadPlaylist, which applies only to ages
     * above zero. The one-day default is used only when this extra is missing.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio61525_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String BROADCAST_EXTRA_PREFIX = EXTRA_PREFIX;

    public static final String BROADCAST_EXTRA_STATUS = BROADCAST_EXTRA_PREFIX +
            "extra.STATUS";

    /**
     * This is the same key string as EXTRA_FILENAME, since both are built on EXTRA_PREFIX.
     */
    public static final String BROADCAST_EXTRA_FILENAME = BROADCAST_EXTRA_PREFIX +
            "extra.FILENAME";

    public static final String BROADCAST_EXTRA_PLAYLIST_ID =
            BROADCAST_EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio61525_PlaylistManager() {
        super("Audio61525_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a running load or expansion as cancelled when the service is torn down. The loader is
     * not marked while the status is SAVING, so a save in progress is not flagged cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = com.garravel.characters.Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxPlaylistAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                // A null or empty filename ends the request with ERROR_LOADING. The error
                // broadcast then carries no filename when it was null.
                if ((filename == null) ||
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliSecs);
                // Cancellation overrides any result, so even a playlist that finished loading is
                // reported as CANCELLED_LOADING. onStartCommand may set these flags while
                // loadPlaylist runs.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver calling getCurrentPlaylist sees the new one. The broadcast
                        // itself carries only the filename and the playlist id.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // A null result without cancellation lands here. The status extra tells receivers
                // why, for example STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each id defaults to 0 when absent and is later passed to
                // Resources.getStringArray, so callers must supply string-array resource ids.
                int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the flag set, a null filename still gives true here, and savePlaylist then
                // rejects it with ERROR_SAVING after the expanded broadcast. An empty filename
                // turns saving off.
                boolean saveAfterExpand = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    expandedPlaylist = expandPlaylist(playlist, fileNamesResId, titlesResId,
                            descriptionsResId, trackTypesResId);
                }
                // This is checked after expandPlaylist returns because onStartCommand or onDestroy
                // can cancel the expander from the main thread while it runs.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the expanded playlist replaces the static one before
                        // receivers are told.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread, so it finishes before the next
                    // queued intent is handled. The status moves from EXPANDED to SAVING and then
                    // to SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever a load or expand left in currentPlaylist. savePlaylist turns a
                // null playlist or filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent. This lets a cancel
     * reach a running load or expansion instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = com.garravel.characters.Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued as usual, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        PlaylistStatus errorStatus = null;
        try {
            long sinceLastUpdateMilliSecs = 0L;
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null without changing the status set by the
            // caller.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            // This is the age of the stored playlist, measured against the time sampled before
            // loading. With the one-day default, a timestamp 25 hours old gives 90,000,000 ms,
            // which exceeds 86,400,000, so the result is STALE. A negative age, meaning a
            // timestamp in the future, is treated as stale too.
            sinceLastUpdateMilliSecs = now - loader.timestamp;
            if ((maxPlaylistAgeMilliSecs > 0L) &&
                    ((sinceLastUpdateMilliSecs < 0L) ||
                            (sinceLastUpdateMilliSecs > maxPlaylistAgeMilliSecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Reached only after the age test passes, so a stale file is never read into a
            // playlist here.
            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        if (errorStatus != null) {
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Builds a new playlist with the source's id and name and copies its description, author,
     * category and language. Its tracks come from four string arrays read from resources; the
     * source playlist's own tracks are not handed to the expander.
     */
    private Playlist expandPlaylist(Playlist playlist,
                                    int fileNamesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;

        Resources res = getResources();
        if (res == null) {
            return expandedPlaylist;
        }

        expander = new Playlist.PlaylistExpander(playlist.id,
                playlist.name);
        if (expander == null) {
            return expandedPlaylist;
        }
        // Resources.getStringArray throws Resources.NotFoundException for an id that names no
        // string-array resource, and the exception propagates out of onHandleIntent.
        String[] fileNames = res.getStringArray(fileNamesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] trackTypes = res.getStringArray(trackTypesResId);
        expander.description = playlist.description;
        expander.author = playlist.author;
        expander.category = playlist.category;
        expander.language = playlist.language;
        expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();

        return expandedPlaylist;
    }

    /**
     * The new loader goes into the shared field, where a cancel or onDestroy can reach it. On
     * success the status becomes SAVED with a PLAYLIST_SAVED broadcast. Bad input or an
     * IOException ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if ((playlist == null) ||
                (filename == null) ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);

            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so broadcastError reads the same value. commit writes synchronously,
     * so the static queries see the new status before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.garravel.characters.Audio61525.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor =
                prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * The status extra comes from the field, so every caller calls setStatus first. The filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);

        return;
    }
}
