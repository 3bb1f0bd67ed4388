/*
 * Imitates Android's video media store, rescanning the mount points into an in-memory SQLite table
 * on each query.
 */
package com.lormevex.headunit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.lormevex.until.MediaFile;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for the head unit's media store (authority "media"). A query of the video media URI
 * scans the storage mount points for video files, as the media scanner would, keeps them in an
 * SQLite table and answers from it. It makes no thumbnails: other URIs answer null.
 */
public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
				+ " title TEXT, duration INTEGER, artist TEXT, album TEXT, mime_type TEXT,"
				+ " _size INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (!MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
			return null;
		}
		// Unlike Android's store, each query rebuilds the rows from scratch.
		db.delete("video", null, null);
		for (String mountPoint : HeadUnit.MOUNT_POINTS) {
			scan(new File(mountPoint));
		}
		return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
	}

	private void scan(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				scan(file);
			} else if (MediaFile.getFileType(name) != null) {
				String extension = name.substring(name.lastIndexOf('.') + 1);
				// Duration stays null here, unlike Android's store, which records it.
				ContentValues values = new ContentValues();
				values.put("_data", file.getPath());
				values.put("_display_name", name);
				values.put("title", name.substring(0, name.lastIndexOf('.')));
				values.put("_size", file.length());
				values.put("mime_type", MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT)));
				db.insert("video", null, values);
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
