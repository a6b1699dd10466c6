/*
 * Marks one entry of a saved audio cache map as downloaded on a background worker, then reports
 * the outcome to the app through local broadcasts. Each request must carry a file name, key and
 * path. The map is loaded from that file (a missing file starts an empty map), updated for the
 * key, and saved back. The broadcast is SAVED, ERROR or CANCELLED and carries the request's
 * extras. onStartCommand and onDestroy run on the main thread, while onHandleIntent runs on the
 * worker, and they share cancelTask and isForeground. This lets a CANCEL intent or destruction
 * flag the load or save in progress.
 */
package com.garravel.characters;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Used both when creating the channel in onCreate and when building the notification in
     * onStartCommand, so the two must stay equal.
     */
    private static String channelId = "audio_cache";
    /**
     * A fixed id means each repeated startForeground replaces the same notification instead of
     * stacking new ones.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Set only in onStartCommand on API 26 and above; every exit of onHandleIntent checks it so
     * stopForeground runs only while the service is in the foreground.
     */
    private boolean isForeground;
    /**
     * Flag of the load or save currently running, or null when none is; the main thread cancels it
     * through this field while the worker polls it.
     */
    private Cancellable cancelTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras into the broadcast so receivers can tell which file and key were
     * cancelled; the error broadcast below does the same.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garravel.characters.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garravel.characters.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched before any request is handled because all three broadcasts go through it, and
        // they stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, the same condition under which
        // onStartCommand posts the notification, so the channel is in place first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, light or vibration, so the saving notice
            // stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save still running so the worker sees isCancelled and stops early.
        if (cancelTask != null) {
            cancelTask.cancel();
            cancelTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garravel.characters.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garravel.characters.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras is required; a missing or empty one ends the request
                // with an ERROR broadcast and leaves the foreground.
                if (filename == null || filename.length() <= 0) {
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                String key = intent.getStringExtra("com.garravel.characters.extra.KEY");
                if (key == null || key.length() <= 0) {
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                String path = intent.getStringExtra("com.garravel.characters.extra.PATH");
                if (path == null || path.length() <= 0) {
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                final AudioCacheMap map = new AudioCacheMap();
                // A fresh flag per load, stored in the field so a CANCEL handled on the main
                // thread during the load can reach it.
                cancelTask = new CancelFlag();
                try {
                    map.load(this, filename, cancelTask);
                    // The field is rechecked for null because onDestroy may clear it from the main
                    // thread.
                    if ((cancelTask != null) && cancelTask.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        cancelTask = null;
                        return;
                    }
                    cancelTask = null;
                } catch (FileNotFoundException e) {
                    // If this is a new map
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    cancelTask = null;
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                // For example, key "k" and path "/a.ogg" leave entry k with that path, downloaded
                // true and state DOWNLOADED.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                if (filename != null && filename.length() > 0) {
                    // Kept in a local as well so the check after saving still reads this flag even
                    // if the field is cleared meanwhile.
                    final Cancellable saveTask = new CancelFlag();
                    cancelTask = saveTask;
                    try {
                        map.save(this, filename, saveTask);
                        if (saveTask.isCancelled()) {
                            sendCancelledBroadcast(intent);
                            if (isForeground) {
                                stopForeground(true);
                                isForeground = false;
                            }
                            return;
                        }
                        cancelTask = null;
                        // Success: receivers get SAVED with the same extras as the request.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garravel.characters.AudioCacheUpdater.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when save throws IOException, since every other path through the
                // block returns.
                sendErrorBroadcast(intent);
            } else if ("com.garravel.characters.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
        // Covers the fall-through paths: a null intent, the CANCEL action, any other action, and a
        // failed save.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for the worker, so a CANCEL takes
        // effect while a save is still running.
        if (intent != null) {
            // On API 26 and above every non-null intent, including CANCEL, first posts the saving
            // notification and enters the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // Flags the running task, leaves the foreground and asks the service to stop; the
            // CANCEL intent is still queued and does nothing in onHandleIntent.
            if (action != null && action.equals("com.garravel.characters.AudioCacheUpdater.action.CANCEL")) {
                if (cancelTask != null) cancelTask.cancel();
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent and chooses the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

}
