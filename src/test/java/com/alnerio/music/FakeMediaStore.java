package com.alnerio.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's music library: one song, "Song" by "Artist", on album albumId, whose art reads as
 * ART. Album 6's art is not this app's to read.
 */
public class FakeMediaStore extends ContentProvider {
	static final byte[] ART = "album art".getBytes();
	static long albumId = 5;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		if (selectionArgs != null && selectionArgs[0].equals("Song")) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				switch (projection[i]) {
				case "_id": row[i] = 1; break;
				case "title": row[i] = "Song"; break;
				case "artist": row[i] = "Artist"; break;
				case "album": row[i] = "Album"; break;
				case "album_id": row[i] = albumId; break;
				default: row[i] = null;
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		if (uri.getLastPathSegment().equals("6"))
			throw new SecurityException("Permission denial: " + uri);
		try {
			File file = File.createTempFile("art", ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(ART);
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			throw new IllegalStateException(e);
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
