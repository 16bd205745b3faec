/*
 * A SurfaceView that paints a bitmap stretched to fill its RGBA_8888 surface. It registers itself
 * as its holder's callback. On creation it clears the surface to black and then notifies the
 * WindowCallback, and on destruction it notifies the callback again; size changes are ignored.
 * surfaceDraw locks the canvas, scales the bitmap with one reused Matrix and Paint, and posts the
 * frame.
 */
package org.ixvolin.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.me.constant.Constant;

public final class WindowView extends SurfaceView implements Constant, SurfaceHolder.Callback {
	/**
	 * Stays null until setInterface is called; surface events arriving before that are not
	 * forwarded.
	 */
	private WindowCallback mInteract = null;
	private final Context mContext;
	private final SurfaceHolder mSurface;
	private final Matrix mMatrix = new Matrix();
	private final Paint mPaint = new Paint();
	
	public WindowView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		mSurface = getHolder();
		mSurface.addCallback(this);
		mSurface.setFormat(PixelFormat.RGBA_8888);
		
		/* pogranie grafiki */
		mPaint.setAntiAlias(false);
		// Filtering, dithering and anti-aliasing are all off, so a scaled bitmap is drawn with
		// sharp, unsmoothed pixels.
		mPaint.setFilterBitmap(false);
		mPaint.setDither(false);
	}
	
	public void setInterface(WindowCallback interact) {
		mInteract = interact;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceClear();
		
		if (mInteract != null)
			mInteract.onCreated(mContext);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mInteract != null)
			mInteract.onDestroyed(mContext);
	}
	
	/* fills the surface with black */
	public void surfaceClear() {
		Canvas canvas = null;
		
		try {
			// lockCanvas returns null when the surface is not available, and then nothing is drawn
			// or posted.
			if ((canvas = mSurface.lockCanvas()) != null)
				canvas.drawColor(Color.BLACK);
		} finally {
			if (canvas != null)
				mSurface.unlockCanvasAndPost(canvas);
		}
	}
	
	public void surfaceDraw(Bitmap bitmap) {
		Canvas canvas = null;
		
		try {
			canvas = mSurface.lockCanvas();
			
			// Serialises use of the shared mMatrix and mPaint between concurrent draws.
			synchronized (mSurface) {
				if (canvas != null && bitmap != null) {
					canvas.drawColor(Color.BLACK);
					mMatrix.reset();
					// The two axes are scaled independently, so aspect ratio is not kept. For
					// example, a 320x240 bitmap on a 480x480 canvas is scaled by 1.5 across and 2
					// down.
					mMatrix.postScale((float) canvas.getWidth() / bitmap.getWidth(), (float) canvas.getHeight() / bitmap.getHeight());
					canvas.drawBitmap(bitmap, mMatrix, mPaint);
				}
			}
			
		} finally {
			// A canvas is posted only when it was actually locked, and a null bitmap still posts
			// the locked canvas unchanged.
			if (canvas != null)
				mSurface.unlockCanvasAndPost(canvas);
		}
	}
}
