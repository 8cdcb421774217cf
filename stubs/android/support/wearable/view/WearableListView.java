// Stand-in for the wearable support library, which is not served (see README, "Stand-ins").
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list whose centred item is marked: items that implement OnCenterProximityListener are
 * told whether they are centred, and scroll listeners hear when the centred position changes. A
 * tap on an item goes to the ClickListener, a tap above the first item to onTopEmptyRegionClick.
 */
public class WearableListView extends RecyclerView {
	public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

	public interface ClickListener {
		void onClick(ViewHolder holder);

		void onTopEmptyRegionClick();
	}

	public interface OnScrollListener {
		void onScroll(int scroll);

		void onAbsoluteScrollChange(int scroll);

		void onScrollStateChanged(int scrollState);

		void onCentralPositionChanged(int centralPosition);
	}

	public interface OnCenterProximityListener {
		void onCenterPosition(boolean animate);

		void onNonCenterPosition(boolean animate);
	}

	private final List<OnScrollListener> scrollListeners = new ArrayList<>();
	private ClickListener clickListener;
	private boolean greedyTouchMode;
	private int centralPosition = NO_POSITION;

	public WearableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A plain LinearLayoutManager is used, so this stub does not snap the nearest item to the
		// centre when a scroll ends, unlike the library's list.
		setLayoutManager(new LinearLayoutManager(context));
		final GestureDetector taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e.getX(), e.getY());
				return false;
			}
		});
		addOnItemTouchListener(new SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
				if (greedyTouchMode && e.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				taps.onTouchEvent(e);
				return false;
			}
		});
		super.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
					listener.onScroll(dy);
					listener.onAbsoluteScrollChange(computeVerticalScrollOffset());
				}
				updateCentralPosition();
			}

			@Override
			public void onScrollStateChanged(RecyclerView view, int newState) {
				for (OnScrollListener listener : new ArrayList<>(scrollListeners))
					listener.onScrollStateChanged(newState);
			}
		});
	}

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void addOnScrollListener(OnScrollListener listener) {
		scrollListeners.add(listener);
	}

	/** In greedy touch mode the list takes swipes before its parents do. */
	public void setGreedyTouchMode(boolean greedy) {
		greedyTouchMode = greedy;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateCentralPosition();
	}

	private void onTap(float x, float y) {
		if (clickListener == null)
			return;
		View child = findChildViewUnder(x, y);
		if (child != null)
			clickListener.onClick((ViewHolder) getChildViewHolder(child));
		else if (getChildCount() == 0 || y < getChildAt(0).getTop())
			clickListener.onTopEmptyRegionClick();
	}

	private void updateCentralPosition() {
		View central = null;
		float middle = getHeight() / 2f;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (central == null || Math.abs((child.getTop() + child.getBottom()) / 2f - middle)
					< Math.abs((central.getTop() + central.getBottom()) / 2f - middle))
				central = child;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof OnCenterProximityListener) {
				if (child == central)
					((OnCenterProximityListener) child).onCenterPosition(false);
				else
					((OnCenterProximityListener) child).onNonCenterPosition(false);
			}
		}
		int position = central == null ? NO_POSITION : getChildAdapterPosition(central);
		if (position != centralPosition && position != NO_POSITION) {
			centralPosition = position;
			for (OnScrollListener listener : new ArrayList<>(scrollListeners))
				listener.onCentralPositionChanged(position);
		}
	}
}
