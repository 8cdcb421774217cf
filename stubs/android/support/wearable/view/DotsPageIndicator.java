// Stand-in for the wearable support library, which is not served (see README, "Stand-ins").
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** A dot per page of its pager, the current one white, the others grey. */
public class DotsPageIndicator extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GridViewPager pager;

	public DotsPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPager(GridViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidate();
			}
		});
		pager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
			@Override
			public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pager == null || pager.getAdapter() == null)
			return;
		int count = pager.getAdapter().getCount();
		// Radius, spacing and colours are fixed in this stub, while the library's indicator reads
		// them from its dot attributes.
		float radius = 4 * getResources().getDisplayMetrics().density;
		float spacing = 4 * radius;
		float x = getWidth() / 2f - (count - 1) * spacing / 2f;
		float y = getHeight() - getPaddingBottom() - 2 * radius;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == pager.getCurrentItem() ? 0xFFFFFFFF : 0xFF808080);
			canvas.drawCircle(x + i * spacing, y, radius, paint);
		}
	}
}
