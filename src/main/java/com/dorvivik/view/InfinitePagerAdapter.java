package com.dorvivik.view;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * For use with {@link InfiniteViewPager}. Loops around the
 * pages, making it seem infinite.
 */
public abstract class InfinitePagerAdapter extends PagerAdapter {
	/**
	 * Number of real pages, excluding the two wrap-around copies.
	 */
	private final int count;
	private final InfiniteViewPager pager;
	private final Handler handler;
	//keep track of first and last page, so that identical
	//views are returned when the first or last page is created
	private WeakReference<View> firstView, lastView;
	private int primaryPos;
	private int ignoreDestroyCount;
	
	
	/**
	 * Constructor.
	 * @param pager The {@link InfiniteViewPager}.
	 * @param count Number of pages.
	 */
	public InfinitePagerAdapter(InfiniteViewPager pager, int count) {
		this.pager = pager;
		this.count = count;
		// Bound to the main looper so the deferred page jump runs on the UI thread.
		this.handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		// Wrap-around copies are keyed by their WeakReference, so the view is matched through it.
		return (view == object) || ((object == lastView || object == firstView) &&
				view == ((WeakReference<?>)object).get());
	}
	
	@Override
	public final void destroyItem(ViewGroup container, final int position,
			Object object) {
		// After a view is moved in instantiateItem, the next two destroy calls must not remove it
		// from the container.
		if(ignoreDestroyCount > 0){
			ignoreDestroyCount--;
		}
		else{
			final View pageContent;
			// Adapter positions 0 and count + 1 hold weak references, so the real view is read
			// from them.
			if(position == 0){
				pageContent = firstView.get();
			} else if (position == count + 1){
				pageContent = lastView.get();
			} else {
				pageContent = (View)object;	
			}
			container.removeView(pageContent);
		}
	}
	
	@Override
	public final int getCount() {
		// Adds a copy of the last page before the first and a copy of the first page after the
		// last. With count 3, positions run 0 to 4.
		return count + 2;
	}
	
	@Override
	public final int getItemPosition(Object object) {
		// Shifts a position by one for the leading copy; POSITION_UNCHANGED and POSITION_NONE
		// pass as they are.
		int position = infiniteGetItemPosition(object);
		return (position >= 0) ? position + 1 : position;
	}
	
	public int infiniteGetItemPosition(Object object){
		return super.getItemPosition(object);
	}
	
	/**
	 * Maps an adapter position to a zero-based page. With count 3: 0 gives 2, 1 gives 0, 3 gives
	 * 2, and 4 gives 0.
	 */
	private int infiniteGetPosition(int position){
		if(position <= 0){
			position += count;
		}else if(position > count){
			position -= count;
		}
		position--;
		return position;
	}
	
	@Override
	public final CharSequence getPageTitle(int position){
		return infiniteGetPageTitle(infiniteGetPosition(position));
	}
	
	public CharSequence infiniteGetPageTitle(int position){
		return super.getPageTitle(position + 1);
	}
	
	@Override
	public final float getPageWidth(int position) {
		return infiniteGetPageWidth(infiniteGetPosition(position));
	}

	public float infiniteGetPageWidth(int position){
		return super.getPageWidth(position + 1);
	}
	
	@Override
	public final Object instantiateItem(ViewGroup container,
			final int position) {
		final int pos = infiniteGetPosition(position);
		View pageContent = null;
		if(pos == 0){
			if(lastView != null)
				pageContent = lastView.get();
		} else if (pos == count - 1){
			if(firstView != null)
				pageContent = firstView.get();
		} 
		
		if(pageContent == null){
			// Receives the normalised zero-based page.
			pageContent = instantiateItem(pos);
			container.addView(pageContent, 0);
			if(pos == 0){
				//keep track of last (off-screen) view
				lastView = new WeakReference<View>(pageContent);
			} else if (pos == count - 1){
				//keep track of first (off-screen) view
				firstView = new WeakReference<View>(pageContent);
			} 
		} else {
			//move the existing view to the front of the child list
			container.removeView(pageContent);
			container.addView(pageContent, 0);
			//ignore the following calls to destroyItem
			ignoreDestroyCount = 2;
		}
		
		Object item = pageContent;
		// True only at positions 0 and count + 1, the wrap-around copies.
		if (pos != position - 1){
			//off-screen (duplicate) pages are identified by their weak reference
			if(pos == 0){
				item = lastView;
			} else if (pos == count - 1){
				item = firstView;
			}
		}
		
		return item;
	}
	
	@Override
	public final void setPrimaryItem(ViewGroup container, int position,
			Object object) {
		if(primaryPos != position){
			primaryPos = position;
			final int pos = infiniteGetPosition(position) + 1;
			// On a copy position the pager jumps, without animation, to the real page showing the
			// same content.
			if (position != pos){
				//Delay execution to ensure primary item is set
				handler.post(new Runnable(){
					public void run(){
						pager.setCurrentItemInternal(pos, false);
					}
				});
			} else {
				super.setPrimaryItem(container, pos, object);
			}
		}
		
	}
	
	/**
	 * Same as {@link #instantiateItem(ViewGroup, int)} except
	 * that the position param is normalized.
	 * @param position Page position to instantiate a View for.
	 * @return The View to be displayed for the page.
	 */
	public abstract View instantiateItem(int position);
}
