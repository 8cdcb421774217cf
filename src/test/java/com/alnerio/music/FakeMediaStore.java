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
import java.util.Arrays;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.NotSupportedException;

/**
 * The phone's music library: "Song" by "Artist" (120 BPM) on album albumId, whose art reads as
 * ART, and "Song" by "Other Artist" (90 BPM), found by title or by artist. Album 6's art is not
 * this app's to read.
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
		boolean byTitle = selection != null && selection.endsWith("title=?");
		// Another artist's song of the same title comes first
		if (selectionArgs != null && selectionArgs[0].equals(byTitle ? "Song" : "Other Artist"))
			cursor.addRow(row(projection, "Other Artist", 7, 90));
		if (selectionArgs != null && selectionArgs[0].equals(byTitle ? "Song" : "Artist"))
			cursor.addRow(row(projection, "Artist", albumId, 120));
		return cursor;
	}

	private static Object[] row(String[] projection, String artist, long album, int bpm) {
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			switch (projection[i]) {
			case "_id": row[i] = 1; break;
			case "title": row[i] = "Song"; break;
			case "artist": row[i] = artist; break;
			case "album": row[i] = "Album"; break;
			case "album_id": row[i] = album; break;
			case "_data": row[i] = mp3(bpm); break;
			default: row[i] = null;
			}
		}
		return row;
	}

	/** An mp3 file: an ID3v2 tag with the BPM, then a few silent frames (MPEG 1 layer III, 128 kbit/s). */
	private static String mp3(int bpm) {
		ID3v24Tag tag = new ID3v24Tag();
		tag.setBPM(bpm);
		try {
			File file = File.createTempFile("song", ".mp3");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(tag.toBytes());
				for (int i = 0; i < 4; i++)
					out.write(Arrays.copyOf(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0 }, 417));
			}
			return file.getPath();
		} catch (IOException | NotSupportedException e) {
			throw new IllegalStateException(e);
		}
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
