// Stand-in for the wearable support library, which is not served (see README, "Stand-ins").
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.wearable.R;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/** Inflates its rectLayout, or its roundLayout on a round screen, once it is attached. */
public class WatchViewStub extends FrameLayout {
	public interface OnLayoutInflatedListener {
		void onLayoutInflated(WatchViewStub stub);
	}

	private final int rectLayout;
	private final int roundLayout;
	private boolean inflated;
	private OnLayoutInflatedListener listener;

	public WatchViewStub(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WatchViewStub);
		rectLayout = a.getResourceId(R.styleable.WatchViewStub_rectLayout, 0);
		roundLayout = a.getResourceId(R.styleable.WatchViewStub_roundLayout, rectLayout);
		a.recycle();
	}

	public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
		this.listener = listener;
		if (inflated && listener != null)
			listener.onLayoutInflated(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (inflated)
			return;
		inflated = true;
		// The stub decides roundness from the configuration once it is attached, whereas the
		// library decides from the window insets it receives.
		boolean round = getResources().getConfiguration().isScreenRound();
		LayoutInflater.from(getContext()).inflate(round ? roundLayout : rectLayout, this);
		if (listener != null)
			listener.onLayoutInflated(this);
	}
}
