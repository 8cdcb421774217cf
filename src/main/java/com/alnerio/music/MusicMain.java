/*
 * Runs the watch-side music control screen: it reads playback metadata and settings from default
 * shared preferences, fades in a background image, and shows a one-row GridViewPager whose pages
 * depend on the UI type. The rx overrides from ReceiverActivity drive it: rxUpdateMeta re-reads
 * metadata and refreshes every tracked page, rxUpdateAll reloads settings and replaces the
 * adapter, and rxUpdateQueue refreshes the page at column 1 when it is a queue. updateMeta
 * compares stored values with the cached fields, rebuilds the action list when the play state
 * changes and starts a background cross-fade when an image is available. The adapter reads
 * mUiType, mActionList and the rating and extended-info flags each time it is called, so these
 * must be current before it counts or creates pages.
 */
package com.alnerio.music;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.MusicPlayState;

import java.util.ArrayList;

public class MusicMain extends ReceiverActivity {
    GridViewPager mGridViewPager;
    ImageView mBackground;

    /**
     * Ordinal order matters: readSettings maps the stored FIELD_SS_APP_UI integer to values()[n],
     * so 0 is Compact, 1 is Sparse and 2 is Notification; reordering changes what saved settings
     * mean.
     */
    public enum AppUiType {
        Compact, Sparse, Notification, Swipe,
    }

    /**
     * Also mapped by ordinal from FIELD_SS_VOICE_FIRST, so 0 is Always, 1 is Auto and 2 is Never.
     */
    public enum VoiceFirstType {
        Always, Auto, Never,
    }

    /**
     * Defaults kept when the stored setting is missing or out of range.
     */
    AppUiType mUiType = AppUiType.Compact;
    VoiceFirstType mVoiceFirstType = VoiceFirstType.Auto;
    /**
     * Action names shown one per page in Sparse mode. updateMeta rebuilds the list only when the
     * play state changes, and its size sets the Sparse column count.
     */
    ArrayList<String> mActionList = new ArrayList<String>();
    boolean mShowRating = false;
    boolean mRatingToFile = false;
    boolean mShowExtendedSettings = false;

    /**
     * Cached values that updateMeta compares against; a difference in any of them counts as an
     * update.
     */
    String mArtist = "";
    String mSong = "";
    boolean mImageOk = false;
    MusicPlayState mState = new MusicPlayState();
    long mDuration = 0;

    @Override
    public void rxUpdateMeta(Bundle extras) {
        // Pages are refreshed only when a shown value actually changed.
        if (updateMeta(extras)) {
            updateViews();
        }
    }

    @Override
    public void rxUpdateAll() {
        rebuildActivity();
    }

    @Override
    public void rxUpdateQueue() {
        // Column 1 holds the queue only when mOldShowQueue is set; in other layouts the instanceof
        // check makes this call do nothing.
        if (mGridViewPager != null) {
            MyGridViewPagerAdapter adapter = (MyGridViewPagerAdapter) mGridViewPager.getAdapter();
            if (adapter != null) {
                Fragment frag = adapter.getFragment(1);
                if (frag != null && (frag instanceof QueueFragment)) {
                    ((QueueFragment) frag).update();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readSettings();
        // Notification mode has no activity UI: it posts notifications and finishes before
        // setContentView, so none of the view fields are set.
        if (mUiType.equals(AppUiType.Notification)) {

            WearMainActivity.createNotifications(this);
            finish();
            return;
        }

        setContentView(R.layout.music_main);
        // Runs before the pager exists, so updateMeta skips its adapter notification. The cached
        // fields, and the action list when the state differs from the default, are filled before
        // the adapter first counts columns.
        updateMeta(null);

        mBackground = (ImageView) findViewById(R.id.background);
        final DotsPageIndicator dotsPageIndicator = (DotsPageIndicator) findViewById(R.id.page_indicator);

        // Round screens are detected from the window insets. The result is stored under is_round
        // so other code can read it through isRound without a view.
        mBackground.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                if (insets.isRound()) {
                    // Writes and refreshes only on the first detection, because insets can be
                    // applied many times.
                    if (!isRound(MusicMain.this)) {
                        Log.d("MUSICCONTROL", "Setting isRound to true");
                        // commit() writes synchronously, so the flag is stored before
                        // rxUpdateQueue asks the queue page to refresh.
                        PreferenceManager.getDefaultSharedPreferences(MusicMain.this).edit().putBoolean("is_round", true).commit();
                        rxUpdateQueue();
                    }
                    if (dotsPageIndicator != null) {
                        // Lifts the page dots 55 pixels from the bottom edge on round screens.
                        int offset = 55;
                        dotsPageIndicator.setPadding(0, 0, 0, offset);
                    }

                }
                // Return the insets so they are dispatched down the view hierarchy.
                return insets;
            }
        });

        // Loads the background with argument -1, and in onPostExecute fades from black to the
        // result over 500 ms.
        new DrawableLoading(this) {
            @Override
            protected void onPostExecute(Drawable result) {
                TransitionDrawable background = new TransitionDrawable(new Drawable[]{new ColorDrawable(Color.BLACK), result});
                if (mBackground != null) {
                    mBackground.setImageDrawable(background);
                }
                background.startTransition(500);
            }
        }.execute(-1);

        mGridViewPager = (GridViewPager) findViewById(R.id.pager);

        mGridViewPager.setAdapter(new MyGridViewPagerAdapter(getFragmentManager()));

        dotsPageIndicator.setPager(mGridViewPager);

        boolean showVoice = false;

        // An explicit VOICE action opens the voice screen whatever the VoiceFirstType setting,
        // including Never.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("VOICE")) {
            showVoice = true;
        } else {
            if (mVoiceFirstType.equals(VoiceFirstType.Auto)) {
                int flags = getIntent().getFlags();
                String packageName = getIntent().getPackage();

                // A voice launch carries a package and the clear-task flag; a user tap does not
                if (packageName != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) > 0) {
                    Log.i("MUSICCONTROL", "app started via voice");
                    showVoice = true;
                } else {
                    Log.i("MUSICCONTROL", "app started with user tap");
                }
            } else if (mVoiceFirstType.equals(VoiceFirstType.Always)) {
                showVoice = true;
            }
        }

        // VoiceActivity is started on top; this activity is not finished and stays underneath.
        if (showVoice) {
            startActivity(new Intent(this, VoiceActivity.class));
        }

        // Repeats the sticky request for the playing state, because updateMeta makes it only when
        // the state differs from its cached value.
        if (mState.state.equals(MusicPlayState.PlayState.PLAYING)) {
            enableSticky(true);
        }

        Log.d("MUSICCONTROL", "MusicMain onCreate");
        // Reports the launching intent to MobileListener as handled; onNewIntent does the same for
        // later intents.
        MobileListener.completeWakefulIntent(getIntent());
    }

    /**
     * Returns false until the insets listener has seen a round screen once. After that the flag
     * stays in default preferences across launches.
     */
    public static boolean isRound(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_round", false);
    }

    @Override
    protected void onDestroy() {
        // Sticky mode is turned off on destroy whatever the play state.
        enableSticky(false);

        Log.d("MUSICCONTROL", "Destroying MusicMain");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        Log.d("MUSICCONTROL", "MusicMain on NewIntent");
        MobileListener.completeWakefulIntent(intent);

        if (intent != null && intent.getAction() != null && intent.getAction().equals("VOICE")) {
            startActivity(new Intent(this, VoiceActivity.class));
        }
    }

    /**
     * Stored values outside the enum range, including the -1 default for a missing key, leave the
     * current fields unchanged. For example, FIELD_SS_APP_UI = 1 gives Sparse, while 7 keeps the
     * previous value.
     */
    private void readSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int uiType = prefs.getInt("FIELD_SS_APP_UI", -1);
        int voiceFirstType = prefs.getInt("FIELD_SS_VOICE_FIRST", -1);

        if (uiType >= 0 && uiType < AppUiType.values().length) {
            mUiType = AppUiType.values()[uiType];
        }

        if (voiceFirstType >= 0 && voiceFirstType < VoiceFirstType.values().length) {
            mVoiceFirstType = VoiceFirstType.values()[voiceFirstType];
        }
        mShowRating = prefs.getBoolean("FIELD_SS_SHOW_RATING_ALWAYS", false);
        mRatingToFile = prefs.getBoolean("FIELD_SS_RATING_TO_FILE", false);
        // Extended info defaults to on, unlike the two rating flags.
        mShowExtendedSettings = prefs.getBoolean("FIELD_SS_SHOW_EXTENDED_INFO", true);
    }

    private void rebuildActivity() {
        // Settings must be read before the new adapter counts columns. A fresh state makes
        // updateMeta rebuild the action list with them.
        readSettings();
        mState = new MusicPlayState();
        updateMeta(null);

        // A new adapter counts columns from the reloaded settings and starts with an empty page
        // cache and mMaxCol of -1.
        if (mGridViewPager != null) {
            mGridViewPager.setAdapter(new MyGridViewPagerAdapter(getFragmentManager()));
        }

    }

    /**
     * Returns true when artist, song, duration, position validity, image flag or play state
     * changed. extras matters only through an IMAGE_OK key, which forces an image reload even when
     * nothing else changed.
     */
    private boolean updateMeta(Bundle extras) {
        boolean update = false;
        boolean updateImage = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String artist = prefs.getString("ARTIST", "");
        if (!artist.equals(mArtist)) {
            mArtist = artist;
            update = true;
        }

        String song = prefs.getString("SONG", "");
        if (!song.equals(mSong)) {
            mSong = song;
            update = true;
        }

        // Validity is checked against each state's own duration, so a change in validity with an
        // unchanged duration still counts as an update.
        long duration = prefs.getLong("DURATION", 0);
        MusicPlayState state = MusicPlayState.getCurrentState(MusicMain.this);
        if (duration != mDuration) {
            mDuration = duration;
            update = true;
        } else if (state.isPositionValid(duration) != mState.isPositionValid(mDuration)) {
            update = true;
        }

        boolean imageOk = prefs.getBoolean("IMAGE_OK", false);
        if (imageOk != mImageOk) {
            mImageOk = imageOk;
            update = true;
        }

        MusicPlayState.PlayState newState = state.state;
        // The action list is rebuilt only on a play-state change. Settings changes reach it
        // through rebuildActivity, which resets mState first.
        if (!newState.equals(mState.state)) {
            mActionList.clear();
            boolean enableSticky = false;
            // For example, PLAYING with rating shown and rating-to-file off yields PAUSE, NEXT,
            // PREV, THUMBS_UP, THUMBS_DOWN, PLAY_IN, VOICE, VOL_UP, VOL_DOWN, which is nine Sparse
            // action pages.
            if (newState.equals(MusicPlayState.PlayState.PAUSED)) {
                mActionList.add("PLAY");
            } else if (newState.equals(MusicPlayState.PlayState.PLAYING)) {
                enableSticky = true;
                mActionList.add("PAUSE");
            } else if (newState.equals(MusicPlayState.PlayState.UNKNOWN)) {
                mActionList.add("PLAY_PAUSE");
            } else if (newState.equals(MusicPlayState.PlayState.STOPPED)) {
                mActionList.add("VOICE");
                mActionList.add("PLAY_IN");
                mActionList.add("PLAY");
            }

            // Sticky mode follows the new state: on for PLAYING and off for every other state.
            enableSticky(enableSticky);

            mActionList.add("NEXT");
            mActionList.add("PREV");
            if (mShowRating) {
                mActionList.add("THUMBS_UP");
                mActionList.add("THUMBS_DOWN");
                if (mRatingToFile) {
                    mActionList.add("DELETE");
                }
            }
            // STOPPED already put PLAY_IN and VOICE at the front, so they are appended here only
            // for the other states, and each action appears once.
            if (!newState.equals(MusicPlayState.PlayState.STOPPED)) {
                mActionList.add("PLAY_IN");
            }

            if (!newState.equals(MusicPlayState.PlayState.STOPPED)) {
                mActionList.add("VOICE");
            }
            mActionList.add("VOL_UP");
            mActionList.add("VOL_DOWN");
            // The Sparse column count depends on mActionList's size, so the pager must be told
            // when the list is rebuilt.
            if (mGridViewPager != null)
                mGridViewPager.getAdapter().notifyDataSetChanged();
            update = true;
        }
        // Stored on every call, so the next validity comparison uses the latest state.
        mState = state;

        // An image is reloaded only while IMAGE_OK is true. A changed value or an IMAGE_OK extra
        // while the flag is false leaves the old background in place.
        if (update || (extras != null && extras.containsKey("IMAGE_OK"))) {
            if (mImageOk) {
                updateImage = true;
            }
        }


        if (updateImage) {
            new DrawableLoading(this) {
                @Override
                protected void onPostExecute(Drawable result) {

                    if (mBackground != null) {

                        // Fades from the bitmap already shown, if any, instead of from black.
                        // Layer 1 of a previous transition is the bitmap it faded to.
                        BitmapDrawable oldBitmapDrawable = null;
                        Drawable oldDrawable = mBackground.getDrawable();
                        if (oldDrawable instanceof TransitionDrawable) {
                            TransitionDrawable oldTransitionDrawable = (TransitionDrawable) oldDrawable;
                            oldBitmapDrawable = (BitmapDrawable) oldTransitionDrawable.getDrawable(1);
                        } else if (oldDrawable instanceof BitmapDrawable) {
                            oldBitmapDrawable = (BitmapDrawable) oldDrawable;
                        }

                        TransitionDrawable background = new TransitionDrawable(new Drawable[]{(oldBitmapDrawable != null ? oldBitmapDrawable : new ColorDrawable(Color.BLACK)), result});
                        mBackground.setImageDrawable(background);
                        background.startTransition(500);
                    }
                }
            }.execute(-1);
        }
        return update;
    }

    private void enableSticky(boolean enable) {
        MobileListener.enableShortTermSticky(MusicMain.this, enable);
    }

    /**
     * Refreshes columns 0 through the highest column ever created. A column with no live fragment,
     * or with a fragment that is not an UpdateableFragment, is skipped.
     */
    private void updateViews() {

        if (mGridViewPager != null) {
            MyGridViewPagerAdapter adapter = (MyGridViewPagerAdapter) mGridViewPager.getAdapter();
            if (adapter != null) {
                int maxCol = adapter.getMaxCol();
                for (int i = 0; i <= maxCol; i++) {
                    Fragment frag = adapter.getFragment(i);
                    if (frag != null && (frag instanceof UpdateableFragment)) {
                        ((UpdateableFragment) frag).update();
                    }
                }
            }
        }
    }

    // Pager adapter with one row of pages, chosen by the UI type and settings.
    private class MyGridViewPagerAdapter extends FragmentGridPagerAdapter {
        private FragmentManager mFragmentManager;
        /**
         * Highest column seen by getFragment or instantiateItem, or -1 until a page is made. It is
         * never lowered, so only replacing the adapter resets it.
         */
        private int mMaxCol = -1;
        /**
         * Live page fragments by column, so pages can be refreshed in place. Entries are filled on
         * creation or restore and removed when the pager destroys a page.
         */
        private final SparseArray<Fragment> mPageReferences = new SparseArray<>();

        public MyGridViewPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
        }

        // Obtain the UI fragment at the specified position
        @Override
        public Fragment getFragment(int row, int col) {
            if (col > mMaxCol) {
                mMaxCol = col;
            }
            Fragment fragment = null;
            // Each optional page shifts the later ones by one column. With queue, rating and
            // extended info all on: Details 0, Queue 1, Skip 2, Volume 3, Rating 4, Extended 5,
            // which matches getColumnCount's 1 + 2 + 1 + 1 + 1 = 6.
            int oldShow = mOldShowQueue ? 1 : 0;
            int rating = mShowRating ? 1 : 0;
            int extendedInfo = (mShowExtendedSettings ? 1 : 0);

            // Column 0 is the details page in every UI type.
            if (row == 0 && col == 0) {
                fragment = new DetailsFragment();
                Log.d("MUSICCONTROL", "MusicMain creating Details " + col + "/" + this.getColumnCount(0));
                mPageReferences.put(col, fragment);
            } else if (!mUiType.equals(AppUiType.Sparse)) {
                // Every type but Sparse has the compact pages, as getColumnCount counts them.

                if (row == 0 && col == 1 && mOldShowQueue) {
                    fragment = new QueueFragment();
                    Log.d("MUSICCONTROL", "MusicMain creating Queue " + col + "/" + this.getColumnCount(0));
                    mPageReferences.put(col, fragment);
                } else if (row == 0 && col == 1 + oldShow) {
                    fragment = new CompactFragment();
                    ((CompactFragment) fragment).setPageType(CompactFragment.PageType.PAGE_SKIP);
                    Log.d("MUSICCONTROL", "MusicMain creating Skip Buttons " + col + "/" + this.getColumnCount(0));
                    mPageReferences.put(col, fragment);
                } else if (row == 0 && col == 2 + oldShow) {
                    fragment = new CompactFragment();
                    ((CompactFragment) fragment).setPageType(CompactFragment.PageType.PAGE_VOLUME);
                    Log.d("MUSICCONTROL", "MusicMain creating Vol Buttons " + col + "/" + this.getColumnCount(0));
                    mPageReferences.put(col, fragment);
                } else if (row == 0 && col == 3 + oldShow && rating == 1) {
                    fragment = new CompactFragment();
                    ((CompactFragment) fragment).setPageType(CompactFragment.PageType.PAGE_RATING);
                    Log.d("MUSICCONTROL", "MusicMain creating Rating Buttons " + col + "/" + this.getColumnCount(0));
                    mPageReferences.put(col, fragment);
                } else if (row == 0 && col == 3 + oldShow + rating && extendedInfo == 1) {
                    fragment = new ExtendedDetailsFragment();
                    Log.d("MUSICCONTROL", "MusicMain creating Extended Details  " + col + "/" + this.getColumnCount(0));
                    mPageReferences.put(col, fragment);
                }
            } else if (mUiType.equals(AppUiType.Sparse)) {

                if (row == 0 && col == 1 && mOldShowQueue) {
                    fragment = new QueueFragment();
                    mPageReferences.put(col, fragment);
                } else {

                    ActionFragment actionFragment = new ActionFragment();
                    // Sparse maps column c to action c - 1 - oldShow, so without the queue column
                    // 1 is the first action. A column past the list gets an ActionFragment with no
                    // action type set.
                    if (col - (1 + oldShow) < mActionList.size()) {
                        actionFragment.setActionType(mActionList.get(col - (1 + oldShow)));
                    }
                    fragment = actionFragment;
                    mPageReferences.put(col, fragment);
                }
            }
            // For non-Sparse types every column below getColumnCount matches one branch, so null
            // comes back only outside that range.
            return fragment;
        }

        @Override
        public int getRowCount() {
            // One row, so only col varies between pages.
            return 1;
        }

        @Override
        public int getColumnCount(int row) {
            int colCount = 0;
            int oldShow = mOldShowQueue ? 1 : 0;

            if (mUiType.equals(AppUiType.Sparse)) {
                // Sparse counts the details page, the optional queue and one page per action. The
                // others count details, skip and volume, plus queue, rating and extended info when
                // enabled; for example, Compact with only rating on gives 1 + 2 + 0 + 1 = 4.
                colCount = 1 + oldShow + mActionList.size();
            } else {
                colCount = 1 + 2 + oldShow;
                if (mShowRating) {
                    colCount += 1;
                }
                if (mShowExtendedSettings) {
                    colCount += 1;
                }
            }

            return colCount;
        }

        /**
         * A page found again in the fragment manager, as after the activity is made again, skips
         * getFragment, so it is kept here too.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int row, int col) {
            Fragment fragment = (Fragment) super.instantiateItem(container, row, col);
            // Keeps mMaxCol covering restored pages so updateViews reaches them.
            mMaxCol = Math.max(mMaxCol, col);
            mPageReferences.put(col, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int row, int col, Object object) {
            super.destroyItem(container, row, col, object);
            // Removing the reference makes updateViews and rxUpdateQueue skip pages the pager no
            // longer holds.
            mPageReferences.remove(col);
        }

        /**
         * Looks up by column; returns null when that column has no live page.
         */
        public Fragment getFragment(int pos) {
            return mPageReferences != null ? mPageReferences.get(pos) : null;
        }

        public int getMaxCol() {
            return mMaxCol;
        }
    }

}
