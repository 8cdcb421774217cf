package com.alnerio.music;

import android.provider.BaseColumns;

/**
 * Holds table contracts. PlayInEntry adds no columns beyond those from BaseColumns.
 */
public final class MusicContract {
    /* Inner class that defines the table contents */
    public static abstract class PlayInEntry implements BaseColumns {

    }
}
