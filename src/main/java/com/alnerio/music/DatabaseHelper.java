/*
 * Stores an ordered list of entries in the "playin" table of music.db at schema version 3, read
 * and written as PlayInEntry objects. Rows for player packages come from a fixed list.
 * refreshEntries first deletes rows whose package is disabled or not installed. It then adds a row
 * for each enabled listed package that has no non-shortcut row. Each save and each delete
 * increments SYNC_VERSION_MOB in the default shared preferences. Position is kept in theorder: new
 * rows go one past the highest value, and swapOrder trades values with the nearest neighbour.
 */
package com.alnerio.music;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;

import com.alnerio.music.common.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    Context context;
    public DatabaseHelper(Context context) {
        // Version 3 drives onUpgrade; a schema change needs a higher number here and a matching
        // step there.
        super(context, "music.db", null, 3);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database already gets l1 to l3 and data here, so onUpgrade only matters for
        // older files.
        String qs = "CREATE TABLE playin (" +
                "_id INTEGER PRIMARY KEY," +
                "isshortcut INTEGER DEFAULT 0," +
                "title TEXT," +
                "pack TEXT," +
                "icon TEXT," +
                "action TEXT," +
                "type TEXT," +
                "class TEXT," +
                "data TEXT," +
                "flags INTEGER DEFAULT 0," +
                "s1 TEXT," +
                "s2 TEXT," +
                "s3 TEXT," +
                "i1 TEXT," +
                "i2 TEXT," +
                "i3 TEXT," +
                "l1 TEXT," +
                "l2 TEXT," +
                "l3 TEXT," +
                "theorder INTEGER DEFAULT 0," +
                "hidden INTEGER DEFAULT 0 )";

        db.execSQL(qs);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative and guarded by oldVersion: a version 1 database gets all four
        // columns, a version 2 database only data.
        if( oldVersion < 2 )
        {
            db.execSQL("ALTER TABLE playin ADD COLUMN l1 TEXT");
            db.execSQL("ALTER TABLE playin ADD COLUMN l2 TEXT");
            db.execSQL("ALTER TABLE playin ADD COLUMN l3 TEXT");
        }
        if( oldVersion < 3 )
        {
            db.execSQL( "ALTER TABLE playin ADD COLUMN data TEXT" );
        }
    }

    @Override
    public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        // With oldVersion above newVersion, for example 4 to 3, neither guard matches, so nothing
        // changes and the default downgrade exception is avoided.
        onUpgrade( db, oldVersion, newVersion);
    }

    public Cursor queryPlayIns(String select, String [] vals)
    {
        SQLiteDatabase db = getReadableDatabase();
        // A null projection returns every column, sorted ascending by theorder; the caller must
        // close the cursor.
        return db.query( "playin", null, select, vals, null, null, "theorder");
    }

    public Cursor queryAll()
    {
        return queryPlayIns(null, null);
    }
    public ArrayList<PlayInEntry> getAllEntries()
    {
        ArrayList<PlayInEntry> found = new ArrayList<>();
        Cursor cursor = queryAll();
        if( cursor != null ) {
            // An empty table makes moveToFirst false and yields an empty list.
            if (cursor.moveToFirst())
                do {
                    PlayInEntry entry = new PlayInEntry(cursor);
                    found.add(entry);
                }
                while (cursor.moveToNext());
            cursor.close();
        }
        return found;
    }

    public boolean saveEntry( PlayInEntry entry )
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues vals = new ContentValues();

        vals.put( "isshortcut", entry.shortcut ? 1 :0  );
        vals.put( "title", entry.title );
        vals.put( "pack", entry.packageName );
        vals.put( "icon", entry.icon );
        vals.put( "action", entry.action );
        vals.put( "type", entry.mimeType );
        vals.put( "class", entry.className );
        vals.put( "data", entry.data );
        vals.put( "flags", entry.flags );

        vals.put( "s1", entry.stringValues[0]);
        vals.put( "s2", entry.stringValues[1]);
        vals.put( "s3", entry.stringValues[2]);

        vals.put( "i1", entry.intValues[0]);
        vals.put( "i2", entry.intValues[1]);
        vals.put( "i3", entry.intValues[2]);

        vals.put( "l1", entry.longValues[0]);
        vals.put( "l2", entry.longValues[1]);
        vals.put( "l3", entry.longValues[2]);

        vals.put( "theorder", entry.order );
        vals.put( "hidden", entry.hidden ? 1:0 );

        // The counter goes up before the write, so it rises even if the insert or update fails.
        bumpSyncVersion();
        // A rowId of 0 means a new row. The generated key only decides the return value, and
        // entry.rowId stays 0.
        if( entry.rowId == 0 ) {
            long key = db.insert("playin", "title", vals);
            return key != -1;
        }
        else
        {
            String where = "_id=?";
            String [] vals2 = { String.valueOf(entry.rowId) };
            long rc = db.update( "playin", vals, where, vals2 );
            // True only when exactly one row matched the id.
            return (rc == 1);
        }
    }

    public PlayInEntry getEntryById(long rowId)
    {
        // 0 is the "no row" value used by saveEntry and getEntryIdByPackage, so no query is made.
        if( rowId == 0 )
            return null;
        Cursor cursor = queryPlayIns( "_id=?", new String[] { String.valueOf(rowId) });
        PlayInEntry entry = null;
        if( cursor != null ) {
            if (cursor.moveToFirst())
                entry = new PlayInEntry(cursor);
            cursor.close();
        }
        return entry;
    }

    public int getNextOrder() {
        SQLiteDatabase db = getReadableDatabase();
        String [] projection = { "theorder" };
        // Descending order puts the highest value first. For orders 0, 1 and 4 this returns 5, and
        // an empty table gives 0.
        Cursor cursor = db.query( "playin", projection, null, null, null, null, "theorder DESC");
        int order = 0;
        if( cursor != null ) {
            if (cursor.moveToNext())
                order = cursor.getInt( 0 ) + 1;
            cursor.close();
        }

        return order;
    }

    public void deleteEntry(long id) {
        SQLiteDatabase db = getWritableDatabase();
        String where = "_id=?";
        String [] vals = { String.valueOf(id) };
        int r = db.delete("playin", where, vals);
        Log.debug( "MUSICCONTROL", "Result of delete: "  + r);
        bumpSyncVersion();
    }

    public long getEntryIdByPackage(String packageName)
    {

        SQLiteDatabase db = getReadableDatabase();
        // Shortcut rows for the same package are ignored; returns 0 when no plain row exists.
        String where = "pack=? AND isshortcut=?";
        String [] vals = { packageName, String.valueOf(0)};
        String [] projection = {"_id"};
        Cursor cursor = db.query( "playin", projection, where, vals, null, null, null );
        long id = 0;
        if( cursor != null ) {
            if (cursor.moveToNext())
                id = cursor.getLong( 0 );
            cursor.close();
        }
        return id;
    }

    public void refreshEntries() {
        removeDisabledEntries();
        addMissingPackages();
    }

    public void addMissingPackages() {
        ArrayList<String> packages = new ArrayList<>();


        for( String candidate : getKnownPlayerPackages() )
        {
            addIfEnabled(packages, candidate);
        }
        for( String packageName : packages )
        {
            // This check stops a second plain row for a package that already has one.
            if (getEntryIdByPackage( packageName ) == 0L) {
                addPackage(packageName);
            }
        }
    }

    public boolean isKnownPlayer( String packageName )
    {
        return getKnownPlayerPackages().contains( packageName );
    }

    private List<String> getKnownPlayerPackages() {
        List<String> ret = new ArrayList<>();

        // These three packages are listed only on API levels above KitKat.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ret.add("another.music.player");
            ret.add("com.amazon.mp3");
            ret.add("com.jetappfactory.jetaudio");
        }
        ret.add("com.tbig.playerprotrial");
        ret.add("com.maxmpz.audioplayer");
        ret.add("com.google.android.music");
        ret.add("com.doubleTwist.androidPlayer");
        ret.add("com.jrtstudio.AnotherMusicPlayer");
        ret.add("com.spotify.music");
        ret.add("com.tbig.playerpro");
        return ret;
    }

    public boolean addIfEnabled(ArrayList<String> packages, String packageName) {
        boolean entryFound = false;

        try {
            // An unknown package throws IllegalArgumentException and counts as not enabled. Any
            // state other than exactly DISABLED counts as enabled.
            int state = context.getPackageManager().getApplicationEnabledSetting(packageName);
            if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                entryFound = true;
            }
        } catch (IllegalArgumentException e) {
        }

        // Passing null for packages just tests the package without collecting it.
        if (packages != null && entryFound) {
            packages.add(packageName);
        }
        return entryFound;
    }

    public void removeDisabledEntries() {
        List<Long> entriesToDelete = new ArrayList<>();

        Cursor cursor = queryPlayIns(null, null);
        if( cursor != null ) {
            PackageManager pm = context.getPackageManager();
            if (cursor.moveToFirst())
                do {
                    // Shortcut rows are checked too, so they are removed along with their disabled
                    // or missing package.
                    String packageName = cursor.getString(cursor.getColumnIndex("pack"));
                    try {
                        if (pm.getApplicationEnabledSetting(packageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                            entriesToDelete.add(cursor.getLong(cursor.getColumnIndex("_id")));
                        }
                    } catch (IllegalArgumentException e) {
                        entriesToDelete.add(cursor.getLong(cursor.getColumnIndex("_id")));
                    }
                }
                while (cursor.moveToNext());
            cursor.close();
        }
        // Deleting after the cursor closes avoids changing the table mid-iteration; each deletion
        // bumps the sync counter once.
        for( Long id: entriesToDelete )
        {
            deleteEntry(id);
        }
    }

    public void addPackage( String packageName) {
        PackageManager packageManager =  (this.context.getApplicationContext().getPackageManager());
        try {
            // A package that is not installed is skipped without a row or log.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);

            PlayInEntry newEntry = new PlayInEntry();

            newEntry.hidden = false;
            newEntry.shortcut = false;
            newEntry.title = packageManager.getApplicationLabel(applicationInfo).toString();
            newEntry.packageName = packageName;
            // Appends the new row after the current highest order.
            newEntry.order = getNextOrder();
            saveEntry( newEntry );
            Log.debug("MUSICCONTROL", "Added to DB: " + packageName );
        }
        catch( PackageManager.NameNotFoundException e ) {
            return;
        }
    }

    public void bumpSyncVersion ()
    {
        // Reads, increments and commits synchronously; the first change moves the counter from 0
        // to 1.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("SYNC_VERSION_MOB", PreferenceManager.getDefaultSharedPreferences(context).getInt("SYNC_VERSION_MOB", 0) + 1).commit();
        Log.debug("MUSICCONTROL", "Sync version up");
    }

    /**
     * Shortcuts are deleted whatever enabled is. Other entries change only when their hidden state
     * differs from !enabled, and hiding a player outside the known list deletes its row.
     */
    public void setEnabled(long id, boolean enabled) {
        PlayInEntry entry = getEntryById(id);
        // For example, a visible player outside the known list with enabled false is deleted
        // rather than hidden, and an unknown id does nothing.
        if( entry != null && entry.shortcut )
        {
            deleteEntry(entry.rowId);
        }
        else if( entry != null && entry.hidden != !enabled )
        {
            entry.hidden = !enabled;
            if( entry.hidden && !isKnownPlayer( entry.packageName)) {
                deleteEntry(entry.rowId);
            }
            else {
                saveEntry(entry);
                Log.debug("MUSICCONTROL", "Enabling in DB");
            }
        }
    }

    public void swapOrder(long id, boolean shiftLeft) {
        PlayInEntry entry = getEntryById(id);
        if( entry != null ) {

            SQLiteDatabase db = getReadableDatabase();
            // The strict comparison excludes the entry itself and equal orders. Left takes the
            // nearest lower value, right the nearest higher one, and with no neighbour nothing
            // changes.
            String where = shiftLeft ? "theorder<?" : "theorder>?";
            String [] vals = { String.valueOf(entry.order) };
            String [] projection = {"_id", "theorder"};
            Cursor cursor = db.query( "playin", projection, where, vals, null, null, "theorder" + (shiftLeft ? " DESC" : "") );
            if( cursor != null ) {
                if (cursor.moveToNext()) {
                    long newOwnerId = cursor.getLong(0);
                    int newOwnerOrder = cursor.getInt(1);
                    Log.debug("MUSICCONTROL", "Swapping: Found next in order " + newOwnerOrder + " (prev order: " + entry.order);

                    // Example: with orders 0, 2 and 5, shifting the entry at 2 left gives it 0 and
                    // the other row 2. The two saves raise the sync counter by two.
                    PlayInEntry newOwner = getEntryById(newOwnerId);
                    newOwner.order = entry.order;
                    entry.order = newOwnerOrder;
                    saveEntry(entry);
                    saveEntry(newOwner);
                }
                cursor.close();
            }
        }
    }
}
