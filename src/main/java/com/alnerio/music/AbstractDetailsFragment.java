/*
 * Shows the current track's artist and song, read from the default shared preferences, plus a
 * playback position view, and leaves the layout, extra views and progress drawing to subclasses.
 * onCreateView inflates getLayout(), binds the shared views and calls setupOtherViews before
 * updateView, so subclass views exist when updateOtherViews runs. It can also load background art
 * asynchronously and start a one-second timer. Timer ticks are posted through the handler to the
 * UI thread, where updatePosition refreshes progress only while mTimerStarted is set.
 * updatePosition shows or hides the position view and sets that flag from the play state and
 * mDuration, and onDestroyView stops the timer and drops pending posts.
 */
package com.alnerio.music;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.MusicPlayState;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractDetailsFragment extends UpdateableFragment {
	static final int PROGRESS_MAX = 1000;
	static final int POSITION_TIMER_PERIOD_MS = 1000;

	View mTopText = null;
	View mBottomText = null;
	View mDetails = null;
	/**
	 * Track length from the "DURATION" preference, -1 when it is missing, and passed to
	 * isPositionValid on each position update.
	 */
	long mDuration = -1;
	View mPosition = null;
	ImageView mBackground;
	protected String mTitle = null;

	protected String mSubTitle = null;

	/**
	 * Gates the timer ticks: while false, a posted tick does nothing, so the timer keeps running
	 * but the progress stays still.
	 */
	boolean mTimerStarted = false;
	/**
	 * Read only inside onCreateView, so requireArtwork must be called before the view is created
	 * to have any effect.
	 */
	boolean mRequireArtwork = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getLayout(), container, false);
		
		mTopText = v.findViewById(R.id.artist);
		mBottomText = v.findViewById(R.id.song);
		mDetails = v.findViewById(R.id.details);
		mPosition = v.findViewById(R.id.position);

		setupOtherViews(v);

		updateView();

		if (mRequireArtwork) {
			mBackground = (ImageView) v.findViewById(R.id.background);
			new DrawableLoading(getActivity()) {
				protected void onPostExecute(Drawable result) {
					Log.d("MUSICCONTROL", "Finished loading art: " + (result == null ? "null" : "OK") + (getActivity() == null ? ", null" : getActivity() instanceof MusicMain ? ", MusicMain" : ", !MusicMain"));
					// Animate the change when shown in MusicMain
					if (getActivity() != null && getActivity() instanceof MusicMain) {
						BitmapDrawable oldBitmapDrawable = null;
						if (mBackground != null) {
							Drawable old = mBackground.getDrawable();
							if (old instanceof TransitionDrawable) {
								final TransitionDrawable oldTransitionDrawable = (TransitionDrawable) old;
								// Start from the image the previous transition ended on
								oldBitmapDrawable = (BitmapDrawable) oldTransitionDrawable.getDrawable(1);
							} else if (old instanceof BitmapDrawable) {
								oldBitmapDrawable = (BitmapDrawable) old;
							}
							// With no earlier bitmap, for example on the first load, the
							// transition fades from black to the new art instead.
							final TransitionDrawable background = new TransitionDrawable(new Drawable[]{oldBitmapDrawable != null ? oldBitmapDrawable : new ColorDrawable(Color.BLACK), result});
							mBackground.setImageDrawable(background);
							// Shorter transition in FragActivity
							background.startTransition(getActivity() instanceof FragActivity ? 100 : 500);
						}
					} else {
						if (mBackground != null)
							mBackground.setImageDrawable(result);
					}
				}
			}.execute(-1);
			Log.d("MUSICCONTROL", "Starting image loading");
		}

		// Created lazily because onDestroyView cancels and nulls it, and a cancelled Timer rejects
		// new tasks, so a recreated view gets a fresh Timer.
		if (timer == null) {
			timer = new Timer(false);
		}
		// The first tick comes one second after creation, then one every second. Ticks only post
		// to the handler and never touch views themselves. A TimerTask runs on one Timer only, so
		// each view gets its own task that runs timerTask.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timerTask.run();
			}
		}, POSITION_TIMER_PERIOD_MS, POSITION_TIMER_PERIOD_MS);

		return v;
	}

	protected abstract void updateOtherViews(MusicPlayState currentState);

	protected abstract void setupOtherViews(View v);

	protected abstract int getLayout();

	public void requireArtwork(boolean require) {
		mRequireArtwork = require;
	}

	public void update() {
		if (getView() != null)
			updateView();
		else
			Log.w("MUSICCONTROL", "No view in AbstractDetailsFragment");
	}

	/**
	 * Also runs from update() on later state changes, and it must come after mPosition is bound
	 * because it ends in updatePosition.
	 */
	private void updateView() {
		MusicPlayState currentState = MusicPlayState.getCurrentState(getActivity());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		String artist = prefs.getString("ARTIST", "");
		String song = prefs.getString("SONG", "");
		Log.d("MUSICCONTROL", "Updating details fragment: " + artist + ", " + song);

		MusicPlayState.PlayState state = currentState.state;
		// Treat missing values as empty
		if (song == null)
			song = "";
		if (artist == null)
			artist = "";
		int songVisibility = View.VISIBLE;
		int artistVisibility = View.VISIBLE;
		// With nothing stored, the top line shows the app name and the bottom line a hint; for
		// example, PLAYING gives the click_to text followed by pause, and every other state gives
		// it followed by play.
		if (song.length() == 0 && artist.length() == 0) {
			artist = getString(R.string.app_name);
			if (state.equals(MusicPlayState.PlayState.PLAYING)) {
				song = getString(R.string.click_to) + " " + getString(R.string.pause);
			} else if (state.equals(MusicPlayState.PlayState.PAUSED)) {
				song = getString(R.string.click_to) + " " + getString(R.string.play);
			} else if (state.equals(MusicPlayState.PlayState.STOPPED)) {
				song = getString(R.string.click_to) + " " + getString(R.string.play);
			} else {
				song = getString(R.string.click_to) + " " + getString(R.string.play);
			}
		} else {
			if (song.length() == 0)
				songVisibility = View.GONE;
			// A song with no artist moves up to the top line, so "X" with an empty artist shows
			// "X" on top and hides the bottom line.
			if (artist.length() == 0) {
				artist = song;
				song = "";
				songVisibility = View.GONE;
			}
		}

		// mTitle and mSubTitle change only when both text views are bound, so they keep their old
		// values otherwise.
		if (mTopText != null && mBottomText != null) {
			mBottomText.setVisibility(songVisibility);
			mTopText.setVisibility(artistVisibility);
			mTitle = artist;
			mSubTitle = song;
			((TextView) mBottomText).setText(mSubTitle);
			((TextView) mTopText).setText(mTitle);
		}

		long duration = prefs.getLong("DURATION", -1);
		if (duration != mDuration)
			mDuration = duration;

		// Subclass views refresh before the position, so updateProgress sees the same state they
		// were given.
		updateOtherViews(currentState);

		updatePosition(currentState);
	}

	Timer timer = null;

	@Override
	public void onDestroyView() {
		// Stops future ticks, and removing the handler's queued messages drops ticks already
		// posted, so nothing touches views after they are destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	/**
	 * Created with the fragment, so it posts to the looper of the thread that built the fragment;
	 * the timer posts through it because Timer threads must not change views.
	 */
	final Handler handler = new Handler();
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			// Post to message loop so we can change UI...
			handler.post(new Runnable() {
				public void run() {
					// The flag is checked when the post runs, not when the tick fires, so a stop
					// that happens in between still holds.
					if (mPosition != null && mTimerStarted) {
						updatePosition(MusicPlayState.getCurrentState(getActivity()));
					}
				}
			});
		}

	};

	protected abstract boolean shouldProgressAnimateVisibility();

	/**
	 * When the position is valid and playing, a hidden position view is shown, optionally with a
	 * fade-in that stays applied. When the position is not valid, a visible view is hidden. A
	 * valid but paused position leaves a hidden view hidden. mTimerStarted then follows the play
	 * state, and progress is redrawn whenever the position is valid, even while paused.
	 */
	private void updatePosition(MusicPlayState state) {
		boolean positionValid = state.isPositionValid(mDuration);
		// Check for visibility of progress, and reset the timer
		if (positionValid && mPosition.getVisibility() == View.GONE && state.state.equals(MusicPlayState.PlayState.PLAYING)) {
			if (shouldProgressAnimateVisibility()) {
				Animation a = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
				a.setFillAfter(true);
				mPosition.startAnimation(a);
			}
			mPosition.setVisibility(View.VISIBLE);
			if (!mTimerStarted) {
				mTimerStarted = true;
			}
		} else if (!positionValid && mPosition.getVisibility() != View.GONE) {
			if (shouldProgressAnimateVisibility()) {
				Animation a = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
				a.setFillAfter(true);
				mPosition.startAnimation(a);
			}
			mPosition.setVisibility(View.GONE);
			if (mTimerStarted) {
				mTimerStarted = false;
			}
		}
		// Any state other than PLAYING stops the ticks, even when the position view stays visible.
		if (!state.state.equals(MusicPlayState.PlayState.PLAYING) && mTimerStarted) {
			mTimerStarted = false;
		} else if (positionValid && state.state.equals(MusicPlayState.PlayState.PLAYING) && !mTimerStarted) {
			mTimerStarted = true;
		}

		if (positionValid) {
			updateProgress(state);
		} else {
			Log.d("MUSICCONTROL", "Progress not valid, duration: " + mDuration);
		}
	}

	protected abstract void updateProgress(MusicPlayState state);
}
