/*
 * Places a bitmap in the view through one Matrix that maps bitmap pixels to view pixels. fit sets
 * the matrix when a bitmap arrives or the size changes, and touches then change it step by step.
 * onTouchEvent hands each event first to the added listeners, then to the ScaleGestureDetector,
 * which scales about the pinch focus, and then to a mode switch in which one-finger moves
 * translate. Every change goes through setImageMatrix. The fitted flag lets fit run once per view
 * size, so a later setImageBitmap keeps the user's pan and zoom.
 */
package com.evbetix.yinyangapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ImageView panned with one finger and zoomed with two. The image starts fitted to the view;
 * its matrix maps bitmap pixels to view pixels.
 */
public class TouchImageView extends ImageView {

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	private int mode = NONE;
	private final Matrix matrix = new Matrix();
	private boolean fitted = false;
	private Bitmap imageBitmap;
	/**
	 * Finger position in view pixels at the last DOWN or MOVE, so each MOVE translates only by the
	 * step since then.
	 */
	private float lastX, lastY;
	private final ScaleGestureDetector scaleDetector;
	private final List<OnTouchListener> touchListeners = new ArrayList<>();

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without MATRIX the view would lay the image out itself and ignore setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// postScale applies after the current mapping and about the focus in view pixels,
				// so the point between the fingers stays put; a factor of 1.1 enlarges the image
				// by 10% around it.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	/**
	 * Listeners get every touch event before the gesture handling here.
	 */
	public void addOnTouchListener(OnTouchListener listener) {
		touchListeners.add(listener);
	}

	/**
	 * 0 while no gesture is under way, DRAG while one finger pans, ZOOM while two pinch.
	 */
	public int getMode() {
		return mode;
	}

	@Override
	public Matrix getMatrix() {
		return matrix;
	}

	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		imageBitmap = bm;
		super.setImageBitmap(bm);
		// If a fit was already done for this size, the new bitmap keeps the current matrix instead
		// of being refitted.
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Clearing the flag makes every new size refit, which drops any pan and zoom.
		fitted = false;
		fit();
	}

	private void fit() {
		// Skips while there is no bitmap or the view has no size yet; the call from onSizeChanged
		// catches up once both exist.
		if (!fitted && imageBitmap != null && getWidth() > 0 && getHeight() > 0) {
			// The smaller ratio fits both sides: a 2000x1000 bitmap in a 1000x800 view gives
			// min(0.5, 0.8) = 0.5, so it fills the width.
			float scale = Math.min((float) getWidth() / imageBitmap.getWidth(), (float) getHeight() / imageBitmap.getHeight());
			matrix.setScale(scale, scale);
			// Centres the leftover space: with the numbers above, (800 - 1000 * 0.5) / 2 = 150 px
			// above and below, and 0 at the sides.
			matrix.postTranslate((getWidth() - imageBitmap.getWidth() * scale) / 2, (getHeight() - imageBitmap.getHeight() * scale) / 2);
			fitted = true;
		}
		// Runs even when nothing was fitted, so the view shows the current matrix.
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (OnTouchListener listener : touchListeners) {
			// Return values are ignored: listeners observe events but cannot stop the gesture
			// handling.
			listener.onTouch(this, event);
		}
		// The detector must see every event, DOWN included, to follow the pinch.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				mode = DRAG;
				break;
			// From here on MOVE events do not pan; only the detector changes the matrix until the
			// gesture ends.
			case MotionEvent.ACTION_POINTER_DOWN:
				mode = ZOOM;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					lastX = event.getX();
					lastY = event.getY();
					setImageMatrix(matrix);
				}
				break;
			// Lifting any finger ends the gesture, so panning resumes only after a new DOWN.
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mode = NONE;
				break;
		}
		// Taking every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
