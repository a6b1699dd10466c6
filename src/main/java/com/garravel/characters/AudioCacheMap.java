package com.garravel.characters;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: the remote tracks (by URL) known to the cache, each with its CacheItem. It is saved as an
 * app-private file (audio_cache.dat) and the tracks' files are kept in one cache directory.
 */
public class AudioCacheMap {

	/** Told when the map has deleted a cached file (deleted is false when the file could not be deleted). */
	public interface DeleteCallback {
		void onDeleted(String url, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public DeleteCallback deleteCallback;
	public ItemListener listener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap() {
	}

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** Whether the track's file has been downloaded into the cache. */
	public synchronized boolean hasFile(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String key) {
		return items.get(key);
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public void setState(String key, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(key);
			changed = item.state != state;
			item.state = state;
		}
		ItemListener listener = this.listener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/** The path of the track's file in the cache directory (a key that is already a file name names that file). */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		String name = item != null && item.fileName.length() > 0 ? item.fileName : fileNameFor(key);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public synchronized void setPath(String key, String path) {
		item(key).fileName = new File(path).getName();
	}

	/** The file a download is written to before it becomes the track's file (as DownloadUtils does). */
	public String getTempPath(String key) {
		return getPath(key) + ".tmp";
	}

	public synchronized void setTempPath(String key, String tempPath) {
		item(key).tempPath = tempPath;
	}

	public String getDirectory() {
		return new File(AndromoApplication.getAppContext().getFilesDir(), "audio").getAbsolutePath();
	}

	/** Reads the index from the app-private file; FileNotFoundException when there is none yet. */
	public void load(Context context, String fileName, Cancellable cancel) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(fileName);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		try {
			JSONArray list = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < list.length() && !cancel.isCancelled(); i++) {
				JSONObject entry = list.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.downloaded = entry.getBoolean("downloaded");
				item.fileName = entry.getString("fileName");
				item.progress = entry.getInt("progress");
				synchronized (this) {
					items.put(entry.getString("key"), item);
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("The cache index " + fileName + " cannot be read: " + e.getMessage(), e);
		}
	}

	/** Writes the index to the app-private file, unless cancelled first. */
	public void save(Context context, String fileName, Cancellable cancel) throws IOException {
		JSONArray list = new JSONArray();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					list.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
							.put("downloaded", item.downloaded).put("fileName", item.fileName)
							.put("progress", item.progress));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
		if (cancel.isCancelled()) {
			return;
		}
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(list.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * Fills this map with the other map's items, which replace this map's; a downloaded file of a replaced item
	 * that the replacing item doesn't use is deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			others = new LinkedHashMap<>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
			String key = entry.getKey();
			CacheItem replaced;
			String stalePath;
			synchronized (this) {
				stalePath = getPath(key);
				replaced = items.put(key, entry.getValue());
			}
			if (replaced != null && replaced.downloaded && !replaced.fileName.equals(entry.getValue().fileName)) {
				File file = new File(stalePath);
				boolean deleted = file.delete() || !file.exists();
				if (deleteCallback != null) {
					deleteCallback.onDeleted(key, stalePath, deleted);
				}
			}
		}
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.fileName = fileNameFor(key);
			items.put(key, item);
		}
		return item;
	}

	/** A file name made from the key; a key that is already such a name gives itself. */
	private static String fileNameFor(String key) {
		return key.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
