package com.evdelor.android.ploughing2014;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * An ImageView that the user zooms by pinching and pans by dragging. The state is a zoom (1 = the
 * whole image fits the view, centred) and the image point at the view's centre, as fractions of
 * the image's width and height, so it survives a new bitmap of another size and is applied once
 * the view has its size.
 */
public class TouchImageView2 extends ImageView {

	public interface OnTouchImageView2Listener {
		void onMove();
	}

	/** The stand's zone number, 1-based into theZones; 0 = none. */
	public int myZone;
	public ArrayList<Rect> theZones = new ArrayList<Rect>();

	private float zoom = 1f;
	private float maxZoom = 3f;
	private float centreX = 0.5f;
	private float centreY = 0.5f;
	// The image's scale in the view (0 until both have a size), and the view point of its top left
	private float scale;
	private float left;
	private float top;
	private float lastX;
	private float lastY;
	private OnTouchImageView2Listener listener;
	private ScaleGestureDetector scaler;

	public TouchImageView2(Context context) {
		this(context, null);
	}

	public TouchImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setOnTouchImageView2Listener(OnTouchImageView2Listener listener) {
		this.listener = listener;
	}

	public void setMaxZoom(float max) {
		maxZoom = max;
	}

	public float getCurrentZoom() {
		return zoom;
	}

	/** Zooms to scale with the image point (focusX, focusY), fractions of its size, at the centre. */
	public void setZoom(float scale, float focusX, float focusY) {
		zoom = Math.max(1f, Math.min(maxZoom, scale));
		centreX = focusX;
		centreY = focusY;
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaler.onTouchEvent(event);
		// The drag follows the middle of the fingers that stay down.
		int action = event.getActionMasked();
		int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0, y = 0;
		int n = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != lifted) {
				x += event.getX(i);
				y += event.getY(i);
				n++;
			}
		}
		x /= Math.max(n, 1);
		y /= Math.max(n, 1);
		if (action == MotionEvent.ACTION_MOVE && scale > 0) {
			float oldX = centreX, oldY = centreY;
			centreX -= (x - lastX) / (scale * getDrawable().getIntrinsicWidth());
			centreY -= (y - lastY) / (scale * getDrawable().getIntrinsicHeight());
			fit();
			if (centreX != oldX || centreY != oldY) {
				moved();
			}
		}
		lastX = x;
		lastY = y;
		return true;
	}

	/** Zooms to newZoom keeping the image point under the view point (x, y) in place. */
	private void zoomAround(float newZoom, float x, float y) {
		if (scale <= 0) {
			return;
		}
		float oldZoom = zoom;
		float imageX = (x - left) / (scale * getDrawable().getIntrinsicWidth());
		float imageY = (y - top) / (scale * getDrawable().getIntrinsicHeight());
		zoom = Math.max(1f, Math.min(maxZoom, newZoom));
		float newScale = scale * zoom / oldZoom;
		centreX = imageX + (getWidth() / 2f - x) / (newScale * getDrawable().getIntrinsicWidth());
		centreY = imageY + (getHeight() / 2f - y) / (newScale * getDrawable().getIntrinsicHeight());
		fit();
		if (zoom != oldZoom) {
			moved();
		}
	}

	private void moved() {
		if (listener != null) {
			listener.onMove();
		}
	}

	/**
	 * Builds the image matrix from zoom and centre, keeping the image over the view (centred on an
	 * axis where it is smaller). Marks the scale 0 while the view or image has no size yet.
	 */
	private void fit() {
		Drawable d = getDrawable();
		scale = 0;
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		scale = zoom * Math.min(getWidth() / w, getHeight() / h);
		centreX = clamp(centreX, getWidth() / (2 * scale * w));
		centreY = clamp(centreY, getHeight() / (2 * scale * h));
		left = getWidth() / 2f - centreX * scale * w;
		top = getHeight() / 2f - centreY * scale * h;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(left, top);
		setImageMatrix(matrix);
	}

	/** Keeps a centre fraction where half the view (halfView, as a fraction) stays on the image. */
	private static float clamp(float centre, float halfView) {
		if (halfView >= 0.5f) {
			return 0.5f;
		}
		return Math.max(halfView, Math.min(1f - halfView, centre));
	}
}
