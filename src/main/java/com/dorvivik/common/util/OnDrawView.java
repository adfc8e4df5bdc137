/*
 * A View that lets outside code hook into its drawing pass by handing each onDraw canvas to an
 * optional listener. The listener runs before the View's own onDraw, and only while the view and
 * its window are both visible; the superclass draws on every pass either way.
 */
package com.dorvivik.common.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * This subclass of a {@link View} calls a listener every time {@link View#onDraw(Canvas)}
 * is called (only when the view is visible).
 * 
 */
public class OnDrawView extends View {

	public interface OnDrawListener {
		/**
		 * Called from {@link View#onDraw(Canvas)} when the view is visible.
		 * 
		 * @param canvas The canvas on which the view will be drawn.
		 */
		public void onDraw(Canvas canvas);
	}

	/**
	 * Null until setOnDrawListener is called; while null, onDraw only draws.
	 */
	private OnDrawListener listener;

	/**
	 * Create a new instance of a {@link OnDrawView} with a default style.
	 * 
	 * @param context The Context the view is running in, through which it can
	 * access the current theme, resources, etc.
	 */
	public OnDrawView(Context context) {
		super(context);
	}

	/**
	 * Create a new instance of a {@link OnDrawView} with style set in XML.
	 * 
	 * @param context The Context the view is running in, through which it can
	 * access the current theme, resources, etc.
	 * @param attrs An attribute set which can contain style values defined in the XML file.
	 */
	public OnDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Create a new instance of a {@link OnDrawView} with a default style and attributes.
	 * 
	 * @param context The Context the view is running in, through which it can
	 * access the current theme, resources, etc.
	 * @param attrs An attribute set which can contain style values defined in the XML file.
	 * @param defStyle Style resource defining default values for the attribute set
	 */
	public OnDrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets a listener that will be called when this view receives an onDraw call.
	 * 
	 * @param listener The listener to call, or null to remove it.
	 */
	public void setOnDrawListener(OnDrawListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The field is read once into a local, so the null check and the call below use the same
		// listener even if setOnDrawListener changes the field meanwhile.
		OnDrawListener detachedListener = listener;

		// Both checks must pass: isShown covers this view and its ancestors, getWindowVisibility
		// covers the hosting window.
		if(detachedListener != null) {
			/**
			 * Call the listener if one is set on this view.
			 */
			if(isShown() && getWindowVisibility() == View.VISIBLE) {
				// Call the listener if the view is visible in the window
				detachedListener.onDraw(canvas);
			}
		}

		/**
		 * Call the super class's onDraw method regardless of the visibility of the view.
		 */
		super.onDraw(canvas);
	}
}
