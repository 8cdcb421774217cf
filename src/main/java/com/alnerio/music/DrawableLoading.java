/*
 * Loads the stored art image off the main thread as a Drawable, falling back to the bundled music
 * icon. getArt can also be called on its own. It reads art.png from the app's files directory only
 * when the IMAGE_OK preference is set, and downsamples images larger than 640 x 400.
 * doInBackground drops its context reference once the drawable is built.
 */
package com.alnerio.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.alnerio.music.common.Log;

import java.io.File;

public class DrawableLoading extends AsyncTask<Integer, Void, Drawable> {
    private Context context;

    DrawableLoading(Context context) {
        this.context = context;
    }

    @Override
    protected Drawable doInBackground(Integer... params) {
        // The Integer parameters are ignored.
        Drawable drawable = null;
        Bitmap art = getArt(context);
        if(art != null) {
            // The context is cleared as soon as it is no longer needed; in the fallback branch
            // that happens after the icon is loaded.
            context = null;
            drawable = new BitmapDrawable(art);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.musicicon);
            context = null;
        }

        return drawable;
    }

    public static Bitmap getArt(Context context) {
        Bitmap bitmap = null;

        // See if the watch has the new art stored into a file. If so process it
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hasNewImage = prefs.getBoolean("IMAGE_OK", false);

        if(hasNewImage) {
            File artFile = new File(context.getApplicationContext().getFilesDir(), "art.png");

            if(artFile.exists()) {

                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first pass decodes only the header, reading the size without allocating
                // pixels.
                bounds.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(artFile.getPath(), bounds);
                int imageHeight = bounds.outHeight;
                int imageWidth = bounds.outWidth;

                Log.d("MUSICCONTROL", "Art image size: " + imageWidth + " x " + imageHeight);
                // Images within 640 x 400, or whose size could not be read (0 or negative), are
                // decoded at full size.
                if (imageHeight <= 400 && imageWidth <= 640 || imageHeight <= 0 || imageWidth <= 0) {
                    try {
                        bitmap = BitmapFactory.decodeFile(artFile.getPath());
                    } catch (OutOfMemoryError e) {
                        Log.e("MUSICCONTROL", "Can't decode file for art: " + e.toString());
                    }
                } else {
                    // Example: a 1280 x 1200 image gives min(2, 3) = 2, so the decode keeps every
                    // second pixel in each direction.
                    int scaleFactor = Math.min(imageWidth / 640, imageHeight / 400);

                    bounds.inJustDecodeBounds = false;
                    bounds.inSampleSize = scaleFactor;
                    bounds.inPurgeable = true;

                    Log.d("MUSICCONTROL", "Art image size scaled to: " + scaleFactor);

                    // Running out of memory is logged and leaves the result null, as do a cleared
                    // IMAGE_OK flag and a missing file.
                    try {
                        bitmap = BitmapFactory.decodeFile(artFile.getPath(), bounds);
                    } catch (OutOfMemoryError e) {
                        Log.e("MUSICCONTROL", "Can't decode file for art: " + e.toString());
                    }
                }
            }
        }

        return bitmap;
    }
}
