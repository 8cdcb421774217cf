/*
 * Shows a tabbed pager holding a playlist page, with a queue page in front of it when the
 * inherited mOldShowQueue flag is set. onCreate reads a "PREFER_PLAY" action, builds the tabs,
 * pager and adapter, and records a round screen in the "is_round" preference once window insets
 * report one. The adapter tracks created fragments by position so that rxUpdateQueue can refresh
 * the queue page. rxUpdateAll replaces the adapter so the page count is read again, and
 * rxUpdateMeta does nothing.
 */
package com.alnerio.music;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.alnerio.music.common.Log;

public class ListsActivity extends ReceiverActivity {

    ViewPager mViewPager;
    /**
     * Set only from the intent action, and it is read only when the queue page is shown.
     */
    boolean mPreferPlay = false;

    @Override
    public void rxUpdateMeta(Bundle extras) {
    }

    @Override
    public void rxUpdateAll() {
        rebuildActivity();
    }

    @Override
    public void rxUpdateQueue() {
        if (mViewPager != null) {
            MyGridViewPagerAdapter adapter = (MyGridViewPagerAdapter) mViewPager.getAdapter();
            if (adapter != null) {
                // Position 0 holds the queue only when mOldShowQueue is set; otherwise it is the
                // playlist page, and the instanceof check skips it.
                Fragment frag = adapter.getFragment(0);
                if (frag != null && frag instanceof QueueFragment)
                    ((QueueFragment) frag).update();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().getAction() != null &&
                getIntent().getAction().equals("PREFER_PLAY")) {
            mPreferPlay = true;
        }
        overridePendingTransition(R.anim.slide_right, 0);
        setContentView(R.layout.music_main_vp);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
           @Override
           public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
               // Writes the flag only the first time round insets are seen; insets that are not
               // round never clear it. commit writes synchronously, so the queue refresh that
               // follows already sees true.
               if (windowInsets.isRound() && !isRound(ListsActivity.this)) {
                   Log.d("MUSICCONTROL", "Setting isRound to true");
                   PreferenceManager.getDefaultSharedPreferences(ListsActivity.this).edit().putBoolean("is_round", true).commit();
                   rxUpdateQueue();
               }
               return windowInsets;
           }
        });

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new MyGridViewPagerAdapter(getFragmentManager()));

        // Bind the title indicator to the adapter
        tabLayout.setupWithViewPager(mViewPager, true);
        tabLayout.setBackgroundColor(Color.TRANSPARENT);

        if (mOldShowQueue && mPreferPlay) {
            // Runs on the first layout only and then removes itself. It jumps without animation to
            // page 1, which is the play-in page here.
            mViewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mViewPager.setCurrentItem(1, false);
                    mViewPager.getAdapter().notifyDataSetChanged();  // just refresh everyone
                    mViewPager.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * Returns false until the inset listener in onCreate has stored true.
     */
    public static boolean isRound(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_round", false);
    }

    private class MyGridViewPagerAdapter extends FragmentPagerAdapter {

        private FragmentManager mFragmentManager;
        /**
         * Holds the fragments of the pages, built by getItem or found again in the fragment
         * manager, keyed by position, so rxUpdateQueue can reach the queue page. Positions never
         * shown give null.
         */
        private final SparseArray<Fragment> mPageReferences = new SparseArray<Fragment>();

        public MyGridViewPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
        }

        /**
         * Returns null for a position that has not been instantiated yet.
         */
        public Fragment getFragment(int position) {
            return mPageReferences != null ? mPageReferences.get(position) : null;
        }

        @Override
        public int getCount() {
            // One page, or two when the queue is shown.
            return 1 + (mOldShowQueue ? 1 : 0);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // The playlist page sits at index 1 when the queue is shown and at 0 otherwise; any
            // other position gets a null fragment.
            int playListPage = mOldShowQueue ? 1 : 0;
            if (position == 0 && mOldShowQueue) {
                fragment = new QueueFragment();
                mPageReferences.put(position, fragment);
            } else if (position == playListPage) {
                fragment = new PlayListActivity();
                mPageReferences.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back a fragment the manager already holds instead of calling
            // getItem, so storing it here also records fragments it found again.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mPageReferences.put(position, fragment);
            return fragment;
        }

        /**
         * Names each page by what it shows (0 queue, 1 playlists), so a new adapter never takes
         * the other page's fragment when the queue is shown or hidden.
         */
        @Override
        public long getItemId(int position) {
            // For example, with the queue shown the ids are 0 and 1, and without it the single
            // playlist page at position 0 gets id 1.
            return position + (mOldShowQueue ? 0 : 1);
        }
    }

    /**
     * A fresh adapter reads mOldShowQueue again through getCount, and its reference map starts
     * empty.
     */
    private void rebuildActivity() {
        if (mViewPager != null) {
            mViewPager.setAdapter(new MyGridViewPagerAdapter(getFragmentManager()));
        }
    }
}
