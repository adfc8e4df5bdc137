package com.dorvivik.common.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvivik.common.util.Log;

/**
 * Subclass of ViewPager that doesn't steal the touch event stream of its
 * current page.
 *
 * <ul>
 * <li>With minimum drag not required, the subclass starts with the content view's
 * touch event handler.</li>
 * <li>With minimum drag required, the subclass holds the touch down event until
 * the user drags far enough, then gives the event stream to the ViewPager for a
 * horizontal drag or to the content view for a vertical drag.</li>
 * </ul>
 */
public class TouchEventViewPager extends ViewPager {

    /** Minimum drag distance to start the pager's gesture, in DP. */
    private static final int MIN_DRAG_BEFORE_START_GESTURE_DP = 8;

    /** Value when no one has the focus. */
    private static final int TOUCH_RECIPIENT_NONE = 0;

    /** Value when the pager has the focus. */
    private static final int TOUCH_RECIPIENT_PAGER = 1;

    /** Value when the child has the focus. */
    private static final int TOUCH_RECIPIENT_CHILD = 2;

    /** Pixel distance for minimum drag before the start of a gesture.
     * If minDragRequired is set, this is the minimum distance before the
     * event stream is given to either the pager or the child. */
    private int minDragBeforeStartGesture;

    /** False if touch events are not subject to the minimum drag
     * requirement. If this is the case, the child view will be the one to
     * receive the event stream by default. */
    private boolean minDragRequired;

    /** Which child is getting the current touch event stream. */
    private int touchEventRecipient;

    /** If the minimum drag is required before starting the pager's gesture,
     * this will hold the touch down event while the decision sits. Otherwise,
     * it will be null. */
    private MotionEvent dragStartEvent;

    /**
     * Creates a view pager without attributes.
     *
     * @param   context
     *          Activity or other context
     */
    public TouchEventViewPager(Context context) {
        super(context);
        init(context);
    }

    /**
     * Creates a view pager with attributes specified in XML.
     *
     * @param   context
     *          Activity or other context
     *
     * @param   attrs
     *          Attributes specified in XML
     */
    public TouchEventViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Initializes the view.
     *
     * @param   ctx
     *          Activity or other context
     */
    private void init(Context ctx) {
        // Figure out the min pixel length for a drag
        float density = getResources().getDisplayMetrics().density;
        // Example: at density 2.0, 8 dp becomes 16 px. The value is truncated to whole pixels.
        minDragBeforeStartGesture = (int) (MIN_DRAG_BEFORE_START_GESTURE_DP *
                density);
    }

    /**
     * Sets whether minimum drag is required to lock the ViewPager into a
     * horizontal scroll event.
     *
     * @param   minDragRequired
     *          True if the minimum drag is required
     */
    public void setMinDragRequired(boolean minDragRequired) {
        this.minDragRequired = minDragRequired;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Always steal the touch event stream to see what's coming in
        return true;
    }

    /**
     * Helper method to get a child widget to process an event.
     *
     * @param   event
     *          Event to forward to the child widget
     *
     * @param   recipient
     *          <p>Recipient of the event.</p>
     *
     *          <ul>
     *          <li>TOUCH_RECIPIENT_NONE: The event will be thrown out.</li>
     *          <li>TOUCH_RECIPIENT_PAGER: The event will be sent to the
     *          ViewPager.</li>
     *          <li>TOUCH_RECIPIENT_CHILD: The event will be sent to the
     *          currently open child view in the pager, if there is one.</li>
     *          </ul>
     *
     * @return  True if the event was processed, or false if it was not.
     */
    private boolean dispatchTouchEvent(MotionEvent event, int recipient) {
        boolean eventProcessed = false;
        if (recipient == TOUCH_RECIPIENT_PAGER) {
            try {
                // An IllegalArgumentException from the pager makes the event count as not handled,
                // so the other view can be tried.
                eventProcessed = super.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
                // The pager could not handle the event; treat it as unprocessed
                Log.w(getClass(), "Unable to call pager.onTouchEvent()");
            }
        } else if (recipient == TOUCH_RECIPIENT_CHILD) {
            View child = getCurrentPage();
            if (child != null) {
                eventProcessed = child.dispatchTouchEvent(event);
            }
        }
        return eventProcessed;
    }

    /**
     * @return  The ViewPager's child view that corresponds to the current
     *          page.
     */
    public View getCurrentPage() {
        return getPage(getCurrentItem());
    }

    /**
     * @param   position
     *          Page position
     *
     * @return  The ViewPager's child view that corresponds to the given
     *          position, or null if there is none.
     */
    public View getPage(int position) {
        View child = null;
        int childCount = getChildCount();
        for (int i=0; i < childCount; i++) {
            View currentChild = getChildAt(i);
            // A child matches only if the adapter's getItemPosition returns its page index.
            // getAdapter() must not be null here.
            int pagePosition = getAdapter().getItemPosition(currentChild);
            if (pagePosition == position) {
                child = currentChild;
                break;
            }
        }
        return child;
    }

    /**
     * Does the work of setting one view to be the recipient for the event
     * stream and passing the event along to that view.
     *
     * @param   event
     *          Touch event initiating or continuing the event stream
     *
     * @param   preferChild
     *          True to prefer the child view, false to prefer the pager view
     *
     * @return  True if the event was handled by one of the views, false if the
     *          event was not handled by either one.
     */
    private boolean setRecipient(MotionEvent event, boolean preferChild) {
        // Assign primary and secondary recipient indices
        int primary;
        int secondary;
        if (preferChild) {
            primary = TOUCH_RECIPIENT_CHILD;
            secondary = TOUCH_RECIPIENT_PAGER;
        } else {
            primary = TOUCH_RECIPIENT_PAGER;
            secondary = TOUCH_RECIPIENT_CHILD;
        }

        // Without a held drag start event, the current event starts the
        // stream and is not sent a second time
        boolean sendDragStart = true;
        // With no held down event, the current event is tried on both views itself and is not sent
        // again.
        if (dragStartEvent == null) {
            dragStartEvent = event;
            sendDragStart = false;
        }

        // Try the preferred view first
        boolean eventProcessed = dispatchTouchEvent(dragStartEvent, primary);
        if (eventProcessed) {
            // Preferred view took the event
            touchEventRecipient = primary;
            if (sendDragStart) {
                eventProcessed = dispatchTouchEvent(event,
                        touchEventRecipient);
            }
        } else {
            // Try secondary view
            eventProcessed = dispatchTouchEvent(dragStartEvent, secondary);
            if (eventProcessed) {
                // Secondary view took the event
                touchEventRecipient = secondary;
                if (sendDragStart) {
                    eventProcessed = dispatchTouchEvent(event,
                            touchEventRecipient);
                }
            }
        }

        // Finished with dragStartEvent
        dragStartEvent = null;

        // dragStartEvent is always null after this, so the next stream starts fresh.
        return eventProcessed;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventProcessed = false;

        // No view owns this stream yet.
        if (touchEventRecipient == TOUCH_RECIPIENT_NONE) {
            // Without the drag requirement, the child is offered the first event and the pager is
            // the fallback.
            if (!minDragRequired) {
                // Whichever one took the event first gets it
                eventProcessed = setRecipient(event, true);
            } else {
                if (dragStartEvent == null) {
                    // This is the initial touch event
                    boolean validTouchDown =
                            (event.getAction() & MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_DOWN &&
                            event.getPointerCount() == 1;

                    // A hold starts only from a single-finger ACTION_DOWN; any other event without
                    // a recipient is refused.
                    if (!validTouchDown) {
                        // Ignore
                        return false;
                    }

                    // A copy is kept because the original event object can be reused by the system
                    // after dispatch.
                    dragStartEvent = MotionEvent.obtain(event);

                    // In this case we're going to return true right away just
                    // to hold onto the event stream and see what we can do
                    return true;
                }

                // Wait for a minimum drag difference before committing to either
                // the child view or the pager to take control of the event stream
                if (event.getPointerCount() > 1) {
                    // Multiple fingers - give it to the child
                    eventProcessed = setRecipient(event, true);
                } else {
                    int action = event.getAction() &
                            MotionEvent.ACTION_MASK;
                    if (action == MotionEvent.ACTION_CANCEL) {
                        // The stream ends with no tap and no recipient
                        dragStartEvent = null;
                        return true;
                    }
                    if (action == MotionEvent.ACTION_UP) {
                        // Treat this as a click on the child
                        View child = getCurrentPage();
                        if (child != null) {
                            // Lifting before either threshold is treated as a tap on the current
                            // page, and neither view gets the stream.
                            child.performClick();
                        }

                        // Set nothing to the recipient, and discard the remaining event stream
                        dragStartEvent = null;
                        return true;
                    }

                    // If user is dragging horizontally, give event to pager
                    // If user is dragging vertically, give event to child
                    if (Math.abs(event.getX() - dragStartEvent.getX()) >=
                            minDragBeforeStartGesture) {
                        eventProcessed = setRecipient(event, false);
                    } else if (Math.abs(event.getY() - dragStartEvent.getY()) >=
                            minDragBeforeStartGesture) {
                        eventProcessed = setRecipient(event, true);
                    }
                }
            }
        } else {
            // Continue to send the event to touchEventRecipient
            eventProcessed = dispatchTouchEvent(event, touchEventRecipient);

            // Look for the end of the event stream and reset our setting
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // A lift or a cancel releases the recipient for the next stream.
                touchEventRecipient = TOUCH_RECIPIENT_NONE;
            }
        }
        return eventProcessed;
    }

}
