/*
 * Builds a track details page with a BPM line, a list of extra metadata read from the default
 * shared preferences, and a text showing position, duration and percent played. setupOtherViews
 * finds the views, pads the inherited mDetails view on round screens and, only when the host is
 * FragActivity, starts a loop that scrolls the details down and back up every 5 seconds.
 * updateOtherViews rebuilds the BPM and metadata text from preferences on each call, and
 * updateProgress formats the playback position against the inherited mDuration. mScrolledToBottom
 * is the only state the scroll loop carries from one run to the next.
 */
package com.alnerio.music;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.MusicPlayState;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ExtendedDetailsFragment extends AbstractDetailsFragment {

    TextView mBpm = null;
    TextView mExtendedDetails = null;
    ScrollView mScroller;
    /**
     * Tells scrollScroller which way the next step goes: true means the next run scrolls back to
     * the top.
     */
    boolean mScrolledToBottom = false;

    @Override
    protected int getLayout() {
        return R.layout.extended_details_fragment;
    }

    @Override
    protected void setupOtherViews(View root) {
        mBpm = (TextView) root.findViewById(R.id.bpm);
        mExtendedDetails = (TextView) root.findViewById(R.id.extended_details);

        if (MusicMain.isRound(getActivity()) && mDetails != null) {
            Log.d("MUSICCONTROL", "Density: " +
                    getActivity().getResources().getDisplayMetrics().density);
            // Converts 30 dp to pixels for every side; for example, density 2.0 gives 60 px.
            float padding = 30 * getActivity().getResources().getDisplayMetrics().density;
            mDetails.setPadding((int)padding, (int)padding, (int)padding, (int)padding);
            mDetails.requestLayout();
        }

        mScroller = (ScrollView) root.findViewById(R.id.scroller);
        // Only pages hosted by FragActivity scroll by themselves; the first step runs 5 seconds
        // after setup.
        if (getActivity() instanceof FragActivity)
            mScroller.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollScroller();
                }
            }, 5000);
    }


    /**
     * Each run moves one step and then posts itself again, 5 seconds later, so the chain stops
     * only when the scroller is detached or mDetails is null. For example, with a parent 300 px
     * tall and details 500 px tall, one run scrolls to y=300 and the next back to 0. Details no
     * taller than the parent never move, but the loop keeps reposting.
     */
    void scrollScroller() {
        if (mScroller != null && mScroller.getParent() != null &&
                mDetails != null) {
            if (mScrolledToBottom) {
                mScroller.smoothScrollTo(0, 0);
                mScrolledToBottom = false;
            } else {
                ViewParent parent = mScroller.getParent();
                if (parent instanceof FrameLayout) {
                    int len = ((FrameLayout) parent).getHeight();
                    int scrollLen = mDetails.getHeight();
                    if (scrollLen > len) {
                        mScrolledToBottom = true;
                        // Scrolls down by exactly one parent height; with details 900 px tall and
                        // a parent 300 px tall it stops at y=300.
                        mScroller.smoothScrollTo(0, len);
                    }
                }
            }
            mScroller.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollScroller();
                }
            }, 5000);
        }
    }

    @Override
    protected void updateOtherViews(MusicPlayState lastPlayState) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // -1 is the default for a missing key, so only a positive stored BPM shows the line.
        int bpm = sharedPref.getInt("BPM", -1);
        if (bpm > 0) {
            mBpm.setText("BPM: " + bpm);
            mBpm.setVisibility(View.VISIBLE);
        } else {
            mBpm.setVisibility(View.GONE);
        }

        // Title and subtitle go in first so that addExtendedMeta's duplicate check skips
        // preference values equal to them. Both are taken out again below, leaving only the other
        // values.
        ArrayList<String> meta = new ArrayList<>();
        if (!TextUtils.isEmpty(mTitle))
            meta.add(mTitle);
        if (!TextUtils.isEmpty(mSubTitle))
            meta.add(mSubTitle);

        // The order of these calls sets the display order, and the first of two equal values wins.
        addExtendedMeta(meta, sharedPref, "ARTIST");
        addExtendedMeta(meta, sharedPref, "ALBUM");
        addExtendedMeta(meta, sharedPref, "AUTHOR");
        addExtendedMeta(meta, sharedPref, "WRITER");
        addExtendedMeta(meta, sharedPref, "COMPOSER");
        addExtendedMeta(meta, sharedPref, "YEAR");
        addExtendedMeta(meta, sharedPref, "GENRE");
        addExtendedMeta(meta, sharedPref, "APP");

        if (!TextUtils.isEmpty(mTitle))
            meta.remove(mTitle);
        if (!TextUtils.isEmpty(mSubTitle))
            meta.remove(mSubTitle);

        StringBuilder extended = new StringBuilder();
        // Every entry ends with a newline, the last one included, and an empty list gives empty
        // text.
        for (String m : meta)
            extended.append(m).append("\n");
        mExtendedDetails.setText(extended.toString());
    }

    private void addExtendedMeta(ArrayList<String> meta, SharedPreferences sharedPref, String name) {
        String m = sharedPref.getString(name, null);
        // Skips null or empty values, values that start with "unknown" in any letter case (such as
        // "Unknown Album"), and values already in the list.
        if (!TextUtils.isEmpty(m) && !m.toLowerCase().startsWith("unknown") && !meta.contains(m))
            meta.add(m);
    }

    @Override
    protected boolean shouldProgressAnimateVisibility() {
        return false;
    }

    @Override
    protected void updateProgress(MusicPlayState state) {
        // -1 marks a missing state, and the position text is then left as it was.
        long pos = state != null ? state.getCurrentPosition() : -1L;

        if (pos != -1L) {
            Date currentPosition = new Date(pos);
            // Positions over 3,600,000 ms (one hour) get an hour field. Formatting in UTC makes
            // the millisecond count read as elapsed time, not local clock time: 125,000 ms gives
            // "02:05" and 3,725,000 ms gives "1:02:05".
            DateFormat formatter = new SimpleDateFormat(pos > 3600000 ? "H:mm:ss" : "mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            StringBuilder progressText = new StringBuilder();
            progressText.append(formatter.format(currentPosition));
            // The positive-duration check also keeps the percentage below from dividing by zero.
            if (mDuration > 0) {
                Date durationDate = new Date(mDuration);
                DateFormat durationFormat = new SimpleDateFormat(mDuration > 3600000 ? "H:mm:ss" : "mm:ss");
                durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                progressText.append(" / ").append(durationFormat.format(durationDate));
                // Multiplies before dividing in long arithmetic, then truncates; 90,000 of 180,000
                // ms gives 50%.
                progressText.append(" - ").append((int) (pos * 100 / mDuration)).append("%");
            }
            ((TextView) mPosition).setText(progressText.toString());
        }
    }

}
