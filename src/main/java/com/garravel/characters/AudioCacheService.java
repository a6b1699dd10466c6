/*
 * Keeps one in-memory AudioCacheMap of audio items for the cache file named by currentFile, and
 * hands saving, loading, downloading and out-of-cache updates to separate services whose local
 * broadcasts come back through four inner receivers. Clients drive it through onStartCommand
 * actions or, when bound, by calling the public methods directly. A static registry of maps keyed
 * by file name is filled before a saver is started and read when a loader reports LOADED, so maps
 * pass between this service and those workers by name. Each download raises a foreground progress
 * notification and increments activeDownloads; every completion, cancellation or error lowers it,
 * and at zero the active map is saved if modifiedTime is newer than savedTime and the notification
 * is removed. savingFile and loadingFile keep at most one save and one load per name in flight.
 */
package com.garravel.characters;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService
 * Service to load and save cached audio items, and to download items into the current cache.
 */

public class AudioCacheService extends Service implements CacheConnectionHolder {

    /**
     * Actions read by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted there but do
     * nothing.
     */
    public static final String ACTION_START = "com.garravel.characters.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.garravel.characters.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.garravel.characters.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.garravel.characters.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.garravel.characters.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.garravel.characters.AudioCache.action.DELETE";

    /**
     * Actions this service sends on the LocalBroadcastManager, each with CATEGORY_DEFAULT;
     * listeners must register for them in the same process.
     */
    public static final String BROADCAST_DOWNLOADED = "com.garravel.characters.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.garravel.characters.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.garravel.characters.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.garravel.characters.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.garravel.characters.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.garravel.characters.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.garravel.characters.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.garravel.characters.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.garravel.characters.AudioCache.broadcast.DELETED";

    /**
     * Extra keys; EXTRA_FILENAME is also read from loader and saver results, and EXTRA_FROM_URI
     * and EXTRA_TO_PATH from downloader results.
     */
    public static final String EXTRA_FILENAME = "com.garravel.characters.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.garravel.characters.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS = "com.garravel.characters.extra.STATUS";
    public static final String EXTRA_FILE = "com.garravel.characters.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.garravel.characters.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.garravel.characters.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.garravel.characters.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.garravel.characters.extra.OVERWRITE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.garravel.characters.extra.MERGE_AND_DELETE";

    /**
     * Static, so the registry outlives one service instance within the process; created lazily by
     * registerCacheMap and a ConcurrentHashMap so other components can read it concurrently.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Names of the file being saved and being loaded; result broadcasts are honoured only when
     * their name matches, and an empty string means nothing in flight.
     */
    private String savingFile;
    private String loadingFile;

    /**
     * currentFile names the cache that cacheMap belongs to and is stamped on every download
     * request, so downloader results can be matched back to it after a switch.
     */
    private String currentFile = "";
    private String pendingFile = "";

    /**
     * Each receiver is created and registered once in onCreate and unregistered in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URLs whose downloads this service is counting; kept null rather than empty so isPending can
     * test for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Built once and reused, so progress updates replace the same notification instead of posting
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Given to every map this service adopts, turning each delete result into a DELETED broadcast
     * or an error broadcast naming the path.
     */
    private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            } else broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The active map; replaced by switchToFile and by merge-loads, and set to null in onDestroy,
     * which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheCallback);

    /**
     * Assigned in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private ItemListener listener;

    /**
     * isModified compares these: modifiedTime moves on each item status change and on each load,
     * savedTime on each SAVED result from the saver.
     */
    private long modifiedTime;
    private long savedTime;

    /**
     * Number of downloads holding the foreground notification; clamped at zero on every decrement
     * so stray results cannot drive it negative.
     */
    private int activeDownloads;

    /**
     * Handles loader results in two modes: merge-and-delete requests from loadAndMerge, and
     * ordinary loads of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garravel.characters.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && !fileName.isEmpty()) {
                    // Merge mode folds a second cache file into the active one, then deletes that
                    // file and forgets it.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        // merge and delete cache
                        boolean deleted = false;
                        // Skipping the current name keeps the active cache file from being merged
                        // into itself and deleted.
                        if (!fileName.isEmpty() && !fileName.equals(currentFile)) {
                            AudioCacheMap pending = getCacheMap(fileName);
                            // If the loader registered no map under this name, nothing is merged
                            // and no LOADED broadcast follows.
                            if (pending != null) {
                                // The adopted map takes this service's callbacks so its later
                                // status changes bump modifiedTime and are broadcast.
                                pending.deleteCallback = cacheCallback;
                                pending.listener = cacheListener;
                                if (pending != cacheMap && cacheMap != null) {
                                    // mergeFrom will fill pending with data from current cacheMap
                                    pending.mergeFrom(cacheMap);
                                }
                                // The merged map becomes the active one and is registered under
                                // the current name, replacing the previous entry there.
                                cacheMap = pending;
                                AudioCacheService.registerCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; deletion runs on a FileDeleteTask, and a
                                // failure is reported with the full path.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCompletion() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            if (!success) {
                                                broadcastFileError(filePath, getString(R.string.unable_to_delete_file, filePath));
                                            }
                                        }
                                    }).execute(filePath);
                                }
                                // Flagging the name in preferences makes loadAndMerge skip it from
                                // now on, and dropping it from the registry releases the
                                // merged-away map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // The active map gained items, so bumping modifiedTime makes the next
                            // saveIfModified write it.
                            modifiedTime = System.currentTimeMillis();
                            // broadcast that cache has been loaded
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // Adopts the map the loader registered and merges the current map into it;
                        // loadingFile is cleared only after this call, so a startLoader inside
                        // switchToFile for the same name is skipped.
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // A freshly loaded map differs from what was last saved under the current
                        // file's state, so it is marked modified.
                        modifiedTime = System.currentTimeMillis();
                        // broadcast that cache has been loaded
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.garravel.characters.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancellation is reported only for the load this service is waiting on.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    // broadcast that loading has been cancelled
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.garravel.characters.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is just remembered as not found, with no error
                // broadcast; otherwise only the awaited load reports an error.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    // broadcast that cache file not found
                    broadcastError();
                    loadingFile = "";
                }

            } else if ("com.garravel.characters.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors during merge-and-delete are ignored; the file stays and can be requested
                // again.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        // broadcast that there's an error loading
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garravel.characters.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater echoes the source URL under the KEY extra and the destination under
                // the PATH extra set when it was started.
                String fromUrl = intent.getStringExtra("com.garravel.characters.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toPath = intent.getStringExtra("com.garravel.characters.extra.PATH");
                    boolean shouldDecrement = false;
                    // Fires the requester's autoplay PendingIntent once the item is recorded; an
                    // already cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.garravel.characters.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.garravel.characters.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Only URLs counted in pendingUrls lower activeDownloads, so a result for a
                    // download started elsewhere leaves the counter alone.
                    if (isPending(fromUrl)) {
                        shouldDecrement = true;
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the URL was being counted here.
                    broadcastDownloaded(fromUrl, toPath);
                    if (shouldDecrement) {
                        activeDownloads--;
                        // When the last counted download ends, the active map is saved if modified
                        // and the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garravel.characters.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled updates do the same bookkeeping as saved ones but send no broadcast.
                String fromUrl = intent.getStringExtra("com.garravel.characters.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUrl);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.garravel.characters.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Updater errors likewise release the URL and the counter without a broadcast.
                String fromUrl = intent.getStringExtra("com.garravel.characters.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUrl);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader events; an event concerns the active map when its AUDIO_CACHE_FILENAME
     * equals currentFile or the URL is already in the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the currentFile value download() stamped on the request, which may differ
            // from currentFile now if setCurrentFile ran since.
            String targetFile = intent.getStringExtra("com.garravel.characters.extra.AUDIO_CACHE_FILENAME");
            boolean filesMatch = targetFile != null && targetFile.equals(currentFile);
            if ("com.garravel.characters.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {
                    // Marks the item downloading and records the URL; download() already added it,
                    // and the set ignores the repeat.
                    if (filesMatch || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.garravel.characters.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (filesMatch || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is flagged downloaded before its state changes so listeners
                        // notified of DOWNLOADED see the flag already set.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // handle autoplay, if supplied
                        if (intent.getBooleanExtra("com.garravel.characters.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.garravel.characters.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // A result for the current file is counted even when its URL is no longer
                        // pending, because download() counted every request it sent for that file.
                        boolean shouldDecrement = false;
                        if (filesMatch || isPending(fromUri)) {
                            shouldDecrement = true;
                        }
                        // The URL is removed whether or not it was counted, so a later request for
                        // it can start a new download.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (shouldDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // if not the current audio cache, call AudioCacheUpdater
                    if (!filesMatch) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (targetFile != null && !targetFile.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.garravel.characters.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.garravel.characters.extra.AUDIO_CACHE_FILENAME", targetFile);
                            updaterIntent.putExtra("com.garravel.characters.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.garravel.characters.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.garravel.characters.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; item state is not touched.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (filesMatch || cacheMap.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.garravel.characters.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garravel.characters.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = "";
                        if (toPath != null) {
                            // Takes the last path segment as the label, trying '/' then '\\'; for
                            // example "/data/cache/clip.mp3" gives "clip.mp3" and a path with no
                            // separator is used whole.
                            int idx = toPath.lastIndexOf('/');
                            if (idx < 0) {
                                idx = toPath.lastIndexOf('\\');
                            }
                            fileName = idx >= 0 ? toPath.substring(idx + 1) : toPath;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Reusing the id passed to startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.garravel.characters.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (filesMatch || cacheMap.contains(fromUri)) {
                        // Cancelled downloads keep their map entry with state CANCELLED and
                        // release the counter as the other outcomes do.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (filesMatch || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.garravel.characters.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (filesMatch || cacheMap.contains(fromUri)) {
                        // The downloader's message, when present, is sent under EXTRA_FILE;
                        // without one broadcastError sends an empty EXTRA_FILE.
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && !error.isEmpty()) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, error);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else broadcastError();
                        if (filesMatch || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for savingFile; every outcome clears savingFile so the same name can
     * be saved again, and starts a loader for pendingFile when one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garravel.characters.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // mark cache as saved
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // A savedTime later than modifiedTime makes isModified false until the next
                    // status change.
                    savedTime = System.currentTimeMillis();
                    // broadcast that cache has been saved
                    broadcastSaved(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.garravel.characters.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.garravel.characters.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // broadcast that there's an error saving
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Ignores null or empty names; a null map removes the entry instead of storing it.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name was never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(fileName);
    }

    /**
     * Saves the active map under currentFile; startSaver ignores the call while currentFile is
     * empty or a save of that name is already running.
     */
    private void saveIfModified() {
        if (isModified()) {
            long time = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences;
     * apply writes in the background, and nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor pEditor = prefs.edit();
            if (pEditor != null) {
                pEditor.putBoolean("notfound_" + fileName, true);
                pEditor.apply();
            }
        }
    }

    /**
     * Returns a ServiceBinder built around this instance, through which bound clients reach the
     * public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Prepares the broadcast manager, the notification channel, the active map and the four
     * receivers; must finish before any broadcast or download work.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26; "audio_cache" is the channel id getNotificationBuilder
        // uses, set to low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map; it is replaced only when null or the shared
        // EMPTY map, so the listener is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheCallback);
        }
        // With the listener attached, item status changes bump modifiedTime and are broadcast.
        cacheMap.listener = cacheListener;
        // Each filter adds CATEGORY_DEFAULT to match the category the worker services put on their
        // broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.characters.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garravel.characters.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garravel.characters.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garravel.characters.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garravel.characters.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.characters.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garravel.characters.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garravel.characters.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts as null; setting it to "" here gives it the same empty marker
                // the receivers reset it to.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.characters.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garravel.characters.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garravel.characters.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garravel.characters.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.characters.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garravel.characters.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garravel.characters.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters first so no result arrives mid-teardown, then saves, then detaches callbacks;
     * the save must run before cacheMap is nulled because startSaver registers that map for the
     * saver to use.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action; for save and load a missing or empty file name falls back to
     * currentFile. START_NOT_STICKY means the system does not restart the service after killing
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            // Without EXTRA_ONLY_IF_CHANGED the save always runs; with it true, only when
            // isModified.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isModified()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            startLoader(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The download extras map straight onto download(); EXTRA_OVERWRITE becomes its force
            // argument.
            String urlString = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra("com.garravel.characters.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garravel.characters.extra.AUTOPLAY_INTENT");
            download(urlString, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String urlString = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(urlString);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds.
        return true;
    }

    private void saveCache(String fileName) {
        startSaver(fileName, this.cacheMap);
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver so the saver can find it; a
     * second request for a name already saving is dropped, not queued.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            // skip if this file is already being saved
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                intent.putExtra(EXTRA_FILENAME, fileName);
                savingFile = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private void addPendingUrl(String fromUrl) {
        if (pendingUrls == null) {
            // Created on first use because the set is nulled whenever it empties.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUrl);
    }

    /**
     * Adopts the registered map for the name, merging the current map into it when load is true;
     * with none registered it registers a fresh empty map and starts a loader. currentFile changes
     * last.
     */
    private void switchToFile(String fileName, boolean load) {
        AudioCacheMap found = getCacheMap(fileName);
        if (found == null) {
            cacheMap = new AudioCacheMap(cacheCallback);
            cacheMap.listener = cacheListener;
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            found.deleteCallback = cacheCallback;
            found.listener = cacheListener;
            if (load && cacheMap != null && found != cacheMap) {
                // found will be populated with data from current cacheMap
                found.mergeFrom(cacheMap);
            }
            cacheMap = found;
        }
        currentFile = fileName;
    }

    void startLoader(String fileName) {
        // skip if this file is already being loaded
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Lazily builds an ongoing, silent-after-first-alert notification on the "audio_cache"
     * channel; callers set the text and progress each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or queued, and false
     * when there is no map, the URL is null or empty, or caching is disabled. The counter is
     * raised before any check, so every exit after that lowers it; for example 0 becomes 1, a
     * cached hit brings it back to 0, saves and stops the foreground.
     */
    public boolean download(String urlString, boolean force, boolean autoplay, PendingIntent autoplayPendingIntent) {
        // A repeat request for a pending URL is a no-op and does not touch the counter.
        if (isPending(urlString)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && urlString != null && urlString.length() > 0) {
            // force skips this check; a map entry whose file is gone from disk falls through to a
            // fresh download.
            if (!force && cacheMap.hasFile(urlString)) {
                String destPath = cacheMap.getPath(urlString);
                File destFile = new File(destPath);
                if (destFile.exists()) {
                    cacheMap.setState(urlString, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, urlString);
                    intent.putExtra(EXTRA_TO_PATH, destPath);
                    broadcastManager.sendBroadcast(intent);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // Queues the item, makes sure its directory exists and records a temporary path in the
            // map before handing the request to FileDownloader.
            if (CacheSettings.isCacheEnabled()) {
                cacheMap.setState(urlString, CacheItem.CacheState.QUEUED);
                // create directory if it doesn't exist
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // set temporary path
                String tempPath = cacheMap.getTempPath(urlString);
                cacheMap.setTempPath(urlString, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, urlString);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(urlString));
                intent.putExtra("com.garravel.characters.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garravel.characters.extra.AUTOPLAY", autoplay);
                // Stamping currentFile lets FileDownloaderReceiver tell results for this cache
                // from results for a file switched away from.
                intent.putExtra("com.garravel.characters.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.garravel.characters.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayPendingIntent != null) {
                    intent.putExtra("com.garravel.characters.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.garravel.characters.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Added after startService; a DOWNLOADING broadcast for it adds it again
                // harmlessly.
                addPendingUrl(urlString);
                return true;
            }
        }
        // Reached when nothing was queued, undoing the increment above.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfModified();
            stopForeground(true);
        }
        return false;
    }

    public boolean queueDownload(String urlString) {
        // Plain download: no forced overwrite and no autoplay.
        return download(urlString, false, false, null);
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING; the outcome returns as a
     * CANCELLED broadcast handled by FileDownloaderReceiver.
     */
    public void cancelDownload(String fromUrl) {
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUrl);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.garravel.characters.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUrl);
                intent.putExtra("com.garravel.characters.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.garravel.characters.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * This and the two setters below write straight through to the active map and do nothing after
     * onDestroy.
     */
    public void setItemStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true whenever caching is enabled and the map has a file for the key, even while
     * deletion still runs; the outcome comes later as DELETED or an error broadcast. A file
     * already gone only resets the item, with no broadcast.
     */
    public boolean deleteCached(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (CacheSettings.isCacheEnabled()) {
                if (cacheMap.hasFile(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCompletion() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        // The item goes back to READY and not downloaded only
                                        // after the file is really gone.
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setState(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // file has already been deleted; simply reset items state
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no active map.
     */
    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * True when the active map has an entry for the key, downloaded or not.
     */
    public boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Asks the map whether the key has a file, unlike hasItem which tests only for an entry.
     */
    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.hasFile(key);
        }
        return false;
    }

    /**
     * Returns "" when there is no active map.
     */
    public String getCachedPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * This and the broadcast helpers below send locally with CATEGORY_DEFAULT so they match
     * receivers filtered on that category.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument goes under EXTRA_FILE and is a URL or a path depending on the caller.
     */
    void broadcastFileError(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without detail: EXTRA_FILE is empty and no EXTRA_ERROR_MESSAGE is set.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example modifiedTime 1000 and savedTime 900 gives true; after a SAVED at 1200 it gives
     * false until the next change.
     */
    private boolean isModified() {
        return modifiedTime > savedTime;
    }

    boolean isPending(String fromUrl) {
        // Null-safe on both the set and the URL.
        return pendingUrls != null && fromUrl != null && pendingUrls.contains(fromUrl);
    }

    /**
     * Every item status change in the active map bumps modifiedTime, broadcasts STATUS_CHANGE and
     * is passed on to listener when set.
     */
    private final ItemListener cacheListener = new ItemListener() {
        @Override
        public void onStatusChanged(String id, CacheItem.CacheState state) {
            modifiedTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(id, state);
            if (listener != null) {
                listener.onStatusChanged(id, state);
            }
        }
    };

    /**
     * The state is sent by enum name, and the item id under EXTRA_FILE.
     */
    private void broadcastStatusChange(String id, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a merge-and-delete load unless the name is flagged not found or is the current file;
     * it does not set loadingFile, so it never blocks an ordinary load.
     */
    public void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            // The result is handled by the merge branch of AudioCacheLoaderReceiver, which folds
            // the file into the active map and deletes it.
            if (!notFound && !fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * An empty name or the current name does nothing; without any current file yet, the new name
     * is adopted with merging so items gathered before a name existed are kept.
     */
    public void setCurrentFile(String newFileName) {
        if (newFileName.length() > 0) {
            if (cacheMap != null) {
                if (newFileName.equals(currentFile)) {
                    return;
                }
                // The outgoing map is registered under its own name and saved, so switching back
                // can adopt it from the registry.
                if (currentFile != null && currentFile.length() > 0) {
                    // Save current cacheMap
                    // it will be loaded if needed when switching back
                    AudioCacheService.registerCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    // First name: switch with load true so the active map is merged into any map
                    // already registered for it.
                    switchToFile(newFileName, true);
                    return;
                }
            }
            // If load succeeds, it will merge in currentCacheMap
            switchToFile(newFileName, false);
        }
    }
}
