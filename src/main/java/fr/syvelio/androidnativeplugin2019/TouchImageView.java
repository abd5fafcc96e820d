/*
 * A zoomable ImageView: while scale stays at 1 it keeps its fitted scale type, and once scale is
 * above 1 it draws through its own matrix. A pinch multiplies scale and the matrix about the
 * fingers' focus, a drag translates the matrix, and a single tap is turned into a click.
 */
package fr.syvelio.androidnativeplugin2019;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that a pinch zooms (from its fitted size up to MAX_SCALE) and a drag pans once
 * zoomed. A plain tap still reaches its click listener.
 */
public class TouchImageView extends AppCompatImageView {
	/**
	 * Upper bound of scale, relative to the fitted size.
	 */
	private static final float MAX_SCALE = 5f;
	private final Matrix matrix = new Matrix();
	/**
	 * Zoom relative to the fitted image: 1 means fitted, and it is kept between 1 and MAX_SCALE.
	 */
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context ctx) {
		super(ctx);
		init(ctx);
	}

	public TouchImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init(ctx);
	}

	public TouchImageView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		init(ctx);
	}

	private void init(Context ctx) {
		scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the new total zoom and turns it back into a step factor, e.g. scale 4 and
				// a pinch of 1.5: min(6, 5) = 5, factor 5 / 4 = 1.25. Pinching below fitted gives
				// scale 1 again.
				float factor = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE)) / scale;
				// Zooming starts from the fitted image that the scale type drew.
				if (scale == 1f) matrix.set(getImageMatrix());
				scale *= factor;
				// Scaling about the focus point keeps the image point under the fingers in place.
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				showMatrix();
				return true;
			}
		});
		gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Without this, a tap never reaches the OnClickListener, because onTouchEvent
				// consumes every event itself.
				return performClick();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll distances are old minus new positions, so they are negated to move the
				// image with the finger. At scale 1 the translation is kept but not shown, and the
				// next zoom from 1 replaces the matrix with the fitted one.
				matrix.postTranslate(-distanceX, -distanceY);
				showMatrix();
				return true;
			}
		});
	}

	private void showMatrix() {
		if (scale > 1f) {
			// The MATRIX scale type is needed for setImageMatrix to take effect.
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(matrix);
		} else {
			setScaleType(ScaleType.FIT_CENTER);
		}
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// While zoomed, a horizontal drag pans the image instead of swiping the ViewPager.
		return scale > 1f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event; returning true keeps the rest of the gesture coming to
		// this view.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}
}
