/*
 * Sets up compact buttons, logs clicks on four of them, and on each touch release over the layout
 * finds the child nearest the touch point and logs it. Distance to a child runs from the touch to
 * the closest point of the child's hit rectangle, so a touch inside a child counts as 0. The touch
 * listener returns false, so the layout still gets the event for its own handling. The volume,
 * stop and close handlers send the same intents as MusicActivity2.
 */
package com.alnerio.music;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alnerio.music.common.Log;

public class MusicActivity3 extends Activity {

    /**
     * Only logs the id of the clicked view.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("MUSICCONTROL", "Image clicked: " + v.getId());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compact_buttons);

        findViewById(R.id.top).setOnClickListener(mOnClickListener);
        findViewById(R.id.bottom).setOnClickListener(mOnClickListener);
        findViewById(R.id.left).setOnClickListener(mOnClickListener);
        findViewById(R.id.right).setOnClickListener(mOnClickListener);

        findViewById(R.id.layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("MUSICCONTROL", "touch: " + event.getAction() + ", " + event.getX() + " x " + event.getY());

                // Only the release searches for a nearest child; the other actions are only
                // logged.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("MUSICCONTROL", "height: " + v.getHeight() + ", width: " + v.getWidth());

                    // find the closest view
                    int touchX = (int) event.getX();
                    int touchY = (int) event.getY();

                    // With no children, nearest stays null and nothing is reported.
                    double dist = Double.MAX_VALUE;
                    View nearest = null;

                    // Casts the touched view to ViewGroup, so R.id.layout must be a ViewGroup or
                    // the cast throws.
                    for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
                        View view = ((ViewGroup)v).getChildAt(i);

                        // getHitRect gives the child's bounds in the parent's coordinates, the
                        // same space as the touch point read from the parent.
                        Rect frame = new Rect();
                        view.getHitRect(frame);

                        int testY = 0;
                        int testX = 0;

                        // Clamps the touch into the child's hit rect to find the rect's nearest
                        // point. For example, touchY 10 with top 40 gives 40.
                        if (touchY >= frame.top && touchY <= frame.bottom)
                            testY = touchY;
                        else if (touchY < frame.top)
                            testY = frame.top;
                        else if (touchY > frame.bottom)
                            testY = frame.bottom;
                        else
                            Log.e("MUSICCONTROL", "Shuold not be here y");

                        // The same clamp on the horizontal axis: touchX 250 with left 100 and
                        // right 200 gives 200.
                        if (touchX >= frame.left && touchX <= frame.right)
                            testX = touchX;
                        else if (touchX < frame.left)
                            testX = frame.left;
                        else if (touchX > frame.right)
                            testX = frame.right;
                        else
                            Log.e("MUSICCONTROL", "Shuold not be here x");

                        // A touch inside the rectangle sets dist to 0, so no later child can beat
                        // it, because the test at 622 is strict; the first containing child wins
                        // where children overlap.
                        if (touchX == testX && touchY == testY) {
                            Log.d("MUSICCONTROL", "Actually found a view");
                            nearest = view;
                            dist = 0;
                        }

                        // For example, a touch at (250, 10) on a rectangle with left 100, right
                        // 200 and top 40 clamps to (200, 40), giving sqrt(50² + 30²) ≈ 58.3.
                        double calcDist = Math.sqrt(Math.pow(touchX - testX, 2) + Math.pow(touchY - testY, 2));
                        // A strict comparison keeps the earlier child when two are equally near.
                        if (calcDist < dist) {
                            dist = calcDist;
                            nearest = view;
                        }
                    }


                    if (nearest != null) {
                        Log.d("MUSICCONTROL", "Found a view: " + nearest.getId() + ", with dist " + dist);
                    }
                }
                return false;
            }
        });
    }

    public void onVolDownClick(View view) {
        Intent actionIntent = new Intent(this, SendToMobileService.class);
        actionIntent.setAction("VOL_DOWN");
        startService(actionIntent);
    }


    public void onVolUpClick(View view) {
        Intent actionIntent = new Intent(this, SendToMobileService.class);
        actionIntent.setAction("VOL_UP");
        startService(actionIntent);
    }

    public void onCloseClick(View view) {
        Intent actionIntent = new Intent(this, WearMainActivity.class);
        actionIntent.setAction("CLOSE");
        startActivity(actionIntent);
    }

    public void onStopClick(View view) {
        Intent actionIntent = new Intent(this, SendToMobileService.class);
        actionIntent.setAction("STOP");
        startService(actionIntent);
    }
}
