// Stand-in for the wearable support library, which is not served (see README, "Stand-ins").
package android.support.wearable.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** Swipes between the columns of its FragmentGridPagerAdapter's row 0. */
public class GridViewPager extends ViewPager {
	public GridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
