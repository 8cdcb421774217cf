/*
 * Shows one round action button with a label, set by setActionType before the view is created,
 * because updateAction picks the icon and text only in onCreateView. Clicking PLAY_IN opens
 * ListsActivity, VOICE opens MusicMain with that action, and any other type is sent to the phone
 * through SendToMobileService. Play and pause types are rewritten from the current play state on
 * each update(), so the button always sends the command that changes that state.
 */
package com.alnerio.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.MusicPlayState;

public class ActionFragment extends UpdateableFragment{
	ViewGroup mContainer;
	/**
	 * Null until setActionType; the click listener calls equals on it, so it must be set before
	 * the button can be clicked.
	 */
	String mActionType = null;
	CircledImageView action = null;
	TextView actionText = null;

	public void setActionType(String type) {
		mActionType = type;
	}

	/**
	 * Only play and pause buttons depend on the play state, so the other types need no refresh
	 * here.
	 */
	public void update() {
		updateActionPlayState();
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Log.d("MUSICCONTROL", "Action clicked: " + mActionType);
			if (mActionType.equals("PLAY_IN")) {
				Intent i = new Intent(getActivity(), ListsActivity.class);
				startActivity(i);
			} else if (mActionType.equals("VOICE")) {
				// Voice input is handed to MusicMain
				Intent i = new Intent(getActivity(), MusicMain.class);
				i.setAction(mActionType);
				startActivity(i);
			} else {
				SendToMobileService.sendToMobile(getActivity(), mActionType);
			}
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.action_fragment, container, false);

		action = (CircledImageView) v.findViewById(R.id.button);
		actionText = (TextView) v.findViewById(R.id.text);

		updateAction();
		action.setOnClickListener(mOnClickListener);
		return v;
	}

	/**
	 * PLAY, PAUSE and PLAY_PAUSE match none of these branches; updateActionPlayState sets them,
	 * and any unknown type keeps the layout's default icon and text.
	 */
	private void updateAction() {
		if (action != null && actionText != null && mActionType != null) {
			if (mActionType.equals("VOL_UP")) {
				action.setImageResource(R.drawable.ic_volume_up_white_48dp);
				actionText.setText(R.string.vol_up);
			} else if (mActionType.equals("VOL_DOWN")) {
				action.setImageResource(R.drawable.ic_volume_down_white_48dp);
				actionText.setText(R.string.vol_down);
			} else if (mActionType.equals("NEXT")) {
				action.setImageResource(R.drawable.ic_skip_next_white_48dp);
				actionText.setText(R.string.next);
			} else if (mActionType.equals("PREV")) {
				action.setImageResource(R.drawable.ic_skip_previous_white_48dp);
				actionText.setText(R.string.prev);
			} else if (mActionType.equals("PLAY_IN")) {
				action.setImageResource(R.drawable.ic_queue_music_white_48dp);
				actionText.setText(R.string.playin);
			} else if (mActionType.equals("VOICE")) {
				action.setImageResource(R.drawable.ic_mic_white_48dp);
				actionText.setText(R.string.voice);
			} else if (mActionType.equals("THUMBS_UP")) {
				action.setImageResource(R.drawable.ic_action_thumb_up);
				actionText.setText(R.string.thumbs_up);
			} else if (mActionType.equals("THUMBS_DOWN")) {
				action.setImageResource(R.drawable.ic_action_thumb_down);
				actionText.setText(R.string.thumbs_down);
			} else if (mActionType.equals("DELETE")) {
				action.setImageResource(R.drawable.ic_action_delete);
				actionText.setText(R.string.delete);
			}
			updateActionPlayState();
		}
	}

	private void updateActionPlayState() {
		// Changes mActionType itself, so the next click sends the type shown. For example, PLAYING
		// becomes "PAUSE" with a pause icon, and UNKNOWN becomes "PLAY_PAUSE" so that the command
		// sent is a toggle.
		if (action != null && actionText != null && mActionType != null && (mActionType.equals("PLAY") || mActionType.equals("PAUSE") || mActionType.equals("PLAY_PAUSE"))) {
			MusicPlayState.PlayState state = MusicPlayState.getCurrentPlayState(getActivity());
			if (state.equals(MusicPlayState.PlayState.PLAYING)) {
				action.setImageResource(R.drawable.ic_pause_no_pad);
				actionText.setText(R.string.pause);
				mActionType = "PAUSE";
			} else if (state.equals(MusicPlayState.PlayState.PAUSED)) {
				action.setImageResource(R.drawable.ic_play_no_pad);
				actionText.setText(R.string.play);
				mActionType = "PLAY";
			} else if (state.equals(MusicPlayState.PlayState.STOPPED)) {
				action.setImageResource(R.drawable.ic_play_no_pad);
				actionText.setText(R.string.play);
				mActionType = "PLAY";
			} else if (state.equals(MusicPlayState.PlayState.UNKNOWN)) {
				action.setImageResource(R.drawable.ic_play_no_pad);
				actionText.setText(R.string.play);
				mActionType = "PLAY_PAUSE";
			}
		}
	}
}
