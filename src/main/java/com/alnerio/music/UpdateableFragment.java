package com.alnerio.music;

import android.app.Fragment;

/**
 * Base class that can be used to update a fragment stored in the adapter
 */
public abstract class UpdateableFragment extends Fragment
{
    //------------------------------------
    /**
     * This method updates the current state of the fragment. For example after
     * changing data values of the fragment, that fragment might need a complete
     * redraw. Thus, it needs to be updated manually.
     */
    public abstract void update();
}
