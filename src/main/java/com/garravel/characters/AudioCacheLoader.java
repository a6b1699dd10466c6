/*
 * Runs on the IntentService worker: it loads the named index into a fresh map, registers it with
 * AudioCacheService only when the load finished uncancelled, and always ends with exactly one
 * local broadcast. The broadcast's action is the fixed prefix plus the result word. onDestroy, on
 * the main thread, can stop a load in progress through the shared cancelTask.
 */
package com.garravel.characters;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache index file (extra FILENAME) for AudioCacheService: registers the loaded map with
 * AudioCacheService.registerCacheMap, then broadcasts LOADED (or FILE_NOT_FOUND, ERROR, CANCELLED),
 * each with FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Volatile because it is written on the worker thread and read from onDestroy on the main
	 * thread.
	 */
	private volatile Cancellable cancelTask;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		// Copied to a local so the worker clearing the field between the check and cancel() cannot
		// cause a NullPointerException.
		Cancellable task = cancelTask;
		if (task != null) {
			task.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		if (fileName == null || fileName.length() == 0) {
			result = "ERROR";
		} else {
			AudioCacheMap map = new AudioCacheMap();
			Cancellable task = new CancelFlag();
			cancelTask = task;
			try {
				map.load(this, fileName, task);
				// A cancelled load may have filled only part of the map, so it is dropped rather
				// than registered.
				if (task.isCancelled()) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerCacheMap(fileName, map);
					result = "LOADED";
				}
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
			cancelTask = null;
		}
		Intent broadcastIntent = new Intent("com.garravel.characters.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
