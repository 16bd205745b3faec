/*
 * Lets the user pick a rectangular detection area over a camera preview by dragging two corner
 * handles or the rectangle between them, and stores that area as percentages of the view size. On
 * first layout, setLayout reads the stored percentages and places the handles through moveCursor.
 * Touches are handled only after the preview window calls onCreate back, and each drag goes from
 * onTouch into moveCursor or moveRectangle, which rewrite layout margins. A back press saves the
 * handles through getLayout, and getRegion turns the saved percentages into a pixel RectF for any
 * frame size, optionally mirrored.
 */
package org.alvivel.detector;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.me.constant.Constant;
import org.me.preference.PreferenceLoader;
import org.me.preview.camera.window.Window;

public class Preview extends Activity implements Constant, Window.RendewrInterface, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
		
	private static final String TOP_PREFERENCE = "top";
	private static final String LEFT_PREFERENCE = "left";
	private static final String RIGHT_PREFERENCE = "right";
	private static final String BOTTOM_PREFERENCE = "bottom";
	
	/**
	 * These values serve both as the dragged element in mElement and as the relation argument of
	 * moveCursor, where LEFT means the right handle moved and RIGHT means the left one moved.
	 */
	private static final int LEFT = 1;
	private static final int RIGHT = 2;
	private static final int NONE = 3;
	private static final int RECT = 4;
	
	private RelativeLayout mContainer;
	private ImageView mCursorLeft, mCursorRight, mRectangle;
	
	/**
	 * Reused for every hit test so no Rect is allocated per touch event; it holds whatever bounds
	 * were tested last.
	 */
	private final Rect mTouchRect = new Rect();
		
	private GestureDetector mGestureDetector;
	
	private SharedPreferences mPreferences;
	private LinearLayout mWait;
	private Window mWindow;

	/**
	 * Which element the current drag moves; set on ACTION_DOWN, read on ACTION_MOVE and reset to
	 * NONE on up or cancel.
	 */
	private int mElement = NONE;
	/**
	 * Rectangle size in pixels, as last computed by moveCursor from the rectangle's margins;
	 * moveRectangle uses it to keep the size while dragging. It stays zero until the first
	 * moveCursor call.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		this.setContentView(R.layout.preview_layout);
		mPreferences = PreferenceLoader.getDefaultSharedPreferences(this);
		mContainer = (RelativeLayout)this.findViewById(R.id.selector_container);
		mCursorLeft = (ImageView)this.findViewById(R.id.selector_left);
		mCursorRight = (ImageView)this.findViewById(R.id.selector_right);
		mRectangle = (ImageView)this.findViewById(R.id.selector_rectangle);
		mGestureDetector = new GestureDetector(this, this);
		mGestureDetector.setOnDoubleTapListener(this);
		mWait = (LinearLayout)this.findViewById(R.id.preview_wait);
		mWindow = (Window)this.findViewById(R.id.preview_window);
		// The window reports back through onCreate and onDestroy below, and the touch listener is
		// attached only in that onCreate, so nothing can be dragged before the preview is ready.
		mWindow.setCallback(this);
		mWindow.setActivity(this);
		// Measured sizes are zero before layout, so placing the handles waits for onGlobalLayout.
		mContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Any pause that is not already a finish ends the activity, so leaving without the back
		// key drops the current handle positions, which are saved only in onBackPressed.
		if (!this.isFinishing()) {
			this.finish();
		}
	}
	
    public void onGlobalLayout() {
    	this.setLayout();
    	// Removed after the first pass so later layouts, including those caused by moving handles,
    	// don't reset the handles to the stored values.
    	mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
	
	@Override
	public void onBackPressed() {
		this.getLayout();
		super.onBackPressed();
	}
	
	public void setLayout() {
		// Half the handle size is added to offset moveCursor, which subtracts half to center a
		// handle on a point. For example, width 400, stored left 25 and handle width 40 give 100 +
		// 20 = 120, and moveCursor turns that back into a left margin of 100 when the container
		// has no offset or padding.
		float left = Preview.fromProcent(mPreferences.getFloat(LEFT_PREFERENCE, 0), mContainer.getMeasuredWidth()) + mCursorLeft.getMeasuredWidth() / 2;
		float top = Preview.fromProcent(mPreferences.getFloat(TOP_PREFERENCE, 0), mContainer.getMeasuredHeight()) + mCursorLeft.getMeasuredHeight() / 2;
		float right = Preview.fromProcent(mPreferences.getFloat(RIGHT_PREFERENCE, mContainer.getMeasuredWidth()), mContainer.getMeasuredWidth()) - mCursorRight.getMeasuredWidth() / 2;
		float bottom = Preview.fromProcent(mPreferences.getFloat(BOTTOM_PREFERENCE, mContainer.getMeasuredHeight()), mContainer.getMeasuredHeight()) - mCursorRight.getMeasuredHeight() / 2;
		// No compare view is passed, so the handles are placed without the ordering check a drag
		// applies.
		this.moveCursor(mCursorLeft, left, top, null, RIGHT);
		this.moveCursor(mCursorRight, right, bottom, null, LEFT);
	}
	
	public void getLayout() {
		// The left handle's top-left corner and the right handle's bottom-right corner are stored,
		// so the saved region covers both handles. For example, a left edge of 100 in a 400-pixel
		// container is saved as 25.0.
		float left = Preview.toProcent(mCursorLeft.getLeft(), mContainer.getMeasuredWidth());
		float top = Preview.toProcent(mCursorLeft.getTop(), mContainer.getMeasuredHeight());
		float right = Preview.toProcent(mCursorRight.getRight(), mContainer.getMeasuredWidth());
		float bottom = Preview.toProcent(mCursorRight.getBottom(), mContainer.getMeasuredHeight());
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putFloat(LEFT_PREFERENCE, left);
		edit.putFloat(TOP_PREFERENCE, top);
		edit.putFloat(RIGHT_PREFERENCE, right);
		edit.putFloat(BOTTOM_PREFERENCE, bottom);
		// commit writes synchronously, so the values are stored before the back press finishes the
		// activity.
		edit.commit();
		Log.d(MOTION_DETECTOR, "Set Region " + left + ", " + top + ", " + right + ", " + bottom);
	}
	
	/**
	 * Scales the saved percentages to width and height, then clamps them so that 0 <= left <=
	 * right <= width and 0 <= top <= bottom <= height. For example, 25 and 75 of a 640-wide frame
	 * give 160 and 480.
	 */
	public static RectF getRegion(SharedPreferences preferences, int width, int height, boolean mirror) {
		float left = Preview.fromProcent(preferences.getFloat(LEFT_PREFERENCE, 0), width);
		float top =  Preview.fromProcent(preferences.getFloat(TOP_PREFERENCE, 0), height);
		float right = Preview.fromProcent(preferences.getFloat(RIGHT_PREFERENCE, width), width);
		float bottom =  Preview.fromProcent(preferences.getFloat(BOTTOM_PREFERENCE, height), height);
		left = Math.max(left, 0);
		top = Math.max(top, 0);
		right = Math.min(right, width);
		bottom = Math.min(bottom, height);
		// After clamping to the frame, an inverted pair collapses to a zero-size edge instead of a
		// negative size.
		left = Math.min(left, right);
		top = Math.min(top, bottom);
		right = Math.max(right, left);
		bottom = Math.max(bottom, top);
		
		RectF region = null;
		// Mirroring reflects both x edges about the frame's center and swaps them so that left
		// stays below right. For example, 100 and 300 in a 640-wide frame become 540 and 340,
		// giving RectF(340, top, 540, bottom).
		if (mirror) {
			left = (width - (left)); 
			right = (width - (right));
			region = new RectF(right, top, left, bottom);
		} else {
			region = new RectF(left, top, right, bottom);
		}
		
		return region;
	}
	
	private static float toProcent(float value, float all) {
		// This is float division, so an all of zero yields Infinity or NaN rather than an
		// exception.
		return ((value / all) * 100.0f);
	}
	
	private static float fromProcent(float percent, float all) {
		// Inverse of toProcent: 25 of 400 gives 100.
		return ((percent * all) / 100.0f);
	}

	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		
		float x = event.getX();
		float y = event.getY();
		
		// Only touches on the container are handled; any other view gets false.
		switch(v.getId()) {
		case R.id.selector_container:
			// The gesture detector sees only events inside the rectangle, so only a double tap
			// there resets the region. When onDoubleTap returns true on the second press, the hit
			// test below is skipped.
			mTouchRect.set(mRectangle.getLeft(), mRectangle.getTop(), mRectangle.getRight(), mRectangle.getBottom());
			if (mTouchRect.contains((int)x, (int)y)) {
				if (mGestureDetector.onTouchEvent(event)) {
					break;
				}
			}
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				// The hit test order is left handle, right handle, then rectangle, so a handle
				// wins where it overlaps the rectangle.
				mTouchRect.set(mCursorLeft.getLeft(), mCursorLeft.getTop(), mCursorLeft.getRight(), mCursorLeft.getBottom());
				
				if (mTouchRect.contains((int)x, (int)y)) {
					mElement = LEFT;
					mCursorLeft.setPressed(true);
					
					handled = true;
					break;
				}
				
				mTouchRect.set(mCursorRight.getLeft(), mCursorRight.getTop(), mCursorRight.getRight(), mCursorRight.getBottom());
				
				if (mTouchRect.contains((int)x, (int)y)) {
					mElement = RIGHT;
					mCursorRight.setPressed(true);
					
					handled = true;
					break;
				}
				
				mTouchRect.set(mRectangle.getLeft(), mRectangle.getTop(), mRectangle.getRight(), mRectangle.getBottom());
				
				if (mTouchRect.contains((int)x, (int)y)) {
					mElement = RECT;
					
					handled = true;
					break;
				}
				
				// A down outside every element still returns true, so the container keeps
				// receiving the rest of the gesture; mElement stays NONE from the last up, so the
				// moves do nothing.
				handled = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mElement = NONE;
				mCursorLeft.setPressed(false);
				mCursorRight.setPressed(false);
				mRectangle.setPressed(false);
				handled = true;
				break;
			case MotionEvent.ACTION_MOVE:
				switch(mElement) {
				case LEFT:
					this.moveCursor(mCursorLeft, x, y, mCursorRight, RIGHT);
					handled = true;
					break;
				case RIGHT:
					this.moveCursor(mCursorRight, x, y, mCursorLeft, LEFT);
					handled = true;
					break;
				case RECT:
					// The rectangle shows as pressed only once it actually moves, not on the down.
					mRectangle.setPressed(true);
					this.moveRectangle(x, y);
					handled = true;
					break;
				}
				break;
			}
			
			break;
		}
		
		
		return handled;
	}
	
	/**
	 * Centers cursor on (x, y), clamps it inside the container and, when compare is given, keeps
	 * it on the correct side of that handle. Then it moves the rectangle side that relation names
	 * and records the rectangle size in mWidth and mHeight.
	 */
	private void moveCursor(ImageView cursor, float x, float y, ImageView compare, int relation) {
		
		float top = 0;
		float bottom = mContainer.getMeasuredHeight() - cursor.getMeasuredHeight();
		float left = 0;
		float right = mContainer.getMeasuredWidth() - cursor.getMeasuredWidth();
				
		// These steps scale the point to a 0..1 fraction and straight back, so screenX and screenY
		// equal x and y up to float rounding.
		float screenTop =  1 - ((1f / mContainer.getMeasuredHeight()) * y);
    	float screenLeft = (1f / mContainer.getMeasuredWidth()) * x;
    	
    	float screenY = (1 - screenTop) * mContainer.getMeasuredHeight();
    	float screenX = screenLeft * mContainer.getMeasuredWidth();
    	
    	// Shifts by the container's position in its parent minus its padding, and by half the
    	// handle size so the handle centers on the point; the half size is already integer-divided
    	// before floor.
    	x = (float)(mContainer.getLeft() + screenX - Math.floor(cursor.getMeasuredWidth() / 2) - mContainer.getPaddingLeft());
    	y = (float)(mContainer.getTop() + screenY - Math.floor(cursor.getMeasuredHeight() / 2) - mContainer.getPaddingTop());
		
		// Keeps the whole handle inside the container: the left margin runs from 0 to the
		// container width minus the handle width.
		x = Math.min(Math.max(x, left), right);
		y = Math.min(Math.max(y, top), bottom);
		
		if (compare != null) {
			float compareX, compareY;
			
			// For LEFT (right handle moving), its corner stays at or past the left handle's far
			// edge. For RIGHT (left handle moving), it stays at least one right-handle size before
			// the right handle's origin, so the handles can't cross.
			switch (relation) {
			case LEFT:
				compareX = compare.getLeft();
				compareY = compare.getTop();
				compareX += compare.getMeasuredWidth();
				compareY += compare.getMeasuredHeight();
				x = Math.max(x, compareX);
				y = Math.max(y, compareY);
				break;
			case RIGHT:
				compareX = compare.getLeft();
				compareY = compare.getTop();
				compareX -= compare.getMeasuredWidth();
				compareY -= compare.getMeasuredHeight();
				x = Math.min(x, compareX);
				y = Math.min(y, compareY);
				break;
			}
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cursor.getLayoutParams();
        params.leftMargin = (int)x;
        params.topMargin = (int)y;
        
        cursor.setLayoutParams(params);
        
        params = (RelativeLayout.LayoutParams)mRectangle.getLayoutParams();
        
		// For LEFT, the right and bottom margins are set so the rectangle ends at the right
		// handle's far edge. For RIGHT, the left and top margins are set to the left handle's
		// corner.
		switch (relation) {
		case LEFT:
			params.rightMargin = (int)(mContainer.getMeasuredWidth() - x) - mCursorRight.getMeasuredWidth();
			params.bottomMargin = (int)(mContainer.getMeasuredHeight() - y) - mCursorRight.getMeasuredHeight();
			break;
		case RIGHT:
			params.leftMargin = (int)x;
			params.topMargin = (int)y;
			break;
		}
		
		mRectangle.setLayoutParams(params);
		// For example, a container 400 wide with left margin 100 and right margin 80 gives an
		// mWidth of 220.
		mWidth = mContainer.getMeasuredWidth() - (params.leftMargin + params.rightMargin);
		mHeight = mContainer.getMeasuredHeight() - (params.topMargin + params.bottomMargin);
	}
	
	/**
	 * Drags the rectangle so its center follows the touch, keeping its size from mWidth and
	 * mHeight, then moves both handles onto its corners.
	 */
	private void moveRectangle(float x, float y) {
		
		float top = 0;
		// The bounds use the rectangle's measured size from the last layout pass.
		float bottom = mContainer.getMeasuredHeight() - mRectangle.getMeasuredHeight();
		float left = 0;
		float right = mContainer.getMeasuredWidth() - mRectangle.getMeasuredWidth();
				
		float screenTop =  1 - ((1f / mContainer.getMeasuredHeight()) * y);
    	float screenLeft = (1f / mContainer.getMeasuredWidth()) * x;
    	
    	float screenY = (1 - screenTop) * mContainer.getMeasuredHeight();
    	float screenX = screenLeft * mContainer.getMeasuredWidth();
    	
    	x = (float)(mContainer.getLeft() + screenX - Math.floor(mRectangle.getMeasuredWidth() / 2) - mContainer.getPaddingLeft());
    	y = (float)(mContainer.getTop() + screenY - Math.floor(mRectangle.getMeasuredHeight() / 2) - mContainer.getPaddingTop());
		
		x = Math.min(Math.max(x, left), right);
		y = Math.min(Math.max(y, top), bottom);
		
		// The right and bottom margins come from the stored size, so the rectangle keeps its size
		// as its left and top change. For example, container 400, x 50 and mWidth 220 give a right
		// margin of 130.
		float rightMargin = (mContainer.getMeasuredWidth() - x) - mWidth;
		float bottomMargin = (mContainer.getMeasuredHeight() - y) - mHeight;
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mRectangle.getLayoutParams();
        params.leftMargin = (int)x;
        params.topMargin = (int)y;
        params.rightMargin = (int)rightMargin;
        params.bottomMargin = (int)bottomMargin;
        
        mRectangle.setLayoutParams(params);
        
        params = (RelativeLayout.LayoutParams)mCursorLeft.getLayoutParams();
        params.leftMargin = (int)x;
        params.topMargin = (int)y;
        mCursorLeft.setLayoutParams(params);
        
        params = (RelativeLayout.LayoutParams)mCursorRight.getLayoutParams();
        // Aligns the right handle's far edge with the rectangle's far edge.
        params.leftMargin = (int)(x + mRectangle.getMeasuredWidth()) - mCursorRight.getMeasuredWidth();
        params.topMargin = (int)(y + mRectangle.getMeasuredHeight()) - mCursorRight.getMeasuredHeight();
        mCursorRight.setLayoutParams(params);
	}

	/**
	 * Returning false leaves down events inside the rectangle unconsumed, so onTouch still runs
	 * its hit test for them.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
		
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	/**
	 * The corner points are clamped in moveCursor, which puts the handles at the container's
	 * corners and stretches the rectangle over the whole container.
	 */
	public boolean onDoubleTap(MotionEvent e) {
		this.moveCursor(mCursorLeft, 0, 0, null, RIGHT);
		this.moveCursor(mCursorRight, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight(), null, LEFT);
		
		return true;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	
	/**
	 * Window callback for a ready preview: it hides the wait view and only now attaches the touch
	 * listener; the arguments are not used here.
	 */
	public void onCreate(boolean lockSupported, boolean lock, int compensation,
			float step, int min, int max) {
		mWait.setVisibility(View.GONE);
		mContainer.setOnTouchListener(this);
	}

	/**
	 * Finishes only when the window asks for an exit.
	 */
	public void onDestroy(boolean exit) {
		if (exit) {
			this.finish();
		}
	}
}
