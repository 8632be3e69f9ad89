/*
 * A pannable, pinch-zoomable surface that draws a fixed 1024x768 green outline on black. Each
 * touch event goes first to the ScaleGestureDetector, whose listener handles pinches; when no
 * pinch is in progress, down, move and up events pan instead. Both paths update the shared
 * position mTouchX/mTouchY and mScaleFactor, then call calculateMatrix, which rebuilds mMatrix and
 * invalidates so onDraw applies it. The shared mode field keeps the two paths from acting on the
 * same gesture.
 */
package com.evbetix.yinyangapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CanvasView extends SurfaceView implements SurfaceHolder.Callback{

	// TAG for logging
	static final String TAG = "CanvasView";

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Matrix mMatrix = new Matrix();
	ScaleGestureDetector mScaleDetector;
	float mTouchDownX;
	float mTouchDownY;
	float mTouchBackupX;
	float mTouchBackupY;
	float mTouchX;
	float mTouchY;
	/**
	 * Cumulative zoom, kept between 0.1 and 5.0 by onScale; for example 4.8 times a step of 1.1
	 * gives 5.28, which is clamped to 5.0.
	 */
	float mScaleFactor = 1.f;
	Rect boundingBox = new Rect();

	public enum InteractionMode {
		Zoom, Pan, None 
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Focus point when the pinch began; each onScale measures the focus shift from here, not
		 * from the previous event.
		 */
		float mFocusStartX;
		float mFocusStartY;

		/**
		 * Position saved at pinch start, so each onScale adds its offset to this fixed base and
		 * shifts do not pile up across events.
		 */
		float mZoomBackupX;
		float mZoomBackupY;

		@Override 
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = InteractionMode.Zoom;
			mFocusStartX = detector.getFocusX();
			mFocusStartY = detector.getFocusY();
			mZoomBackupX = mTouchX;
			mZoomBackupY = mTouchY;
			return super.onScaleBegin(detector);
		}

		@Override 
		public void onScaleEnd(ScaleGestureDetector detector) {
			mode = InteractionMode.None;
			super.onScaleEnd(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mode == InteractionMode.Zoom) {
				Log.d(TAG,"Touch scale event");
				float scale = detector.getScaleFactor();
				mScaleFactor *= scale;

				// Don't let the object get too small or too large.
				mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

				// Move the position by the scaled shift of the focus point since zooming began
				float newFocusX = detector.getFocusX();
				float newFocusY = detector.getFocusY();
				float focusShiftX = newFocusX - mFocusStartX;
				float focusShiftY = newFocusY - mFocusStartY;
				// Only this event's scale step multiplies the shift, not mScaleFactor: a focus
				// move of 20 px with a step of 1.1 moves the position 22 px.
				focusShiftX *= scale;
				focusShiftY *= scale;
				mTouchX = mZoomBackupX + focusShiftX;
				mTouchY = mZoomBackupY + focusShiftY;

				calculateMatrix(true);
			}
			return true;
		}
	}

	/**
	 * Null until the first touch, so a move that arrives before any down event is not treated as a
	 * pan.
	 */
	InteractionMode mode;

	/**
	 * Maps the view's centre to the origin, scales about it, then moves it to the touch position.
	 * With a 1080x1920 view, scale 2 and position (540,960), the centre stays put and the
	 * rectangle corner (0,0) lands at (-540,-960).
	 */
	void calculateMatrix(boolean invalidate) {
		// Integer division happens before conversion, so an odd width of 1081 gives 540.
		float sizeX = this.getWidth()/2;
		float sizeY = this.getHeight()/2;
		mMatrix.reset();
		mMatrix.postTranslate(-sizeX, -sizeY);
		mMatrix.postScale(mScaleFactor, mScaleFactor);
		mMatrix.postTranslate(mTouchX, mTouchY);

		if (invalidate)
			this.invalidate();
	}

	public CanvasView(Context context) {
		super(context);
		SurfaceHolder sh = getHolder();
		sh.addCallback(this);	
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		boundingBox.set(0, 0, 1024, 768);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		setFocusable(true);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// mMatrix stays the identity until the first gesture calls calculateMatrix, so this
		// starting position only takes effect then.
		mTouchX = dm.widthPixels/2;
		mTouchY = dm.heightPixels/2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Let the ScaleGestureDetector inspect all events.
		mScaleDetector.onTouchEvent(event);

		// While a pinch is in progress the pan cases are skipped, so a two-finger gesture never
		// also drags the view.
		if (!mScaleDetector.isInProgress()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// User pressed on screen, prepare for pan

				Log.d(TAG,"Touch down event");
				mTouchDownX = event.getX();
				mTouchDownY = event.getY();
				mTouchBackupX = mTouchX;
				mTouchBackupY = mTouchY;
				mode = InteractionMode.Pan;
				break;       
			case MotionEvent.ACTION_MOVE:
				if (mode == InteractionMode.Pan) {
					Log.d(TAG,"Touch move event");
					float newTouchX = event.getX();
					float newTouchY = event.getY();
					float xDiff = newTouchX - mTouchDownX;
					float yDiff = newTouchY - mTouchDownY;

					// Measured from the down point and the saved position, not from the previous
					// move, so rounding does not build up during a drag.
					mTouchX = mTouchBackupX + xDiff;
					mTouchY = mTouchBackupY + yDiff;

					calculateMatrix(true);     
				}
				break;
			case MotionEvent.ACTION_UP:
				mode = InteractionMode.None;
				break;
			}
		}

		return true;
	}   

	@Override
	public void onDraw(Canvas canvas) {
		int count = canvas.getSaveCount();
		canvas.save();
		canvas.concat(mMatrix);
		canvas.drawColor(Color.BLACK);
		canvas.drawRect(boundingBox,paint);
		// Restoring to the saved count undoes the concat, so the matrix does not carry over into
		// later drawing on this canvas.
		canvas.restoreToCount(count);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Without this call a SurfaceView skips onDraw, and the rectangle would never be drawn.
		setWillNotDraw(false);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

}
