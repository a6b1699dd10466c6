/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * through app-local broadcasts. Each job records its progress as a PlaylistStatus, both in a
 * volatile field and in a private preferences file, so other components can poll it through the
 * static status checks. The loaded or expanded playlist is kept in a static field that later
 * expand and save requests read, so a load or setCurrentPlaylist must come before them. A cancel
 * request acts at once on the calling thread by flagging the loader and expander that the worker
 * thread is using.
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

public class Audio61528_PlaylistManager extends IntentService {
    
    /**
     * Volatile because the worker thread creates it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * The trailing dot is cut off to form the preferences file name, e.g.
     * "com.garravel.characters.Audio61528.PlaylistManager".
     */
    private static String actionPrefix = "com.garravel.characters.Audio61528.PlaylistManager.";

    public static final String ERROR_BROADCAST = "com.garravel.characters.Audio61528.PlaylistManager.broadcast.ERROR"; 
    public static final String PLAYLIST_SAVED_BROADCAST = "com.garravel.characters.Audio61528.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
    public static final String PLAYLIST_LOADED_BROADCAST = "com.garravel.characters.Audio61528.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.garravel.characters.Audio61528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.garravel.characters.Audio61528.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String EXPAND_PLAYLIST_ACTION = "com.garravel.characters.Audio61528.PlaylistManager.action.EXPAND"; 
    public static final String SAVE_PLAYLIST_ACTION = "com.garravel.characters.Audio61528.PlaylistManager.action.SAVE"; 
    public static final String LOAD_PLAYLIST_ACTION = "com.garravel.characters.Audio61528.PlaylistManager.action.LOAD";
    public static final String CANCEL_ACTION = "com.garravel.characters.Audio61528.PlaylistManager.action.CANCEL";
    
    public static final String PLAYLIST_ID_EXTRA = "com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILES_RES_ID_EXTRA = "com.garravel.characters.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_EXTRA = "com.garravel.characters.PlaylistManager.extra.STATUS";
    public static final String FILENAME_EXTRA = "com.garravel.characters.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // A max age of 0 means the saved playlist is accepted regardless of its age
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio61528_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request and never cleared, so every later load or expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    public Audio61528_PlaylistManager() {
        super("Audio61528_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel request is handled here rather than in onHandleIntent because IntentService
        // runs queued intents one at a time, so a cancel queued behind a running job would arrive
        // only after that job had finished.
        if(intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so they reach only receivers registered in this
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Static, so it outlives a single service instance: EXPAND reads it, LOAD and EXPAND replace
     * it, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    
    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is not cancelled, so a save in progress is not
        // cut off when the service is destroyed.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if(LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // When the extra is absent the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000
                // ms; createLoadIntent passes 0 instead, which accepts any age.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24L * 60L * 60L * 1000L);
                
                Playlist playlist = null;
                if(filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING even when a playlist was returned.
                    if(cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist itself stays in the static field, and receivers get
                            // only the filename and id.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } 
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader was cancelled or failed
                        // without throwing.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null) {
                    // The id is captured before expansion so the error broadcasts below can still
                    // name the source playlist.
                    String playlistId = sourcePlaylist.id;
                    // Each resource id falls back to 0, and Resources.getStringArray throws for an
                    // id of 0, so a caller must supply all four ids.
                    int filenamesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename turns saving off; a null filename still lets the save go
                    // ahead, and savePlaylist then reports ERROR_SAVING.
                    boolean save = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    
                    if(cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if(sourcePlaylist != null) {
                        Resources r = getResources();
                        if(r != null) {
                            // Assigning the field before building lets a cancel request arriving
                            // during addTracks reach this expander.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if(expander != null) {
                                String[] filenames = r.getStringArray(filenamesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The expanded playlist takes its metadata from the source, so
                                // only the track list changes.
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;
                                expander.version = sourcePlaylist.version;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from onStartCommand while addTracks runs, so
                    // this check comes before the result is used.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist here, before currentPlaylist
                        // is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers learn of the
                        // expansion even when the save later fails.
                        if(save == true) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } 
                    else { // request failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(SAVE_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever playlist the static field holds; if none has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if(CANCEL_ACTION.equals(action)) { // treated as intent for onStartCommand() anyway
                
            }            
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so a status check made from another component right after
        // this sees the new value.
        SharedPreferences prefs = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
        if(prefs != null) {
            // Stored names go through PlaylistStatus.valueOf, which throws
            // IllegalArgumentException for any string that is not a constant name.
            String statusStr = prefs.contains("STATUS") ? prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name(); 
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading, and also as saving in isSaving, because an expand request
        // can save its result afterwards.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() {
        return actionPrefix;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is read before the load, so the age counts from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                	long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is rejected unless the
                    // limit is 0 or less. With an 86,400,000 ms limit and a timestamp 90,000,000
                    // ms old, the age exceeds the limit and the status becomes STALE.
                    if(maxAgeMillisecs <= 0L || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    } 
    
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null) {
            if(filename != null && !"".equals(filename)) {
                // The status is set to SAVING again because the expand path enters this method
                // while the status is EXPANDED.
                setStatus(PlaylistStatus.SAVING);
                // This replaces the loader field, so a cancel or onDestroy that comes during the
                // save acts on this loader.
                loader = new Playlist.PlaylistLoader(playlist);
                if(loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(PLAYLIST_SAVED_BROADCAST);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(intent);
                    } catch(IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);            
                        broadcastError(filename, null);
                    }
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } 
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra takes whatever status was last set, so each caller calls setStatus before this
        // method; filename and id are added only when they are non-null.
        intent.putExtra(STATUS_EXTRA, status.name());
        if(filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if(playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
