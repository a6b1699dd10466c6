/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each handler records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static helpers can tell whether work is
 * in progress without a running instance. The playlist that LOAD produces and EXPAND replaces is
 * kept in a static field, and SAVE later writes that playlist out. CANCEL is acted on in
 * onStartCommand on the main thread. There it flags the service and cancels the active loader or
 * expander, and the request running in onHandleIntent checks those flags afterwards.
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

public class Audio61523_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.garravel.characters.Audio61523.PlaylistManager.";
    }
    /**
     * Mirrors the last value written by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is what getCurrentPlaylist returns; null
     * until a load or expand succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread; cancelled is never cleared once set.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.garravel.characters.Audio61523.PlaylistManager.action.LOAD", null, context, Audio61523_PlaylistManager.class);
        i.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Reads the same preferences file that setStatus writes and returns UNKNOWN when nothing is
     * stored. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.garravel.characters.Audio61523.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            _status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return _status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio61523_PlaylistManager() {
        super("Audio61523_PlaylistManager");
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or if save throws
     * IOException, control falls through to ERROR_SAVING and an error broadcast that carries the
     * filename. Only the success path returns early, after sending PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist p, String filename) {
        if(p != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy and a CANCEL can reach the loader while the save
            // runs.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("com.garravel.characters.Audio61523.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so once this returns, another component calling readStatus
     * sees the new value.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        SharedPreferences prefs = getSharedPreferences("com.garravel.characters.Audio61523.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                e.putString("STATUS", _status.name());
                e.commit();
            }
        }
    }

    /**
     * Reports the status current at call time, so every caller sets the failing status first; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.garravel.characters.Audio61523.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            i.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            i.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns null on cancel, failure, staleness, missing file or IOException; only a successful
     * read yields a playlist, sets FRESH and notifies AudioService. On cancel or failure no status
     * is set here, so it stays LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed())
                    return p;
                long age = (now - loader.timestamp);
                // A max age of 0 or less skips the check. With the default 86400000 and a
                // timestamp 90000000 ms before now, age exceeds the limit and STALE is set; a
                // timestamp later than now gives a negative age and is also STALE.
                if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }
                p = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
                return p;
            } catch (FileNotFoundException ex) { setStatus(PlaylistStatus.NOT_FOUND); }
              catch (IOException ex) { ex.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }
        return p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the handlers and broadcastError all send through it; these
        // broadcasts reach only receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load or save is marked cancelled when the service stops, except while status
        // is SAVING, when the loader is left untouched. A running or pending expansion is
        // cancelled either way.
        if(status != PlaylistStatus.SAVING &&
                loader != null) {
            if(loader.isLoading() || loader.isSaving())
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null &&
                (expander.isRunning() ||
                 expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garravel.characters.Audio61523.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
                // Without the extra the limit defaults to 86400000 ms, which is 24 hours;
                // createLoadIntent always passes 0 instead.
                long maxAge = intent.getLongExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !("".equals(filename))) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Checked after loading because a CANCEL handled in onStartCommand can arrive
                    // while loadPlaylist runs; cancellation then overrides whatever status
                    // loadPlaylist set.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(p != null) {
                        if(p != null) {
                            Intent i = new Intent();
                            i.setAction("com.garravel.characters.Audio61523.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(p);
                            i.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        return;
                    } else {
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell the reasons apart.
                        Intent i = new Intent();
                        i.setAction("com.garravel.characters.Audio61523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else
            if ("com.garravel.characters.Audio61523.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = getCurrentPlaylist();
                if(p != null) {
                    // Kept so the error broadcasts below can name the playlist that expansion
                    // started from, since the current playlist is replaced on success.
                    String originalId = p.id;
                    Playlist result = null;
                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // send all four.
                    int filesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty-string test; savePlaylist then
                    // rejects it with ERROR_SAVING after the expansion itself succeeded.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        if(p != null) {
                            Resources r = getResources();
                            if(r != null) {
                                // The expander takes the id, name and metadata of the current
                                // playlist and builds a new playlist from the four arrays; holding
                                // it in the field lets CANCEL and onDestroy stop it.
                                expander = new Playlist.PlaylistExpander(p.id, p.name);
                                if (expander != null) {
                                    String[] filesArr = r.getStringArray(filesResId);
                                    String[] titlesArr = r.getStringArray(titlesResId);
                                    String[] descriptionsArr = r.getStringArray(descriptionsResId);
                                    String[] trackTypesArr = r.getStringArray(trackTypesResId);
                                    expander.description = p.description;
                                    expander.version = p.version;
                                    expander.author = p.author;
                                    expander.createdAt = p.createdAt;
                                    result = expander.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                                }
                            }
                        }
                    }
                    // A cancel that lands during addTracks or build is reported as
                    // CANCELLED_EXPANDING even if a result was produced.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }
                    if(result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion, while the
                        // expanded result becomes the current playlist just below.
                        AudioService.onPlaylistExpanded(p);
                        if(result != null) {
                            Intent i = new Intent();
                            i.setAction("com.garravel.characters.Audio61523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(result);
                            i.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if(saveAfterExpanding)
                            savePlaylist(result, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if ("com.garravel.characters.Audio61523.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else
            if ("com.garravel.characters.Audio61523.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing is left to do here, because CANCEL already took effect in onStartCommand
                // before this queued copy reached the worker thread.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent waits
            // behind the current request, so this path can interrupt work already in progress.
            if ("com.garravel.characters.Audio61523.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // The intent is still handed to super below, which queues it for onHandleIntent
                // like any other request.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
