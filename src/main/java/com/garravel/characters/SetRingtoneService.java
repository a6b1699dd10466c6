package com.garravel.characters;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the shared storage's folder
 * for that kind of sound, registers the copy with the MediaStore, and makes it the default. Then broadcasts
 * RINGTONE_SET, or ERROR when it could not.
 */
public class SetRingtoneService extends IntentService {

	public static final String EXTRA_AUDIO_ITEM = "com.garravel.characters.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.garravel.characters.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.garravel.characters.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.garravel.characters.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.garravel.characters.SetRingtoneService.ERROR";

	private static final String TAG = "SetRingtoneService";
	/** The cache index that the screens keep their downloaded tracks in. */
	private static final String CACHE_INDEX = "audio_cache.dat";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			set = item != null && setSound(item, folder, type);
		} catch (IOException e) {
			Log.w(TAG, "Unable to copy " + item.uri, e);
		}
		Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot make " + directory);
		}
		File file = new File(directory, name);
		copy(open(item, folder), file);
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		ContentResolver resolver = getContentResolver();
		// The MediaStore holds a file once: a copy made before gives up its entry
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri uri = resolver.insert(table, values);
		if (uri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		// it refuses, saying nothing, what the MediaStore doesn't call audio
		return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
	}

	/** The track's bytes: from the app's assets, from the cache once downloaded, or else from its URL. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_INDEX);
		if (cache != null && cache.hasFile(item.uri)) {
			return new FileInputStream(cache.getPath(item.uri));
		}
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, File to) throws IOException {
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
