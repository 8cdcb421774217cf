// Stand-in for the wearable support library, which is not served (see README, "Stand-ins").
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A countdown: when the time is up its listener hears onTimerFinished, a tap before that onTimerSelected. */
public class DelayedConfirmationView extends CircledImageView {
	public interface DelayedConfirmationListener {
		void onTimerFinished(View view);

		void onTimerSelected(View view);
	}

	private long totalTimeMs;
	private boolean running;
	private DelayedConfirmationListener listener;

	private final Runnable finish = new Runnable() {
		@Override
		public void run() {
			running = false;
			if (listener != null)
				listener.onTimerFinished(DelayedConfirmationView.this);
		}
	};

	public DelayedConfirmationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (running && listener != null)
					listener.onTimerSelected(DelayedConfirmationView.this);
			}
		});
	}

	public void setTotalTimeMs(long totalTimeMs) {
		this.totalTimeMs = totalTimeMs;
	}

	public void setListener(DelayedConfirmationListener listener) {
		this.listener = listener;
	}

	public void start() {
		running = true;
		postDelayed(finish, totalTimeMs);
	}
}
