/*
 * Fills the base details fragment's hooks: the details text becomes a play/pause toggle, gets
 * padding on round screens, and a progress bar tracks the position. A tap turns the current play
 * state into PAUSE, PLAY or PLAY_PAUSE for the phone. Each progress update animates the bar to the
 * track position scaled to PROGRESS_MAX.
 */
package com.alnerio.music;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ProgressBar;

import com.alnerio.music.common.MusicPlayState;

public class DetailsFragment extends AbstractDetailsFragment {
    @Override
    protected int getLayout() {
        return R.layout.details_fragment;
    }

    @Override
    protected void setupOtherViews(View v) {
        // Both listeners are attached only when the base class found a details view.
        if(mDetails != null) {
            // Add click listener to toggle playback
            mDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickText();
                }
            });

            // Add insets listener to adjust page for rounded watch
            v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if(insets.isRound() && mDetails != null) {
                        // On round screens the text gets 46 px of padding on the left, right and
                        // bottom; the top is left at 0.
                        mDetails.setPadding(46, 0, 46, 46);
                    }
                    return insets;
                }
            });
        }

        // mPosition must be a ProgressBar, as the casts below assume. It starts empty with a range
        // of 0 to PROGRESS_MAX.
        Drawable drawable = getResources().getDrawable(R.drawable.position_background);

        // Set progress bar
        ((ProgressBar) mPosition).setProgress(0);
        ((ProgressBar) mPosition).setMax(PROGRESS_MAX);

        ((ProgressBar) mPosition).setProgressDrawable(drawable);
    }

    @Override
    protected void updateOtherViews(MusicPlayState state) {
        // Don't need anything here
    }

    private void clickText() {
        MusicPlayState.PlayState state = MusicPlayState.getCurrentPlayState(getActivity());
        // Same mapping as the compact skip page's top button: PLAYING sends PAUSE, PAUSED or
        // STOPPED sends PLAY, and any other state sends the toggle.
        if (state.equals(MusicPlayState.PlayState.PLAYING)) {
            SendToMobileService.sendToMobile(getActivity(), "PAUSE");
        } else if (state.equals(MusicPlayState.PlayState.PAUSED) || state.equals(MusicPlayState.PlayState.STOPPED)) {
            SendToMobileService.sendToMobile(getActivity(), "PLAY");
        } else {
            SendToMobileService.sendToMobile(getActivity(), "PLAY_PAUSE");
        }
    }

    @Override
    protected boolean shouldProgressAnimateVisibility() {
        return true;
    }

    @Override
    protected void updateProgress(MusicPlayState state) {
        // Out-of-range positions are clamped. For example, -5 becomes 0, and PROGRESS_MAX + 10
        // becomes PROGRESS_MAX.
        int position = state.getPositionOutOf(mDuration, PROGRESS_MAX);
        if (position < 0) {
            position = 0;
        }
        if (position > PROGRESS_MAX) {
            position = PROGRESS_MAX;
        }

        // The animation's start value is read before the direct setProgress below, so the bar
        // still moves from the old value to the new one over 400 ms.
        ObjectAnimator anim = ObjectAnimator.ofInt(mPosition, "progress", ((ProgressBar) mPosition).getProgress(), position);
        anim.setDuration(400);
        anim.start();

        ((ProgressBar) mPosition).setProgress(position);
    }
}
