/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks the work by the intent's
 * action: it calls loadPlaylist or savePlaylist, or it builds an expanded playlist from four
 * string-array resources. Results go into the static currentPlaylist, so later expand and save
 * requests work on the last playlist that was loaded or expanded. Each step records a
 * PlaylistStatus through setStatus, which also commits it to SharedPreferences so the static
 * helpers can read progress from any context. A cancel intent is caught in onStartCommand on the
 * main thread, and it flags the active loader and expander while the worker is busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audio61531_PlaylistManager extends IntentService {

    /* Preferences - Central storage for settings. */
    public static final String EXTRA_PREFIX = "com.garravel.characters.PlaylistManager.";
    /**
     * Extra keys use EXTRA_PREFIX, which lacks the Audio61531 segment found in action names and
     * the preference file, so senders must use these constants rather than build keys from
     * ACTION_PREFIX.
     */
    public static final String ACTION_PREFIX = "com.garravel.characters.Audio61531.PlaylistManager.";
    /**
     * The instance setStatus writes this preference file and the static getStatus reads it, so
     * both must name the same file.
     */
    public static final String PREF_NAME = "com.garravel.characters.Audio61531.PlaylistManager";
    /**
     * Holds the enum constant's name. getStatus turns it back with valueOf, so renaming a
     * PlaylistStatus constant makes an already stored old name throw IllegalArgumentException.
     */
    private static final String PREF_STATUS = "STATUS";
    /* Extras */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist. When the extra is
     * absent, onHandleIntent uses a default of 86400000 ms, which is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Honoured only together with a filename extra that is not empty; see the save flag in the
     * expand branch.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /* Actions */
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand. The queued copy does nothing in onHandleIntent.
     */
    public static final String ACTION_CANCEL_ANY_PLAYLIST_WORK = ACTION_PREFIX + "action.CANCEL";
    /* Broadcasts */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Carries the current status name and the filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Carries the current status name, plus the filename or the playlist id when the caller has
     * one.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // also persisted to SharedPreferences so it can be read statically
    /**
     * Only ever set to true, in onStartCommand; the worker checks it before loading results and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue drains. It is written by a successful load, a successful expand and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on each load and each save, so cancelling or destroying the service affects only
     * the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio61531_PlaylistManager() {
        super("Audio61531_PlaylistManager");
    }

    /**
     * A max age of 0 skips the staleness check, so a load started from this intent accepts the
     * file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio61531_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Load a playlist file, returning null if it is cancelled, failed, stale, missing or unreadable.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken here, before loading, and is compared with the file's
                // timestamp below.
                long modifiedDate = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null without changing status; onHandleIntent then tells a cancel apart
                // by checking loader.isCancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age exceeds
                // the limit and the result is STALE. A timestamp in the future gives a negative
                // age, which also counts as stale.
                long ageOfPlaylistMilliseconds = modifiedDate - loader.timestamp;
                if ((maxAgeMilliSeconds > 0) && ((ageOfPlaylistMilliseconds < 0) || (ageOfPlaylistMilliseconds > maxAgeMilliSeconds))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent stores it in
                // currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Only save if we have been given a filename.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a fresh loader and stores it in the field, so a cancel request
            // can reach the save.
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
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // now fall through to set ERROR status and broadcast...
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write; the error
        // broadcast carries ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the static getStatus sees the new value as soon as this
     * returns. Callers set the status before broadcasting because broadcastError reads this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so the status a caller set just before this call is the one reported.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio61531_PlaylistManager.getStatus(contextWrapper);
        // EXPANDING counts as loading here as well as in isSaving.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio61531_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio61531_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return Audio61531_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any intent is handled; every broadcast path relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled. The expander is cancelled
        // whenever it is running or pending.
        if (status != PlaylistStatus.SAVING) {
            // a save in progress is left to finish
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                // Cancels by writing the loader's state directly; the loader's own checks then see
                // CANCELLED.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back. A cancelled expander left
                    // from an earlier expand also counts.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only when a playlist was actually loaded.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // not loaded: the status tells whether it was stale, missing or unreadable
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, so the whole expansion works on one
                // playlist even if the field changes meanwhile.
                Playlist origPlaylist = currentPlaylist;
                String origPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (origPlaylist != null) {
                    origPlaylistId = origPlaylist.id;
                    // All four ids must name string-array resources. The 0 defaults are not valid
                    // resource ids, and getStringArray would throw Resources.NotFoundException for
                    // them.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputPlaylistName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set it reaches
                    // savePlaylist, which rejects it with ERROR_SAVING.
                    boolean save = !"".equals(outputPlaylistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked before any resources are read or tracks are built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);
                                expander.description = origPlaylist.description;
                                expander.creator = origPlaylist.creator;
                                expander.location = origPlaylist.location;
                                expander.info = origPlaylist.info;
                                // Copies the original's metadata to the expander, then appends
                                // tracks from the four arrays and builds the expanded playlist.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build is reported instead of the built
                    // result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(origPlaylist);
                        if (expandedPlaylist != null) {
                            // only broadcast if not null
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later save or
                            // expand uses it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast and moves the status on to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, outputPlaylistName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // Taken when there is no current playlist; the error broadcast then carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if there is none, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_ANY_PLAYLIST_WORK.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches work in progress on the worker. super still
        // queues the intent, and onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL_ANY_PLAYLIST_WORK.equals(intent.getAction())) {
            cancelled = true;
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
