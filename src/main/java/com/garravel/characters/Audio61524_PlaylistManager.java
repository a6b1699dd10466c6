/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time, and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so the static isLoading, isExpanding and isSaving queries can answer
 * without a service instance. The in-memory playlist is a static field: a successful load or
 * expand replaces it, and expand and save read it, so an expand or save issued before any load has
 * nothing to work on. A cancel intent is acted on in onStartCommand, ahead of the queue, by
 * flagging the live loader and expander.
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

/**
 * Background service that loads, expands and saves the playlist and keeps the current one in memory.
 */
public class Audio61524_PlaylistManager extends IntentService {
    /**
     * PACKAGE_NAME is the base for every ACTION_ string and for the preference file name; the
     * EXTRA_ keys use a separate base string, so they do not start with getPrefix().
     */
    private static final String PACKAGE_NAME = "com.garravel.characters.Audio61524.PlaylistManager";
    public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
    public static final String EXTRA_FILENAME = "com.garravel.characters.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.garravel.characters.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.garravel.characters.PlaylistManager.extra.STATUS";
    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them, and each intent carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PREFERENCES_NAME = PACKAGE_NAME;
    /**
     * The status is stored under this key as the enum constant's name, for example "LOADING".
     */
    public static final String STATUS_PREFERENCE = "STATUS";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the worker thread by loadPlaylist, savePlaylist and the expand branch, and read
     * on the main thread by onStartCommand and onDestroy; volatile makes the latest reference
     * visible across the two threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; the broadcasts read this field, while the static
     * queries read the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so once set, every later load or expand
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and can be read by the package without
     * binding; it is replaced only through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the prefix shared by all ACTION_ strings, so ACTION_LOAD equals getPrefix() +
     * "action.LOAD".
     */
    public static String getPrefix() {
        return PACKAGE_NAME + ".";
    }

    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * With no stored value the result is UNKNOWN; a stored name is turned back into the enum with
     * valueOf.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            context.getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFERENCE)) {
                String status = prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(status);
            }
        }

        return ret;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.EXPANDING.equals(status);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    /**
     * Builds an explicit intent for this service; the max-age extra of 0 replaces the 86400000 ms
     * default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent =
            new Intent(ACTION_LOAD, null, context, Audio61524_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 accepts a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio61524_PlaylistManager() {
        // The string is the name IntentService gives its worker thread.
        super("Audio61524_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here, before any intent reaches onHandleIntent, because every broadcast helper
        // sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order; each branch
     * sets a status first, so status queries reflect the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                // A null or empty filename ends as ERROR_LOADING, and the error broadcast then has
                // no filename extra when the name was null.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns: a cancel arriving mid-load flags the
                    // loader, loadPlaylist returns null, and this branch reports CANCELLED_LOADING
                    // instead of not-loaded.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null playlist without cancellation means stale, not found, an I/O
                            // error or a failed load; the broadcast carries whatever status
                            // loadPlaylist left, for example STALE.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPL = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPL = null;
                // Without a current playlist the final else reports ERROR_EXPANDING with neither a
                // filename nor a playlist id.
                if (currentPL != null) {
                    playlistId = currentPL.id;
                    // All four IDs must name string arrays; the default 0 is not a valid resource
                    // ID, and Resources.getStringArray throws NotFoundException for it.
                    final int filesResID =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, so with the save extra set,
                    // savePlaylist runs after the expand broadcast and ends in ERROR_SAVING.
                    boolean save = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPL.id);
                        return;
                    } else {
                        if (currentPL != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's id and name,
                                // copies its title, description, subtitle and category, appends
                                // the tracks from the four resource arrays, and build produces the
                                // new playlist.
                                expander =
                                    new Playlist.PlaylistExpander(currentPL.id, currentPL.name);
                                if (expander != null) {
                                    final String[] expandFiles =
                                        resources.getStringArray(filesResID);
                                    final String[] expandTitles =
                                        resources.getStringArray(titlesResID);
                                    final String[] expandDescriptions =
                                        resources.getStringArray(descriptionsResID);
                                    final String[] expandTrackTypes =
                                        resources.getStringArray(trackTypesResID);
                                    expander.title = currentPL.title;
                                    expander.description = currentPL.description;
                                    expander.subtitle = currentPL.subtitle;
                                    expander.category = currentPL.category;

                                    expandedPL = expander.addTracks(expandFiles, expandTitles,
                                        expandDescriptions, expandTrackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
                    // when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPL != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist as it was before expansion, while the
                            // broadcast, which also makes expandedPL current, carries the new one;
                            // any save runs only after both.
                            AudioService.onPlaylistExpanded(currentPL);
                            broadcastPlaylistExpanded(expandedPL);
                            if (save) {
                                savePlaylist(expandedPL, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the playlist is read, so with no current playlist or
                // filename, savePlaylist moves the status on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // get the current playlist
                Playlist currentPL = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPL, filename);
            } else
            if (ACTION_CANCEL.equals(action)) {
                // Nothing currently to do here - interruptions are handled on sending the intent
                // in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel reaches a load or expand still running; setting the flags directly stops that work at
     * its next cancellation check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // stop any running load or expansion as soon as possible
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // cancel a load still in progress unless the playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // Unlike the loader above, which is spared while saving, a pending or running expander is
        // cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Writes through a new loader wrapping the playlist, so a later cancel targets this save;
     * success gives SAVED and a saved broadcast, while a null playlist, a null or empty filename,
     * or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(Audio61524_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // send a status update
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when the load finished without cancel or failure and its age
     * passes the check; otherwise it returns null with the status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the request. For
                // example, now 1,000,000 and timestamp 900,000 give an age of 100,000, accepted
                // under a max of 86,400,000; a timestamp of 1,100,000 gives -100,000, stale
                // whenever the max is above 0.
                long now = System.currentTimeMillis();
                loader.load(Audio61524_PlaylistManager.this, filename);
                // A cancelled or failed load sets no status here, so LOADING stays and null is
                // returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                // check whether the loaded playlist is the right age
                    long ageMS = now - loader.timestamp;
                    // with a max age set, a playlist that is too old or in the future is stale
                    if (maxAgeMS <= 0 || (ageMS >= 0 && ageMS <= maxAgeMS)) {
                        // AudioService learns of the playlist before the caller sends the loaded
                        // broadcast.
                        pl = loader.readPlaylist(Audio61524_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * The field changes at once, and commit writes synchronously, so the stored status is in place
     * before the next broadcast and other components calling isLoading and the like see it.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        final SharedPreferences prefs =
            getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS_PREFERENCE, s.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers set the status before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // broadcast an error message containing the status and filename of the playlist that was
        // attempted to load
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            // Replacing the current playlist before sendBroadcast means receivers that call
            // getCurrentPlaylist get the one just loaded.
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // set this playlist as the new current
            setCurrentPlaylist(playlist);
            // send info on the playlist just loaded
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
        if (pl != null) {
            // As with loading, the expanded playlist becomes current before the broadcast, so
            // receivers read the new track list.
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // set this playlist as the new current
            setCurrentPlaylist(pl);
            // send info on the playlist just expanded
            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // Carries only the filename, with no status or playlist id.
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // send info on the playlist just saved
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        // Sent when loading ends without a playlist and without cancellation; receivers read
        // EXTRA_STATUS to tell stale, not found and error apart.
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // broadcast a status message containing the filename of the playlist that was attempted to
        // load
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }
}
