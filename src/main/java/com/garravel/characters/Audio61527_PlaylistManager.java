/*
 * Runs playlist jobs one at a time on the worker thread of an IntentService: loading a playlist
 * from a file, expanding the current playlist with track listings from string-array resources, and
 * saving it back to a file. Each job writes its progress into a volatile status field that is
 * mirrored into private SharedPreferences, so the static query methods can read it without a
 * service instance. Loaded and expanded playlists are stored in a static field that later expand
 * and save jobs read. Results and failures are reported as local broadcasts carrying the filename,
 * playlist id or status name. Cancel intents are handled in onStartCommand on the main thread,
 * ahead of the queued work.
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
 * <p>An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.</p>
 */
public class Audio61527_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent; ACTION_CANCEL is instead acted on in onStartCommand,
     * before it reaches the queue.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.garravel.characters.Audio61527.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.garravel.characters.Audio61527.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.garravel.characters.Audio61527.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.garravel.characters.Audio61527.PlaylistManager.action.CANCEL";
    
    /**
     * Actions of the local broadcasts sent back to listeners; all of them carry CATEGORY_DEFAULT,
     * and failures and cancellations both use BROADCAST_ERROR, with the status name telling them
     * apart.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.garravel.characters.Audio61527.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.garravel.characters.Audio61527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.garravel.characters.Audio61527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.garravel.characters.Audio61527.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            "com.garravel.characters.Audio61527.PlaylistManager.broadcast.ERROR";

    // Parameters
    private static final String EXTRA_FILENAME =
            "com.garravel.characters.PlaylistManager.extra.FILENAME";
    /**
     * Read by the load job; zero or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.garravel.characters.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.garravel.characters.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preferences holding the last status
    private static final String PREFS_NAME =
            "com.garravel.characters.Audio61527.PlaylistManager";
    /**
     * Holds the PlaylistStatus name written on every setStatus call, so it always reflects the
     * latest step of the latest job.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Playlist
    private static Playlist currentPlaylist;
    
    // Persisters and expanders
    private volatile Playlist.PlaylistLoader persister;
    /**
     * Both helpers are replaced by each load, expand or save, and are volatile because
     * onStartCommand and onDestroy cancel them from the main thread while the worker thread is
     * using them.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Cancellation flag
    private volatile boolean cancelled;

    // Use a local-only broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Matches the prefix of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ strings, which
     * use a shorter package prefix.
     */
    static public String getActionPrefix() {
        return "com.garravel.characters.Audio61527.PlaylistManager.";
    }

    public Audio61527_PlaylistManager() {
        super("Audio61527_PlaylistManager");
    }
    
    /**
     * Builds a load request without an age limit, because it passes 0 for the maximum age instead
     * of leaving the one-day default in place.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio61527_PlaylistManager.class);
        intent.putExtra(Audio61527_PlaylistManager.EXTRA_FILENAME,
                filename);
        // A maximum age of 0 disables the age check
        intent.putExtra(Audio61527_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Use a local-only broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A persister still working during a save is left alone, so a file that is being written
        // is not cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && persister != null) {
            // Try to cancel the persister
            if (persister.isLoading() || persister.isSaving()) {
                persister.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            // Try to cancel the expander
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here instead of waiting behind the running work
        if (intent != null) {
            final String action = intent.getAction();
            // Sets the flag and cancels the helpers right away, since the queued copy of this
            // intent would only run after the current job has finished; super is still called, so
            // IntentService queues it and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                stopPersister();
                stopExpander();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will block other tasks.
     *
     * @param intent The value passed to
     *               {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Load an existing playlist from a file in the main storage area
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long ttl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, ttl);
                // Checked before the result, so a cancel that arrives mid-load is reported as
                // CANCELLED_LOADING even when a playlist was read.
                if (cancelled || (persister != null && persister.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Broadcast cancellation
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        final Intent current = new Intent();
                        current.setAction(BROADCAST_PLAYLIST_LOADED);
                        current.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        current.putExtra(EXTRA_FILENAME, filename);
                        current.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(current);
                    }
                }
                else {
                    // Broadcast "not loaded"
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name here is whatever loadPlaylist left behind, such as STALE or
                    // NOT_FOUND, so listeners can tell why nothing was loaded.
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoaded);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                
                // Expand the current playlist contents from Resources
                final Playlist sourcePlaylist = currentPlaylist;
                // Expansion needs a playlist already set by a load, a previous expand or
                // setCurrentPlaylist; without one the job ends with ERROR_EXPANDING and an error
                // broadcast with no extras.
                if (sourcePlaylist != null) {
                    // Get the Resource IDs and intent extras
                    final String playlistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save, while a null filename leaves the extra
                    // in effect, so savePlaylist later rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Was the thread cancelled?
                    if (cancelled) {
                        // Broadcast cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the source playlist's id and name, and its
                            // options, extras, flags and metadata are copied from the source
                            // before the tracks are added.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (expander != null) {
                                // A resource id that is absent from the intent defaults to 0, and
                                // Resources.getStringArray throws NotFoundException for an id it
                                // cannot resolve.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
    
                                // Copy the playlist's properties
                                expander.options = sourcePlaylist.options;
                                expander.extras = sourcePlaylist.extras;
                                expander.flags = sourcePlaylist.flags;
                                expander.metadata = sourcePlaylist.metadata;
    
                                // Expand the playlist contents with the track listings
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Checked after build so a cancel from onStartCommand during expansion reports
                    // CANCELLED_EXPANDING instead of success.
                    if (expander != null && expander.isCancelled()) {
                        // Broadcast cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, and the static
                        // currentPlaylist is replaced by the expanded one only after that call.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            final Intent current = new Intent();
                            current.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            current.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            current.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(current);
                        }
                        // The save runs on the same worker thread after the expanded broadcast,
                        // and it sends its own saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Broadcast "not expanded"
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Broadcast "not expanded"
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Save a Playlist into a file in the main storage area
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this point; if there is none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand(), above.
            }
        }
    }

    /**
     * Loads a playlist from the given file. When maxAgeMillis is positive,
     * a playlist older than that is rejected as stale.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis) {
        Playlist playlist = null;
        persister = new Playlist.PlaylistLoader();
        if (persister == null) {
			return null;
		}
        try {
            // Start the clock
            long loadTimeMillis = System.currentTimeMillis();
            
            // load is expected to report cancellation or failure through the persister's state;
            // only a clean load goes on to the age check and the read.
            persister.load(this, filename);
            if (!persister.isCancelled() && !persister.hasFailed()) {
                // The age is the start time minus the file's timestamp; for example, with a
                // one-day maximum of 86400000, a timestamp 90000000 ms old is stale, and so is one
                // that lies in the future.
                loadTimeMillis = loadTimeMillis - persister.timestamp;
                if (maxAgeMillis > 0 && (loadTimeMillis < 0 ||
                        loadTimeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set and AudioService is told only after the playlist is read; an
                // IOException thrown by the read skips both and sets ERROR_LOADING.
                playlist = persister.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            // A missing file is not treated as an error here, so the caller sends the "not loaded"
            // broadcast with NOT_FOUND instead of BROADCAST_ERROR.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any null playlist, null or empty filename, or IOException falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            persister = new Playlist.PlaylistLoader(playlist);
            if (persister == null) {
				return;
			}
            try {
                persister.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent current = new Intent();
                current.setAction(
                        Audio61527_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                current.addCategory(Intent.CATEGORY_DEFAULT);
                current.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(current);
                // Returns here so the error status and error broadcast below run only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the field and the stored preference together, so the static queries see the same
     * status as this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so the status is stored before the job continues
                // and before any broadcast that follows.
                editor.commit();
            }
        }
    }
    
    /**
     * Must run after setStatus, since the broadcast takes its status extra from the field; null
     * filename or playlist id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent current = new Intent();
        current.setAction(BROADCAST_ERROR);
        current.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners get the enum name, which they can turn back into a value with
        // PlaylistStatus.valueOf.
        current.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            current.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            current.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(current);
    }

    /**
     * These queries read the stored status rather than the instance field, so any component with a
     * context can call them, even when no service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text does not name a PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = 
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(
                PREF_KEY_STATUS)) {
            final String statusString = preferences.getString(
                    PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);        
        }
        return status;
    }

    /**
     * The playlist is held in a static field shared by every instance, so it is still there after
     * the service is destroyed, for as long as the process runs.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Cancellation only sets the state; the running load or save has to notice the change by
     * itself.
     */
    private void stopPersister() {
        if (persister != null) {
            // Attempt to cancel loading
            persister.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
    }

    /**
     * Used on a cancel request; the expand job checks isCancelled after build to report it.
     */
    private void stopExpander() {
        if (expander != null) {
            // Attempt to stop the expander
            expander.cancel();
        }
    }
}
