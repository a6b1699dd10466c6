/*
 * Saves the map AudioCacheService holds for the given file name and reports the outcome in one
 * local broadcast whose action ends in the result word. onStartCommand puts the service in the
 * foreground with a "saving" notification before each queued intent reaches the worker thread.
 * onDestroy cancels a save in progress through the shared cancelTask, then removes the
 * notification.
 */
package com.garravel.characters;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache index registered under a file name (extra FILENAME) for AudioCacheService, as a foreground
 * service (on AudioCacheService's "audio_cache" notification channel), then broadcasts SAVED (or CANCELLED,
 * ERROR) with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	private volatile Cancellable cancelTask;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.audio_notification_saving))
				.setContentText("")
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(R.drawable.ic_save_white_24dp)
				.setShowWhen(false)
				.build();
		// Called before super.onStartCommand queues the intent, so the service is foreground
		// before the save starts.
		startForeground(R.id.audio_cache_save_notification, notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Cancellable task = cancelTask;
		if (task != null) {
			task.cancel();
		}
		// True also removes the notification that startForeground posted.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// Stays ERROR when no map is registered under the name or save throws.
		String result = "ERROR";
		if (map != null) {
			Cancellable task = new CancelFlag();
			cancelTask = task;
			try {
				map.save(this, fileName, task);
				// CANCELLED whenever the flag was set by the time save returned; save skips
				// writing only when the flag is already set before the file is opened.
				result = task.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
			cancelTask = null;
		}
		Intent broadcastIntent = new Intent("com.garravel.characters.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
