/*
 * Hosts one page fragment chosen by the "FragType" int extra, which holds an ordinal of FragType,
 * and passes receiver callbacks on to it. onCreate checks the index, builds and configures the
 * matching fragment, swaps it into the content view and keeps it in mFragment. rxUpdateMeta,
 * rxUpdateAll and rxUpdateQueue then call update on that fragment according to its type. With a
 * missing or out-of-range extra no fragment is created, and every callback does nothing.
 */
package com.alnerio.music;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.alnerio.music.common.Log;

public class FragActivity extends ReceiverActivity {
    /**
     * The ordinals are the values the intent extra carries, so reordering constants changes which
     * page an index opens. MAX counts the pages and is never a page itself.
     */
    enum FragType {
        CompactSkip,
        CompactVolume,
        Details,
        Queue,
        Rating,
        ExtendedDetails,
        MAX
    }

    /**
     * Stays MAX when no valid type arrives, and onDestroy then logs "MAX".
     */
    FragType mFragType = FragType.MAX;
    Fragment mFragment = null;

    @Override
    public void rxUpdateMeta(Bundle extras) {
        if (mFragment != null) {
            // Picks the update call by fragment type; a fragment of none of these three types gets
            // no update here.
            if (mFragment instanceof AbstractDetailsFragment)
                ((AbstractDetailsFragment) mFragment).update();
            else if (mFragment instanceof CompactFragment)
                ((CompactFragment) mFragment).update();
            else if (mFragment instanceof ActionFragment)
                ((ActionFragment) mFragment).update();
        }
    }

    @Override
    public void rxUpdateAll() {
        // A full refresh reuses the metadata path, passing null extras, which rxUpdateMeta never
        // reads.
        rxUpdateMeta(null);
    }

    @Override
    public void rxUpdateQueue() {
        if (mFragment != null && mFragment instanceof QueueFragment) {
            ((QueueFragment)mFragment).update();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null || !getIntent().hasExtra("FragType"))
            return;

        int pageIdx = getIntent().getIntExtra("FragType", -1);
        // Rejects the default -1 and anything from MAX's ordinal (6) upward, leaving the activity
        // with no page.
        if (pageIdx < 0 || pageIdx >= FragType.MAX.ordinal())
            return;

        mFragType = FragType.values()[pageIdx];

        Log.d("MUSICCONTROL", "Creating notification page: " + mFragType.name());

        if (mFragType.equals(FragType.CompactSkip)) {
            CompactFragment frag = new CompactFragment();
            frag.setPageType(CompactFragment.PageType.PAGE_SKIP);
            initFragment(frag);
            mFragment = frag;
        } else if (mFragType.equals(FragType.CompactVolume)) {
            CompactFragment frag = new CompactFragment();
            frag.setPageType(CompactFragment.PageType.PAGE_VOLUME);
            initFragment(frag);
            mFragment = frag;
        } else if (mFragType.equals(FragType.Rating)) {
            CompactFragment frag = new CompactFragment();
            frag.setPageType(CompactFragment.PageType.PAGE_RATING);
            initFragment(frag);
            mFragment = frag;
        } else if (mFragType.equals(FragType.Details)) {
            DetailsFragment frag = new DetailsFragment();
            // Only the plain details page asks for artwork; the extended one at 239 turns it off.
            frag.requireArtwork(true);
            initFragment(frag);
            mFragment = frag;
        } else if (mFragType.equals(FragType.ExtendedDetails)) {
            ExtendedDetailsFragment frag = new ExtendedDetailsFragment();
            frag.requireArtwork(false);
            initFragment(frag);
            mFragment = frag;
        } else if (mFragType.equals(FragType.Queue)) {
            QueueFragment frag = new QueueFragment();
            initFragment(frag);
            mFragment = frag;
        }
    }

    protected void initFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Puts the fragment straight into the activity's root content view, so no setContentView
        // call is needed. commit only schedules the change, so the fragment's views do not exist
        // yet when onCreate returns.
        fragmentTransaction.replace(android.R.id.content, fragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MUSICCONTROL", "Destroying notification page: " + mFragType.name());
    }
}
