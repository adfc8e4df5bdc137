/*
 * Works with InfinitePagerAdapter to page without end: setAdapter opens on item 1, and the adapter
 * moves the pager through setCurrentItemInternal.
 */
package com.dorvivik.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager an {@link InfinitePagerAdapter} pages in. Its pages 0 and count + 1 are copies of
 * the last and the first page, and the adapter moves the pager from a copy to the page itself;
 * item 1 is the first page.
 */
public class InfiniteViewPager extends ViewPager {

	public InfiniteViewPager(Context context) {
		super(context);
	}

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts an {@link InfinitePagerAdapter} on item 1, its first page.
	 */
	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof InfinitePagerAdapter) {
			// Without this the pager would open on item 0, the copy of the last page.
			setCurrentItem(1, false);
		}
	}

	/**
	 * Moves to the item the adapter maps a copy to.
	 */
	void setCurrentItemInternal(int item, boolean smoothScroll) {
		// Package-private, so only classes in this package, such as the adapter, can move the
		// pager this way.
		setCurrentItem(item, smoothScroll);
	}
}
