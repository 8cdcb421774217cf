// Stand-in for the wearable support library, which is not served (see README, "Stand-ins").
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/** Pages of framework Fragments in rows and columns; the pager shows row 0's columns. */
public abstract class FragmentGridPagerAdapter extends FragmentPagerAdapter {
	public FragmentGridPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public abstract Fragment getFragment(int row, int col);

	public abstract int getRowCount();

	public abstract int getColumnCount(int row);

	@Override
	public final Fragment getItem(int position) {
		return getFragment(0, position);
	}

	@Override
	public final int getCount() {
		return getColumnCount(0);
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		return instantiateItem(container, 0, position);
	}

	/** The page's fragment, found again in the fragment manager or made by getFragment. */
	public Object instantiateItem(ViewGroup container, int row, int col) {
		return super.instantiateItem(container, col);
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		destroyItem(container, 0, position, object);
	}

	/** Removes the page's fragment, so that a new adapter makes its own. */
	public void destroyItem(ViewGroup container, int row, int col, Object object) {
		transaction().remove((Fragment) object);
	}
}
