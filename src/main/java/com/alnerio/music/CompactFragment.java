/*
 * Shows one of three four-button watch control pages and turns presses into playback, volume,
 * rating or navigation actions. The page type set before the view is built decides which icons the
 * stub's layout listener assigns. The buttons exist only after that listener runs, so update and
 * the click animation check for null first. Every press goes through the one shared click
 * listener, whether it comes from a button or from the container's nearest-button touch search.
 * That listener may animate the button, then sends a command string through SendToMobileService or
 * starts another activity. The command for the skip page's top button is kept in a field that
 * update and the layout listener refresh from the current play state.
 */
package com.alnerio.music;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.MusicPlayState;

public class CompactFragment extends UpdateableFragment {
    /**
     * Must be called before the stub's layout listener runs for the icons to match. The click
     * listener reads the field on every press, so a later change alters what presses do but not
     * the icons.
     */
    public void setPageType(PageType type) {
        mPageType = type;
    }

    public enum PageType {
        PAGE_SKIP, PAGE_VOLUME, PAGE_RATING
    }

    /**
     * Used as the skip page when setPageType is never called.
     */
    PageType mPageType = PageType.PAGE_SKIP;
    /**
     * Layout root found in the inflated stub. It stays null until the stub inflates, and
     * startClickAnimation then skips animating.
     */
    ViewGroup mContainer;

    /**
     * Refreshes only the skip page's top button, keeping its icon and the command it sends in step
     * with the play state. A state other than the four listed leaves both unchanged.
     */
    @Override
    public void update() {
        MusicPlayState.PlayState state = MusicPlayState.getCurrentPlayState(getActivity());

        // mTop stays null until the stub inflates, so an update that arrives earlier is ignored.
        if(mPageType != null && mTop != null) {
            // Change the play button based on whether we're playing or paused
            if (mPageType.equals(PageType.PAGE_SKIP)) {
                if (state.equals(MusicPlayState.PlayState.PLAYING)) {
                    mTop.setImageResource(R.drawable.ic_pause_pad);
                    mTopAction = "PAUSE";
                } else if (state.equals(MusicPlayState.PlayState.PAUSED)) {
                    mTop.setImageResource(R.drawable.ic_play_pad);
                    mTopAction = "PLAY";
                } else if (state.equals(MusicPlayState.PlayState.STOPPED)) {
                    mTop.setImageResource(R.drawable.ic_play_pad);
                    mTopAction = "PLAY";
                } else if (state.equals(MusicPlayState.PlayState.UNKNOWN)) {
                    mTop.setImageResource(R.drawable.ic_play_pad);
                    // With the state unknown, the play icon is shown, but a press sends the toggle
                    // command rather than a fixed PLAY.
                    mTopAction = "PLAY_PAUSE";
                }
            }
        }

    }

    /**
     * When true, presses skip startClickAnimation. It is read from a preference and forced on for
     * FragActivity hosts in onActivityCreated.
     */
    boolean mDisableButtonAnimations = false;

    CircledImageView mTop;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mDisableButtonAnimations = preferences.getBoolean("FIELD_SS_DISABLE_BUTTON_ANIMATIONS", false);

        // Any FragActivity host disables animations, whatever the stored preference says.
        if(getActivity() instanceof FragActivity) {
            mDisableButtonAnimations = true;
        }
    }

    CircledImageView mBottom;
    CircledImageView mLeft;
    CircledImageView mRight;

    /**
     * Command the skip page's top button sends. It starts as the toggle, so a press before any
     * play state has been read still sends PLAY_PAUSE.
     */
    String mTopAction = "PLAY_PAUSE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // compact_main holds a WatchViewStub that inflates its own layout later, so the buttons
        // are looked up in the listener below, not here.
        View v = inflater.inflate(R.layout.compact_main, container, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read once per view creation, so a changed setting only takes effect when the view is
        // rebuilt.
        boolean ratingToFile = prefs.getBoolean("FIELD_SS_RATING_TO_FILE", false);

        WatchViewStub stub = (WatchViewStub) v.findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                // Runs once the stub has inflated its layout. All four buttons get the same click
                // listener, so button presses and container touches share one dispatch path.
                mTop = (CircledImageView)stub.findViewById(R.id.top);
                mTop.setOnClickListener(mOnClickListener);

                mBottom = (CircledImageView)stub.findViewById(R.id.bottom);
                mBottom.setOnClickListener(mOnClickListener);

                mLeft = (CircledImageView)stub.findViewById(R.id.left);
                mLeft.setOnClickListener(mOnClickListener);

                mRight = (CircledImageView)stub.findViewById(R.id.right);
                mRight.setOnClickListener(mOnClickListener);

                MusicPlayState.PlayState state = MusicPlayState.getCurrentPlayState(getActivity());

                // Page type decides every icon. mPageType must be non-null here or the equals call
                // throws.
                if (mPageType.equals(PageType.PAGE_SKIP)) {
                    // Change the play button based on whether we're playing or paused

                    if (state.equals(MusicPlayState.PlayState.PLAYING)) {
                        mTop.setImageResource(R.drawable.ic_pause_pad);
                        mTopAction = "PAUSE";
                    } else if (state.equals(MusicPlayState.PlayState.PAUSED)) {
                        mTop.setImageResource(R.drawable.ic_play_pad);
                        mTopAction = "PLAY";
                    } else if (state.equals(MusicPlayState.PlayState.STOPPED)) {
                        mTop.setImageResource(R.drawable.ic_play_pad);
                        mTopAction = "PLAY";
                    } else if (state.equals(MusicPlayState.PlayState.UNKNOWN)) {
                        mTop.setImageResource(R.drawable.ic_play_pad);
                        mTopAction = "PLAY_PAUSE";
                    }

                    mBottom.setImageResource(R.drawable.ic_mic);
                    mLeft.setImageResource(R.drawable.ic_previous_pad);
                    mRight.setImageResource(R.drawable.ic_skip_next_pad);
                } else if (mPageType.equals(PageType.PAGE_VOLUME)) {
                    mTop.setImageResource(R.drawable.ic_volume_up);
                    mBottom.setImageResource(R.drawable.ic_volume_down);
                    mLeft.setImageResource(R.drawable.ic_queue_pad);
                    mRight.setImageResource(R.drawable.ic_close);
                } else if (mPageType.equals(PageType.PAGE_RATING)) {

                    mTop.setImageResource(R.drawable.ic_thumb_up);
                    mBottom.setImageResource(R.drawable.ic_thumb_down);

                    mLeft.setImageResource(R.drawable.ic_delete);

                    // Without rating to file, both side buttons are made INVISIBLE, so they keep
                    // their space in the layout and stay children of the container.
                    if (ratingToFile) {
                        mLeft.setImageResource(R.drawable.ic_delete);
                        mRight.setImageResource(R.drawable.ic_skip_next_pad);
                    } else {
                        mLeft.setVisibility(View.INVISIBLE);
                        mRight.setVisibility(View.INVISIBLE);
                    }
                }


                // Maps a touch on the container to the nearest button, so a press slightly outside
                // a circle still counts as that button.
                mContainer = (ViewGroup) stub.findViewById(R.id.layout);
                mContainer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View container, MotionEvent event) {
                        // Acts only on ACTION_UP and never consumes the event, because the handler
                        // returns false below.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Log.d("MUSICCONTROL", "height: " + container.getHeight() + ", width: " + container.getWidth());
                            int x = (int) event.getX();
                            int y = (int) event.getY();

                            View foundView = null;
                            double smallestDist = Double.MAX_VALUE;
                            double dist;
                            // For each child, clamps the touch point into the child's hit
                            // rectangle and measures the distance from the touch to that clamped
                            // point, which is 0 inside. Example: a rect with left 10, top 10,
                            // right 50, bottom 50 and a touch at (60, 20) clamps to (50, 20),
                            // giving a distance of 10.
                            for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
                                View v = ((ViewGroup) container).getChildAt(i);

                                Rect rect = new Rect();
                                v.getHitRect(rect);

                                int xToCompare = 0, yToCompare = 0;

                                if (y >= rect.top && y <= rect.bottom) {
                                    // Inside
                                    yToCompare = y;
                                } else if (y < rect.top) {
                                    // Above
                                    yToCompare = rect.top;
                                } else if (y > rect.bottom) {
                                    // Below
                                    yToCompare = rect.bottom;
                                } else {
                                    Log.e("MUSICCONTROL", "Shuold not be here y");
                                }

                                if (x >= rect.left && x <= rect.right) {
                                    // Inside
                                    xToCompare = x;
                                } else if (x < rect.left) {
                                    // Left of
                                    xToCompare = rect.left;
                                } else if (x > rect.right) {
                                    // Right of
                                    xToCompare = rect.right;
                                } else {
                                    Log.e("MUSICCONTROL", "Shuold not be here x");
                                }

                                // A touch inside a rectangle claims that child outright. A later
                                // child that also contains the point passes this test too, so the
                                // last containing child wins when rectangles overlap.
                                if (x == xToCompare && y == yToCompare) {
                                    Log.d("MUSICCONTROL", "Actually found a view");
                                    foundView = v;
                                    smallestDist = 0;
                                }

                                // Find the difference
                                dist = Math.sqrt(Math.pow(x - xToCompare, 2) + Math.pow(y - yToCompare, 2));

                                // The strict comparison keeps the earlier child when two children
                                // are equally distant.
                                if (dist < smallestDist) {
                                    smallestDist = dist;
                                    foundView = v;
                                }
                            }

                            if (foundView != null) {
                                Log.d("MUSICCONTROL", "Found a view: " + foundView.getId() + ", with dist " + smallestDist);

                                // The nearest child may be something other than the four buttons;
                                // then nothing is dispatched.
                                if (foundView.getId() == R.id.right) {
                                    mOnClickListener.onClick(mRight);
                                } else if (foundView.getId() == R.id.left) {
                                    mOnClickListener.onClick(mLeft);
                                } else if (foundView.getId() == R.id.bottom) {
                                    mOnClickListener.onClick(mBottom);
                                } else if (foundView.getId() == R.id.top) {
                                    mOnClickListener.onClick(mTop);
                                }
                            }
                        }

                        return false;
                    }
                });
            }
        });
        return v;
    }

    /**
     * Shared dispatcher for all four buttons. The action depends on both the page type and the
     * pressed view's id.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view != null) {
                // The animation is started before the action runs, and only if mContainer is
                // already set, which startClickAnimation checks.
                if(!mDisableButtonAnimations) {
                    startClickAnimation(view);
                }

                // whichButton is used only for the log line; an unknown id leaves it empty.
                String whichButton = "";
                switch(view.getId()) {
                    case R.id.bottom:
                        whichButton = "bottom";
                        break;
                    case R.id.top:
                        whichButton = "top";
                        break;
                    case R.id.right:
                        whichButton = "right";
                        break;
                    case R.id.left:
                        whichButton = "left";
                        break;
                    default:
                        break;
                }
                Log.d("MUSICCONTROL", "Image clicked: " + whichButton + " on page " + mPageType.name());

                if (mPageType.equals(PageType.PAGE_SKIP)) {
                    // Sends whatever update or the layout listener last stored in mTopAction; the
                    // play state is not read again here.
                    if (view.getId() == R.id.top) {
                        SendToMobileService.sendToMobile(getActivity(), mTopAction);
                    } else if (view.getId() == R.id.bottom) {
                        // Bring up the voice dialog
                        Intent i = new Intent(getActivity(), VoiceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } else if (view.getId() == R.id.left) {
                        SendToMobileService.sendToMobile(getActivity(), "PREV");
                    } else if (view.getId() == R.id.right) {
                        SendToMobileService.sendToMobile(getActivity(), "NEXT");
                    }
                } else if (mPageType.equals(PageType.PAGE_VOLUME)) {
                    if (view.getId() == R.id.top) {
                        SendToMobileService.sendToMobile(getActivity(), "VOL_UP");
                    } else if (view.getId() == R.id.bottom) {
                        SendToMobileService.sendToMobile(getActivity(), "VOL_DOWN");
                    } else if (view.getId() == R.id.left) {
                        Intent listsIntent = new Intent(getActivity(), ListsActivity.class);
                        // FragActivity hosts start the lists screen in a new task. Any other host
                        // instead sets the PREFER_PLAY action on the intent.
                        if (getActivity() instanceof FragActivity) {
                            listsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            listsIntent.setAction("PREFER_PLAY");
                        }

                        startActivity(listsIntent);
                    } else if (view.getId() == R.id.right) {
                        // Close application
                        if (getActivity() instanceof MusicMain) {
                            // Closing finishes a MusicMain host. A FragActivity host only has its
                            // notifications cleared, and any other host just logs an error.
                            getActivity().finish();
                        } else if (getActivity() instanceof FragActivity) {
                            WearMainActivity.clearNotifications(getActivity());
                        } else {
                            Log.e("MUSICCONTROL", "Unknown activity in CompactFragment right press");
                        }
                    }
                } else if (mPageType.equals(PageType.PAGE_RATING)) {
                    // The side buttons send only while they are visible, because the container
                    // handler can select them while hidden. Other ignored presses are logged.
                    if (view.getId() == R.id.top) {
                        SendToMobileService.sendToMobile(getActivity(), "THUMBS_UP");
                    } else if (view.getId() == R.id.bottom) {
                        SendToMobileService.sendToMobile(getActivity(), "THUMBS_DOWN");

                    } else if (view.getId() == R.id.left && view.getVisibility() == View.VISIBLE) {
                        SendToMobileService.sendToMobile(getActivity(), "DELETE");
                    } else if (view.getId() == R.id.right && view.getVisibility() == View.VISIBLE) {
                        // Only visible when rating to file
                        SendToMobileService.sendToMobile(getActivity(), "NEXT");
                    } else {
                        Log.w("MUSICCONTROL", "Ignoring unused button press");
                    }
                }
            }
        }
    };

    /**
     * Grows the pressed button toward the other buttons while fading it out over 400 ms. The
     * target size is two thirds of the container's shorter side. For a 320 x 290 container, 290 *
     * 2 / 3 in integer arithmetic is 193, so an 80-pixel-wide button gets a scale of about 2.41.
     */
    private void startClickAnimation(View view) {
        // Position is captured before animating so the end listener can put the button back
        // exactly.
        final float x = view.getX();
        final float y = view.getY();
        final float startWidth = view.getWidth();

        if(mContainer != null) {
            int width = mContainer.getWidth();
            int height = mContainer.getHeight();

            float diameter;
            if(width < height) {
                diameter = width * 2 / 3;
            } else {
                diameter = height * 2 / 3;
            }

            final float scale = diameter / startWidth;
            ScaleAnimation scaleAnimation = null;
            // Each pivot sits on the button's own outer edge: top edge centre for top, bottom edge
            // centre for bottom, left edge middle for left, right edge middle for right.
            if (view.getId() == R.id.top) {
                scaleAnimation = new ScaleAnimation(1, scale, 1, scale,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            } else if (view.getId() == R.id.bottom) {
                scaleAnimation = new ScaleAnimation(1, scale, 1, scale,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
            } else if (view.getId() == R.id.left) {
                scaleAnimation = new ScaleAnimation(1, scale, 1, scale,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
            } else if (view.getId() == R.id.right) {
                scaleAnimation = new ScaleAnimation(1, scale, 1, scale,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
            }

            // Any id other than the four buttons leaves scaleAnimation null, and nothing animates.
            if (scaleAnimation != null) {
                scaleAnimation.setDuration(400);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the scale part ends, restores full opacity, the captured position
                        // and unit scale, leaving the button as it was before the press.
                        if (view != null) {
                            view.setAlpha(1.0f);
                            view.setX(x);
                            view.setY(y);

                            view.setScaleX(1.0f);
                            view.setScaleY(1.0f);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                scaleAnimation.setInterpolator(new OvershootInterpolator());

                // Scale and fade run together in one set, both lasting 400 ms.
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(scaleAnimation);

                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(400);
                alphaAnimation.setInterpolator(new AccelerateInterpolator());
                set.addAnimation(alphaAnimation);

                view.startAnimation(set);
            }
        }
    }

}
