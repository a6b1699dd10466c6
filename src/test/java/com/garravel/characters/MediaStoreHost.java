/*
 * Answers the media store authority from memory. Each inserted row is kept under a new id, and the
 * URI returned for it leads back to the row's file path or MIME type. Deletes remove rows by path.
 */
package com.garravel.characters;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** Android's MediaStore, as far as the app uses it: files registered by path, each with its MIME type. */
final class MediaStoreHost extends ContentProvider {

	private final Map<Long, ContentValues> rows = new HashMap<>();
	/**
	 * The last id handed out; ids start at 1 and are never reused.
	 */
	private long lastId;

	static MediaStoreHost install() {
		return Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
	}

	/** The file an entry of the store stands for. */
	String path(Uri uri) {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		return row != null ? row.getAsString(MediaStore.MediaColumns.DATA) : null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri table, ContentValues values) {
		// Keeps a copy, so later changes to the caller's values don't reach the row.
		rows.put(++lastId, new ContentValues(values));
		return ContentUris.withAppendedId(table, lastId);
	}

	@Override
	public int delete(Uri table, String where, String[] args) {
		int before = rows.size();
		// The where clause is not read: each row whose DATA equals args[0] is removed, and the
		// number removed is returned.
		rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
		return before - rows.size();
	}

	@Override
	public String getType(Uri uri) {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
