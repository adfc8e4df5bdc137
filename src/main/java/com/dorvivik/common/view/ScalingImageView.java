package com.dorvivik.common.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * Subclass of ImageView that can be scaled by touch events.
 */
public class ScalingImageView extends DownloadedImageView
        implements ValueAnimator.AnimatorUpdateListener {

    /** Duration for the bounce-back animation, in millis. */
    private static final int BOUNCE_DURATION_MILLIS = 800;

    /** Max scale allowed for the image. */
    private static final float MAX_SCALE = 3f;

    /** Width of our view. */
    private int viewWidth;

    /** Height of our view. */
    private int viewHeight;

    /** Width of the image. */
    private int imageWidth;

    /** Height of the image. */
    private int imageHeight;

    /** Minimum possible scale for the image. */
    private float minScale;

    /** Maximum possible scale for the image. */
    private float maxScale;

    /** Matrix representing the action start state. */
    private Matrix actionStartMatrix = new Matrix();

    /** Working matrix for the current operation. */
    private Matrix actionMatrix = new Matrix();

    /** Center X coordinate for multi-touch events. */
    private float centerX = -1;

    /** Center Y coordinate for multi-touch events. */
    private float centerY = -1;

    /** Center distance for multi-touch events. */
    private float centerDist = -1;

    /** Animation used for bounce-back effect. */
    private ValueAnimator animation;

    /** View X coordinate used as the scale center for bounce-back. */
    private float bounceScaleCenterX;

    /** View Y coordinate used as the scale center for bounce-back. */
    private float bounceScaleCenterY;

    /** Scale to use for bounce-back. */
    private float bounceScale;

    /** X translation to use for bounce-back. */
    private float bounceTranslateX;

    /** Y translation to use for bounce-back. */
    private float bounceTranslateY;

    /**
     * Creates the view without attributes.
     *
     * @param   context
     *          Activity or other context
     */
    public ScalingImageView(Context context) {
        // Every constructor ends in init() so the matrix scale type is set however the view is
        // created.
        super(context);
        init();
    }

    /**
     * Creates the view with attributes specified in XML.
     *
     * @param   context
     *          Activity or other context
     *
     * @param   attrs
     *          Attributes from XML
     */
    public ScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Creates the view with attributes specified in XML and a custom
     * default style.
     *
     * @param   context
     *          Activity or other context
     *
     * @param   attrs
     *          Attributes from XML
     *
     * @param   defStyle
     *          Resource ID of a default style to use
     */
    public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes the view.
     */
    private void init() {
        // Set scale type
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Overrides setImageDrawable to reset the image size.
     *
     * @param   drawable
     *          Drawable to set
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            try {
                // The drawable's minimum size is used as the image size for all fit and bounds
                // math. A zero width keeps resetImageSize and onTouchEvent from doing anything.
                imageWidth = drawable.getMinimumWidth();
                imageHeight = drawable.getMinimumHeight();

                // Clear cached pointer data because we're resetting the
                // matrix
                centerX = -1;
                centerY = -1;
                centerDist = -1;

                // Cancel animations in progress
                if (animation != null) {
                    animation.cancel();
                }

                // Do layout
                resetImageSize();
            } catch (RuntimeException e) {
                // A RuntimeException while reading the drawable or laying it out is not rethrown;
                // checkIfImageReleased is called instead.
                checkIfImageReleased();
            }
        }
    }

    /**
     * Overrides onSizeChanged to reset the image size on change.
     *
     * @param   w
     *          New view width
     *
     * @param   h
     *          New view height
     *
     * @param   oldw
     *          Old view width
     *
     * @param   oldh
     *          Old view height
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Store the new size before resetImageSize, which reads viewWidth and viewHeight.
        viewWidth = w;
        viewHeight = h;
        resetImageSize();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /** {@inheritDoc} */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each measure pass re-reads the drawable size and resets the matrix, so any pan or zoom
        // is discarded on every measure.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        try{
            Drawable drawable = getDrawable();
            if (drawable != null) {
                imageWidth = drawable.getMinimumWidth();
                imageHeight = drawable.getMinimumHeight();
            }

            // Do our layout
            resetImageSize();
        } catch (RuntimeException e) {
            checkIfImageReleased();
        }
    }

    /**
     * Resets the image size to the default size, with no pan or zoom.
     */
    private void resetImageSize() {
        // Do not proceed if width is zero
        if (viewWidth == 0 || imageWidth == 0) {
            // With no size known yet, the previous matrix and scale limits stay as they are.
            return;
        }

        // Calculate the scale that fits the image into the view
        minScale = Math.min(((float) viewWidth) / imageWidth,
                ((float) viewHeight) / imageHeight);
        // Worked example: a 1000x1000 view and a 250x500 image give minScale = min(4, 2) = 2 and
        // maxScale = 6. A 2000x1000 image gives minScale 0.5 and maxScale 3, which is three times
        // the image's own pixel size.
        if (minScale > 1) {
            maxScale = minScale * MAX_SCALE;
        } else {
            maxScale = MAX_SCALE;
        }

        // Clear cached pointer data because we're resetting the matrix
        centerX = -1;
        centerY = -1;
        centerDist = -1;

        // Do the transform
        actionMatrix.reset();
        // Translate first so the image is centered at its own size, then postScale about the view
        // center, which keeps it centered. Example: a 1000x800 view and a 500x200 image translate
        // by (250, 300), scale by 2 and fill 0..1000 by 200..600.
        actionMatrix.setTranslate((viewWidth - imageWidth) * 0.5f,
                (viewHeight - imageHeight) * 0.5f);
        actionMatrix.postScale(minScale, minScale,
                viewWidth * 0.5f, viewHeight * 0.5f);
        setImageMatrix(actionMatrix);
        postInvalidate();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Don't do anything if image has not been set (or set size is zero)
        if (imageWidth == 0) {
            return false;
        }

        // Determine action
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        // Masking removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for any pointer.
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            // Any finger going down or up starts a new base: the current matrix and center are
            // snapshotted. Later moves are relative to that base, so the image does not jump when
            // the finger count changes.
            case MotionEvent.ACTION_UP:
                // Cancel animations in progress
                if (animation != null) {
                    animation.cancel();
                }

                // Get number of pointers
                int numPointers = event.getPointerCount();
                int skipPointer = -1;
                if (actionCode == MotionEvent.ACTION_POINTER_UP ||
                        actionCode == MotionEvent.ACTION_UP) {
                    // Pointer is going away; use this index to ignore the
                    // pointer
                    skipPointer = (event.getAction() &
                            MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                            MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    numPointers--;
                }

                // Store the current matrix for incremental application
                if (numPointers > 0) {
                    actionStartMatrix.set(getImageMatrix());

                    // Calculate new center values
                    centerX = getCenterX(event, numPointers, skipPointer);
                    centerY = getCenterY(event, numPointers, skipPointer);
                    if (numPointers > 1) {
                        // Calculate new distance
                        centerDist = getCenterDist(event, numPointers,
                                skipPointer, centerX, centerY);
                    } else {
                        centerDist = -1;
                    }
                } else {
                    // Nullify values
                    centerX = -1;
                    centerY = -1;
                    centerDist = -1;

                    // Do the final bounce-back
                    startBounceAnimation();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Nullify values
                centerX = -1;
                centerY = -1;
                centerDist = -1;

                // Restore original matrix
                setImageMatrix(actionStartMatrix);
                postInvalidate();

                // Bounce back if needed
                startBounceAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                // Make sure we have valid center values
                if (centerX >= 0) {
                    // Get number of pointers
                    numPointers = event.getPointerCount();

                    // Calculate new center values
                    float newCenterX = getCenterX(event);
                    // Moves average every pointer; no pointer is going away during ACTION_MOVE.
                    float newCenterY = getCenterY(event);

                    // Calculate a matrix based on the initial state
                    actionMatrix.set(actionStartMatrix);

                    // Translate by center delta
                    actionMatrix.postTranslate(newCenterX - centerX,
                            newCenterY - centerY);

                    // Scale if using more than one pointer
                    if (numPointers > 1 && centerDist >= 0) {
                        // Calculate new distance
                        float newCenterDist = getCenterDist(event,
                                newCenterX, newCenterY);

                        // Calculate scale factor
                        float scaleFactor = newCenterDist / centerDist;
                        actionMatrix.postScale(scaleFactor, scaleFactor,
                                newCenterX, newCenterY);
                    }

                    // Do the transform
                    setImageMatrix(actionMatrix);
                    postInvalidate();
                }
                break;
        }

        // We handled the event
        return true;
    }

    /**
     * @param   event
     *          MotionEvent being processed
     *
     * @param   numPointers
     *          <p>Number of pointers in the event</p>
     *
     * @param   skipPointer
     *          Index of a pointer to ignore, or -1 to consider all pointers.
     *
     * @return  X coordinate of the average center point of all pointers
     */
    private float getCenterX(MotionEvent event, int numPointers,
            int skipPointer) {
        float centerX;
        // The loop also runs for a single remaining pointer when one is skipped, because getX()
        // reads index 0, which may be the pointer that is lifting.
        if (numPointers > 1 || skipPointer >= 0) {
            // Calculate normally
            centerX = 0;
            int totalPointers = event.getPointerCount();
            for (int i=0; i < totalPointers; i++) {
                if (i != skipPointer) {
                    centerX += event.getX(i);
                }
            }
            centerX /= numPointers;
        } else {
            // Just use the event's coordinate
            centerX = event.getX();
        }
        return centerX;
    }

    /**
     * @param   event
     *          MotionEvent being processed
     *
     * @return  X coordinate of the average center point of all pointers
     */
    private float getCenterX(MotionEvent event) {
        float centerX;
        int numPointers = event.getPointerCount();
        if (numPointers > 1) {
            // Calculate normally
            centerX = 0;
            for (int i=0; i < numPointers; i++) {
                centerX += event.getX(i);
            }
            centerX /= numPointers;
        } else {
            // Just use the event's coordinate
            centerX = event.getX();
        }
        return centerX;
    }

    /**
     * @param   event
     *          MotionEvent being processed
     *
     * @param   numPointers
     *          <p>Number of pointers in the event</p>
     *
     * @param   skipPointer
     *          Index of a pointer to ignore, or -1 to consider all pointers.
     *
     * @return  Y coordinate of the average center point of all pointers
     */
    private float getCenterY(MotionEvent event, int numPointers,
            int skipPointer) {
        float centerY;
        if (numPointers > 1 || skipPointer >= 0) {
            // Calculate normally
            centerY = 0;
            int totalPointers = event.getPointerCount();
            for (int i=0; i < totalPointers; i++) {
                if (i != skipPointer) {
                    centerY += event.getY(i);
                }
            }
            centerY /= numPointers;
        } else {
            // Just use the event's coordinate
            centerY = event.getY();
        }
        return centerY;
    }

    /**
     * @param   event
     *          MotionEvent being processed
     *
     * @return  Y coordinate of the average center point of all pointers
     */
    private float getCenterY(MotionEvent event) {
        float centerY;
        int numPointers = event.getPointerCount();
        if (numPointers > 1) {
            // Calculate normally
            centerY = 0;
            for (int i=0; i < numPointers; i++) {
                centerY += event.getY(i);
            }
            centerY /= numPointers;
        } else {
            // Just use the event's coordinate
            centerY = event.getY();
        }
        return centerY;
    }

    /**
     * @param   event
     *          MotionEvent being processed
     *
     * @param   numPointers
     *          <p>Number of pointers in the event</p>
     *
     * @param   skipPointer
     *          Index of a pointer to ignore, or -1 to consider all pointers.
     *
     * @param   centerX
     *          Center X coordinate of the pointers
     *
     * @param   centerY
     *          Center Y coordinate of the pointers
     *
     * @return  Average distance of all pointers from the center point
     */
    private float getCenterDist(MotionEvent event, int numPointers,
            int skipPointer, float centerX, float centerY) {
        float centerDist = 0;
        int totalPointers = event.getPointerCount();
        for (int i=0; i < totalPointers; i++) {
            if (i != skipPointer) {
                centerDist += getDist(centerX, centerY, event.getX(i),
                        event.getY(i));
            }
        }
        // Divides by the count without the skipped pointer, matching the loop.
        centerDist /= numPointers;
        return centerDist;
    }

    /**
     * @param   event
     *          MotionEvent being processed
     *
     * @param   centerX
     *          Center X coordinate of the pointers
     *
     * @param   centerY
     *          Center Y coordinate of the pointers
     *
     * @return  Average distance of all pointers from the center point
     */
    private float getCenterDist(MotionEvent event, float centerX,
            float centerY) {
        float centerDist = 0;
        int numPointers = event.getPointerCount();
        for (int i=0; i < numPointers; i++) {
            centerDist += getDist(centerX, centerY, event.getX(i),
                    event.getY(i));
        }
        centerDist /= numPointers;
        return centerDist;
    }

    /**
     * @param   x1
     *          First point X coordinate
     *
     * @param   y1
     *          First point Y coordinate
     *
     * @param   x2
     *          Second point X coordinate
     *
     * @param   y2
     *          Second point Y coordinate
     *
     * @return  Distance between the two points
     */
    private float getDist(float x1, float y1, float x2, float y2) {
        double xDist = x2 - x1;
        double yDist = y2 - y1;
        return (float) Math.sqrt(xDist * xDist + yDist * yDist);
    }

    /**
     * Starts the bounce-back animation.
     */
    private void startBounceAnimation() {
        // Calculate a matrix based on the initial state
        actionStartMatrix.set(getImageMatrix());
        // The current matrix becomes the animation's start state; onAnimationUpdate rebuilds every
        // frame from it.
        actionMatrix.set(actionStartMatrix);

        // Determine what the current draw bounds are
        float[] vector = new float[] {0, 0, imageWidth, imageHeight};
        // The matrix only ever gets translates and uniform scales, so mapping two opposite corners
        // gives the drawn bounds.
        actionMatrix.mapPoints(vector);
        bounceScaleCenterX = (vector[2] + vector[0]) / 2;
        bounceScaleCenterY = (vector[3] + vector[1]) / 2;

        // Determine current map
        float oldMapRadius = actionMatrix.mapRadius(1.0f);
        if (oldMapRadius < minScale) {
            // Scale up to minimum
            bounceScale = minScale / oldMapRadius;
            actionMatrix.postScale(bounceScale, bounceScale,
                    bounceScaleCenterX, bounceScaleCenterY);

            // Update draw bounds
            vector[0] = 0;
            vector[1] = 0;
            vector[2] = imageWidth;
            vector[3] = imageHeight;
            actionMatrix.mapPoints(vector);
        } else if (oldMapRadius > maxScale) {
            // Scale down to maximum
            bounceScale = maxScale / oldMapRadius;

            // Scale to the center of the view
            bounceScaleCenterX = viewWidth * 0.5f;
            bounceScaleCenterY = viewHeight * 0.5f;

            // Apply scale to matrix and update draw bounds
            actionMatrix.postScale(bounceScale, bounceScale,
                    bounceScaleCenterX, bounceScaleCenterY);

            // Update draw bounds
            vector[0] = 0;
            vector[1] = 0;
            vector[2] = imageWidth;
            vector[3] = imageHeight;
            actionMatrix.mapPoints(vector);
        } else {
            // In-range
            bounceScale = 1;
        }

        // If the image is smaller than the view on an axis then center the
        // image on that axis
        // Else if the edge of the image is outside the edge of the view then
        // bring the edge of the image in line with the view edge
        // Else if the other edge of the image is not at the view edge then
        // bring the other edge back in line with the view
        // Else don't do anything
        if (vector[2] - vector[0] < viewWidth) {
            // Example for a 1000 px wide view: bounds 50..1500 give -50, bounds -600..900 give
            // +100, and bounds -100..1100 need no move.
            bounceTranslateX = viewWidth  * 0.5f - (vector[2] + vector[0]) * 0.5f;
        } else if (vector[0] > 0) {
            bounceTranslateX = -vector[0];
        } else if (vector[2] < viewWidth) {
            bounceTranslateX = viewWidth - vector[2];
        } else {
            bounceTranslateX = 0;
        }
        if (vector[3] - vector[1] < viewHeight) {
            bounceTranslateY = viewHeight * 0.5f - (vector[3] + vector[1]) * 0.5f;
        } else if (vector[1] > 0) {
            bounceTranslateY = -vector[1];
        } else if (vector[3] < viewHeight) {
            bounceTranslateY = viewHeight - vector[3];
        } else {
            bounceTranslateY = 0;
        }

        // Do not bounce if no bounce
        if (bounceScale == 1 && bounceTranslateX == 0 && bounceTranslateY == 0) {
            return;
        }

        // Cache the animation
        if (animation == null) {
            // Create the animation
            animation = ValueAnimator.ofFloat(0, 1);
            animation.addUpdateListener(this);
            animation.setInterpolator(new DecelerateInterpolator(2.5f));
            animation.setDuration(BOUNCE_DURATION_MILLIS);
        }

        // Start the animation
        animation.start();
    }

    /**
     * {@inheritDoc}
     *
     * Called when the bounce-back animation updates.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Do the transform at the current animation value
        float progress = animation.getAnimatedFraction();
        // At fraction 0 the result would equal the start matrix, so nothing is redrawn.
        if (progress != 0) {
            // Calculate a matrix based on the initial state
            actionMatrix.set(actionStartMatrix);

            // Scale if needed
            if (bounceScale != 1) {
                // The scale moves linearly toward bounceScale: bounceScale 2 at progress 0.5 gives
                // 1.5.
                float scaleFactor = 1 + (bounceScale - 1) * progress;
                actionMatrix.postScale(scaleFactor, scaleFactor,
                        bounceScaleCenterX, bounceScaleCenterY);
            }

            // Translate X and Y axis
            actionMatrix.postTranslate(bounceTranslateX * progress,
                    bounceTranslateY * progress);

            // Do the transform
            setImageMatrix(actionMatrix);
            postInvalidate();
        }
    }

}
