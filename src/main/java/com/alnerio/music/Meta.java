/*
 * Holds the metadata of one track and derives extra data from it. It computes a cached SHA-1 hex
 * digest of the artwork pixels, finds an on-device file path through the MediaStore audio table,
 * and reads the BPM from that file's ID3v2 tag. loadId3Tags relies on findSongUri, which matches
 * on the artist and title set by the constructor. The remaining public fields such as genre or
 * album are holders that this class does not set.
 */
package com.alnerio.music;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import com.alnerio.music.common.Log;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Meta {

	public String artist = "";
	public String title = "";
    /**
     * Null or empty counts as having no source unless artwork is set; see hasSource.
     */
    public String source = null;
	public Bitmap artwork = null;
	public String path = null;
	/**
	 * Cache for getImageHash: null means not yet computed; an empty string means computed with no
	 * artwork or no digest available.
	 */
	public String imageHash = null;
	public long duration = 0;
	/**
	 * Stays -1 until loadId3Tags reads a BPM from an ID3v2 tag.
	 */
	public int bpm = -1;

    public String genre = null;
    public String year = null;
    public String writer = null;
    public String composer = null;
    public String album = null;
    public String author = null;
    public String trackArtist = null;

	public Meta(List<String> args, String source, Bitmap artwork, long duration) {
		// Title comes from the first element and artist from the second, each defaulting to an
		// empty string; for example ["Song"] gives title "Song" and artist "".
		String title  = args.size() > 0 ? args.get(0) : "";
		String artist = args.size() > 1 ? args.get(1) : "";
		this.title = title;
		this.artist = artist;
		this.source = source;
		this.artwork = artwork;
		this.duration = duration;
	}

    public boolean hasSource() {
        return (this.source != null && this.source.length() > 0) || this.artwork != null;
    }

    public String getImageHash() {
        if(this.imageHash != null) {
            return this.imageHash;
        }

        // Set before any work so that missing artwork or a failed digest is cached as an empty
        // string and not retried.
        this.imageHash = "";

        if(this.artwork == null)
            return this.imageHash;

	    try {
		    MessageDigest digest = MessageDigest.getInstance("SHA-1");

		    for (int h=0; h < artwork.getHeight(); h++) {

			    // Reads one row at a time, so only one row of pixels is held in memory.
			    int[] pixels = new int[artwork.getWidth()];
			    artwork.getPixels(pixels, 0, pixels.length, 0, h, pixels.length, 1);

			    byte[] pixelBytes = new byte[pixels.length];

			    for (int p=0; p<pixels.length; p++) {
				    // The byte cast keeps only the low 8 bits of each pixel int, so a row of width
				    // w feeds exactly w bytes to the digest.
				    pixelBytes[p] = (byte)pixels[p];
			    }

			    digest.update(pixelBytes);
		    }

		    // SHA-1 gives 20 bytes, which toHex turns into 40 uppercase hex characters.
		    this.imageHash = toHex(digest.digest());
	    } catch (NoSuchAlgorithmException e) {
		    Log.error("MUSICCONTROL", "Failed to calculate hash: " + e.toString());
	    }

	    return this.imageHash;
    }

	final protected static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	public static String toHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking turns a negative byte into 0..255 before it is split into two nibbles; byte
			// -1 becomes 255, giving "FF", and byte 10 gives "0A".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_DIGITS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);
	}

	public void loadId3Tags(Context context) {

		// Defaults to true, so tags are read unless the setting was turned off.
		boolean showExtendedId3 = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("FIELD_SS_SHOW_EXTENDED_INFO", true);
        if(!showExtendedId3) {
            return;
        }

        // Without storage read permission no file is opened and bpm is left unchanged.
        if(ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
            return;
        }

		// Find an appropriate URI
		Uri uri = findSongUri(context);

		// Bail if we failed to find a file
		if (uri == null) {
            Log.debug("MUSICCONTROL", "No song in library (" + artist + ", " + title + ")");
            return;
        }

		Log.debug("MUSICCONTROL", "Mp3 tag for uri: " + uri.toString());
		try {
			// Open the audio file
			Mp3File mp3 = new Mp3File(uri.toString(), false);

			// Only the ID3v2 tag is consulted; a file without one leaves bpm at its previous
			// value.
			if (mp3.hasId3v2Tag()){
				Log.debug("MUSICCONTROL", "We have Id3v2 Tags");
				bpm = mp3.getId3v2Tag().getBPM();
				Log.debug("MUSICCONTROL", "BPM: " + bpm);
			}
			else {
				Log.debug("MUSICCONTROL", "No Id3v2 Tags");
			}
		} catch (IOException e) {
			Log.warn("MUSICCONTROL", "MP3 Tag parse fail: " + uri.getLastPathSegment() + " - " + e.toString());
		} catch (UnsupportedTagException e) {
			Log.warn("MUSICCONTROL", "MP3 Tag parse fail: " + uri.getLastPathSegment() + " - " + e.toString());
		} catch (InvalidDataException e) {
			Log.warn("MUSICCONTROL", "MP3 Tag parse fail: " + uri.getLastPathSegment() + " - " + e.toString());
		} catch (Exception e) {
			// Every failure is logged and swallowed, leaving bpm as it was.
			Log.warn("MUSICCONTROL", "MP3 Tag parse fail: " + uri.getLastPathSegment() + " - " + e.toString());
		}
    }

    /**
     * Find a path to the file specified by this meta
     * @param context Context
     * @return Uri if we found the URI, null otherwise
     */
    public Uri findSongUri(Context context) {
        Uri uri = null;

        // Build the music query string
        Uri musicUri  = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // DATA holds the file path that becomes the returned URI; ARTIST is used to filter results
        // that match more than one song.
        String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA };
        // Tries an artist match first, then a title match, each limited to rows flagged as music;
        // the entries pair by index with args.
        String[] where = { "is_music=1 AND artist=?", "is_music=1 AND title=?" };
        String[] args = { artist.trim(), title.trim() };

        for(int i = 0; i < where.length; i++) {
            // A null cursor skips that query.
            Cursor cursor = context.getApplicationContext().getContentResolver().query(musicUri, projection, where[i], new String[]{args[i]}, null);
            if (cursor != null) {
                int count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    do {
                        // When a query returns more than one row, rows whose artist is not
                        // contained in this track's artist are skipped. With artist "A feat. B", a
                        // row by "B" is kept and a row by "C" is skipped; with a single row
                        // nothing is filtered.
                        String tmpArtist    = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        String tmpData      = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                        // If there were multiple songs with different artists, we cannot be 100% certain we
                        // are using the right one
                        if(count > 1 && this.artist != null && tmpArtist != null && !this.artist.contains(tmpArtist))
                            continue;

                        if(tmpData != null) {
                            uri = Uri.parse(tmpData);
                            Log.debug("MUSICCONTROL", i + " Found data uri " + tmpData);
                            if (uri != null) {
                                // Stops scanning this cursor at the first row with a usable path.
                                break;
                            }
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }

        return uri;
    }
}
