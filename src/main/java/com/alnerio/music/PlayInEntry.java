package com.alnerio.music;

import android.database.Cursor;

/**
 * A single PlayIn entry, holding the values of one stored row.
 */

public class PlayInEntry {
    /**
     * These field defaults hold only for the no-argument constructor. The other two constructors
     * overwrite every field, and rowId comes from the "_id" column when read from a cursor.
     */
    public long rowId = 0;

    /** The title displayed to the user. */
    public String title = null;

    /** The package name. */
    public String packageName = null;

    /** The icon resource name. */
    public String icon = null;

    /** The intent action to use */
    public String action = null;

    /** The mime type */
    public String mimeType = null;

    /** The class name to use. */
    public String className = null;

    /** The string values */
    public String[] stringValues = new String[3];

    /** The int values, stored as strings */
    public String[] intValues = new String[3];

    /** The long values, stored as strings */
    public String[] longValues = new String[3];

    /** The data if it's set. */
    public String data = null;

    /** The flags */
    public int flags = -1;

    /** The order of this entry */
    public int order = -1;

    /** Is this item hidden? */
    public boolean hidden = false;

    /** Is this item really a shortcut? */
    public boolean shortcut = false;

    /**
     * Default c'tor
     */

    public PlayInEntry() {
    }

    /**
     * Explicit value c'tor
     */
    public PlayInEntry(long rowId, String title, String packageName,
            String icon, String action, String mimeType, String className,
            String data, String[] stringValues, String[] intValues,
            String[] longValues, int flags, int order, boolean hidden,
            boolean shortcut) {
        this.rowId = rowId;
        this.title = title;
        this.packageName = packageName;
        this.icon = icon;
        this.action = action;
        this.mimeType = mimeType;
        this.data = data;
        this.className = className;
        // The three arrays are kept by reference, not copied, so later changes by the caller show
        // up in this entry. Their length is not checked and may differ from three.
        this.stringValues = stringValues;
        this.intValues = intValues;
        this.longValues = longValues;
        this.flags = flags;
        this.order = order;
        this.hidden = hidden;
        this.shortcut = shortcut;
    }

    /**
     * Cursor c'tor
     * 
     * @param cursor is the cursor pointing to the row to read the columns from.
     */
    public PlayInEntry(Cursor cursor) {
        // Reads every column from the row the cursor already points at, and throws if any named
        // column is missing. The int and long columns are read as strings, three of each, in order
        // 1 to 3. hidden and shortcut are true only when the stored value is exactly 1, so any
        // other value reads as false.
        this(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), cursor
                .getString(cursor.getColumnIndexOrThrow("title")),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("pack")), cursor
                        .getString(cursor
                                .getColumnIndexOrThrow("icon")),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("action")), cursor
                        .getString(cursor
                                .getColumnIndexOrThrow("type")),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("class")), cursor
                        .getString(cursor
                                .getColumnIndexOrThrow("data")),
                new String[] {
                        cursor.getString(cursor
                                .getColumnIndexOrThrow("s1")),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow("s2")),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow("s3")), },
                new String[] {
                        cursor.getString(cursor
                                .getColumnIndexOrThrow("i1")),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow("i2")),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow("i3")), },
                new String[] {
                        cursor.getString(cursor
                                .getColumnIndexOrThrow("l1")),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow("l2")),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow("l3")), },
                cursor.getInt(cursor
                        .getColumnIndexOrThrow("flags")), cursor
                        .getInt(cursor
                                .getColumnIndexOrThrow("theorder")),
                cursor.getInt(cursor
                        .getColumnIndexOrThrow("hidden")) == 1,
                cursor.getInt(cursor
                        .getColumnIndexOrThrow("isshortcut")) == 1);
    }
}
