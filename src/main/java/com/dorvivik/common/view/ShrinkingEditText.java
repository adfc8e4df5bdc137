package com.dorvivik.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * A subclass of EditText that resizes text to fit within width.
 */
public class ShrinkingEditText extends EditText {

    /** Maximum text size, which is equal to normal text size. */
    private float maxTextSize;

    /** Minimum allowed text size. */
    private float minTextSize;

    /** Amount to shift the shadow on the X axis. */
    private float shadowDx;

    /** Amount to shift the shadow on the Y axis. */
    private float shadowDy;

    /** Maximum size for the shadow radius. */
    private float maxShadowRadius;

    /** Color of the shadow. */
    private int shadowColor;

    /** Avoids recursion of invalidate() on text size. */
    private boolean suppressInvalidate;

    /** The width that was used for the last text size calculation. Used to
     * detect whether the calculated size is still valid. */
    private int calculatedWidth;

    /**
     * Creates the widget.
     *
     * @param   context
     *          Activity or other context
     */
    public ShrinkingEditText(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Creates a widget from an XML file.
     *
     * @param   context
     *          Activity or other context
     *
     * @param   attrs
     *          AttributeSet object for this widget.
     */
    public ShrinkingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Creates a widget from an XML file with a default style.
     *
     * @param   context
     *          Activity or other context
     *
     * @param   attrs
     *          AttributeSet object for this widget.
     *
     * @param   defStyle
     *          Resource ID of the default style.
     */
    public ShrinkingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Initializes the widget.
     *
     * @param   context
     *          Activity or other context
     *
     * @param   attrs
     *          AttributeSet object for this widget.
     *
     * @param   defStyle
     *          Resource ID of the default style.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Use super.getTextSize() because this class's getTextSize() returns maxTextSize, which is
        // still 0 here.
        maxTextSize = super.getTextSize();
    }

    /**
     * {@inheritDoc}
     *
     * Overrides the onTextChanged event to adjust text size.
     */
    @Override
    protected void onTextChanged(final CharSequence text,
                final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        updateTextSize(text);
    }

    /**
     * Updates the text size to fit the width.
     *
     * @param   text
     *          Text string
     */
    private void updateTextSize(CharSequence text) {
        TextPaint paint = getPaint();
        // TextView's constructor sets the text before init() has read the maximum size: keep the
        // size it gave until then.
        if (paint != null && maxTextSize > 0) {
            // Get current text size from paint
            float oldTextSize = paint.getTextSize();

            // Empty text, or a view not yet laid out, goes back to the full size. onLayout refits
            // once a width exists.
            if (text.length() <= 0 || getWidth() <= 0) {
                // Reset to maximum text size
                if (oldTextSize != maxTextSize) {
                    setTextSizeInternal(maxTextSize);
                    postInvalidate();
                }
                return;
            }

            // Get text width
            int maxTextWidth = getWidth() - getPaddingLeft() -
                    getPaddingRight();
            // Fitting always starts from maxTextSize, so the text can grow back after it is
            // shortened.
            paint.setTextSize(maxTextSize);
            float originalTextWidth = paint.measureText(text, 0, text.length());
            float textWidth = originalTextWidth;
            float textSize = maxTextSize;

            // Shrink text
            while (textWidth > maxTextWidth) {
                // Calculate our shrink rate
                float rate = maxTextWidth / textWidth;
                // Example: 400 px of text for 300 px of room at size 40 gives rate 0.75 and size
                // 30. The text is then measured again, since width is not exactly proportional.
                textSize = Math.max(minTextSize, textSize * rate);

                // Exact comparison works because Math.max returns minTextSize itself once it
                // clamps.
                if (textSize == minTextSize) {
                    // Can't get any smaller; stop
                    break;
                }

                // Try our new calculation
                paint.setTextSize(textSize);
                textWidth = paint.measureText(text, 0, text.length());
            }

            // See if anything changed
            if (textSize == oldTextSize) {
                // No change
                paint.setTextSize(oldTextSize);
                // The paint is put back to the size it had before measuring.
                return;
            }

            // Record which width we calculated so we know whether the size
            // is valid later
            calculatedWidth = maxTextWidth;

            // Tell Android we've got the text size ready
            paint.setTextSize(1);
            // The paint was last left at 1, so this size differs from the paint's and gets
            // applied.
            setTextSizeInternal(textSize);
        }
    }

    /**
     * Updates the text size while making sure the shadow gets adjusted too.
     *
     * @param   newTextSize
     *          New text size to use
     */
    private void setTextSizeInternal(float newTextSize) {
        // Adjust shadow first
        if (maxShadowRadius > 0) {
            // The shadow radius shrinks with the text: a radius of 6 at size 40 becomes 4.5 at
            // size 30. super is called so the stored maximum radius is not overwritten.
            super.setShadowLayer(maxShadowRadius * newTextSize / maxTextSize,
                    shadowDx, shadowDy, shadowColor);
        }

        // Set the text size using the super method
        setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
    }

    /** {@inheritDoc} */
    @Override
    public void setShadowLayer(float shadowRadius, float dx, float dy,
            int shadowColor) {
        // Store values so the shadow can be scaled with the text size
        maxShadowRadius = shadowRadius;
        // Kept as the full-size shadow; setTextSizeInternal scales it down from these values.
        shadowDx = dx;
        shadowDy = dy;
        this.shadowColor = shadowColor;
        super.setShadowLayer(shadowRadius, dx, dy, shadowColor);
    }

    /** {@inheritDoc} */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Determine whether we calculated using the wrong width
        int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // The last fit used a different content width, so fit again for the current one.
        if (maxWidth != calculatedWidth) {
            updateTextSize(getText());
        }
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        updateTextSize(getText());
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Overrides the setTextSize method to recalculate the actual
     * size to fit the width.</p>
     */
    @Override
    public void setTextSize(float size) {
        // The value becomes the maximum size; setTextSizeInternal later applies it as pixels.
        maxTextSize = size;
        updateTextSize(getText());
    }

    /** {@inheritDoc} */
    @Override
    public float getTextSize() {
        // Returns the maximum size, not the size currently drawn.
        return maxTextSize;
    }

    /**
     * @return  True if this widget was not yet laid out.
     */
    public boolean needsLayout() {
        return getLayout() == null;
    }

    /** {@inheritDoc} */
    @Override
    protected void onDraw(Canvas canvas) {
        // Text is drawn twice: first a fake-bold pass in the shadow color as an outline, then the
        // normal pass. This happens only when the shadow color has non-zero alpha.
        if ((shadowColor & 0xFF000000) != 0) {
            // Switch the text color to the shadow color
            TextPaint paint = getPaint();
            boolean isHint = getText().length() == 0;
            ColorStateList actualTextColors = isHint ?
                    getHintTextColors() : getTextColors();
            int actualColor = actualTextColors.getDefaultColor();
            // Fully transparent text gets no outline.
            if ((actualColor & 0xFF000000) != 0) {
                // setTextColor and setHintTextColor invalidate the view; without suppression that
                // would schedule another draw after every draw.
                suppressInvalidate = true;
                if (isHint) {
                    setHintTextColor(shadowColor);
                } else {
                    setTextColor(shadowColor);
                }
                paint.setFakeBoldText(true);

                // Draw a bold outline in the shadow color
                super.onDraw(canvas);

                // Restore the text colors, with their states
                if (isHint) {
                    setHintTextColor(actualTextColors);
                } else {
                    setTextColor(actualTextColors);
                }
                paint.setFakeBoldText(false);
                suppressInvalidate = false;
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Overrides the invalidate method from View to avoid infinite loop.
     */
    @Override
    public void invalidate() {
        // Skipped while onDraw swaps colors.
        if (!suppressInvalidate) {
            super.invalidate();
        }
    }

}
