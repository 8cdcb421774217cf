// Stand-in for the wearable support library, which is not served (see README, "Stand-ins").
package android.support.wearable.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows EXTRA_MESSAGE under a success or failure mark for a moment, then finishes. */
public class ConfirmationActivity extends Activity {
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_ANIMATION_TYPE = "animation_type";
	public static final int SUCCESS_ANIMATION = 1;
	public static final int FAILURE_ANIMATION = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean failed = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION) == FAILURE_ANIMATION;

		TextView mark = new TextView(this);
		// The stub draws a text check or cross in place of the library's animation. Any animation
		// type other than FAILURE_ANIMATION gives the success mark here.
		mark.setText(failed ? "\u2717" : "\u2713");
		mark.setTextSize(48);
		mark.setTextColor(failed ? Color.RED : Color.GREEN);
		mark.setGravity(Gravity.CENTER);

		TextView message = new TextView(this);
		message.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
		message.setTextColor(Color.WHITE);
		message.setGravity(Gravity.CENTER);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.BLACK);
		layout.addView(mark);
		layout.addView(message);
		setContentView(layout);

		layout.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}
}
