package com.dorvivik.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorvivik.common.R;

/**
 * FrameLayout that draws its children into an offscreen buffer and renders
 * that buffer rotated about its centre by the <code>rotation</code>
 * attribute, in degrees.
 */
public class RotatingFrameLayout extends FrameLayout {
	private Paint paint;
	/**
	 * In degrees and read once in init(). The transform picks it up only in onSizeChanged.
	 */
	private float rotation;
	private Matrix transform;

	private Bitmap buffer;
	private Canvas bufferCanvas;

	public RotatingFrameLayout(Context context) {
		super(context);
		init(context, null, 0);
	}

	public RotatingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RotatingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context ctx, AttributeSet attrs, int defStyle) {
		if (isInEditMode()) {
			// placeholder rotation for IDE preview
			rotation = 4; 
		} else if (attrs != null) {
			TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs,
					R.styleable.RotatingFrameLayout, defStyle, 0);
			try {
				rotation = a
						.getFloat(R.styleable.RotatingFrameLayout_rotation, 0);
			} finally {
				a.recycle();
			}
		}
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bufferCanvas = new Canvas();
		transform = new Matrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// a bitmap cannot be created with a zero dimension
		if (w > 0 && h > 0 && (w != oldw || h != oldh || buffer == null)) {
			if (buffer != null) {
				// Frees the old bitmap's pixels at once instead of waiting for garbage collection.
				buffer.recycle();
			}
			buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bufferCanvas.setBitmap(buffer);
			transform.reset();
			// Pivots at the centre using integer division, so a 101 x 60 view pivots at (50, 30).
			transform.setRotate(rotation, w / 2, h / 2);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children always draw into bufferCanvas, cleared of the last frame first. Until
		// onSizeChanged has made a buffer that canvas has no bitmap, and invalidate() requests
		// another frame.
		if (buffer != null) {
			buffer.eraseColor(Color.TRANSPARENT);
		}
		super.dispatchDraw(bufferCanvas);
		if (buffer != null) {
			canvas.drawBitmap(buffer, transform, paint);
		} else {
			invalidate();
		}
	}
}
