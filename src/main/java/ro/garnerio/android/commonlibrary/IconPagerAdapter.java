package ro.garnerio.android.commonlibrary;

/**
 * The icon index runs from 0 to getCount() - 1, matching the pager's pages.
 */
public interface IconPagerAdapter {
	/**
	 * Get icon representing the page at {@code index} in the adapter.
	 */
    int getIconResId(int index);
    
    // From PagerAdapter
    int getCount();
}
