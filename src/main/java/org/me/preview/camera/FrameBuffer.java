package org.me.preview.camera;

import android.graphics.Rect;

/**
 * The current preview frame: NV21 bytes of a fixed size, handed to the frame saver. The bytes are
 * the camera's own array, valid while the frame is processed.
 */
public class FrameBuffer {

	private final int mWidth;
	private final int mHeight;
	// Whole frame, the area YuvImage compresses
	private final Rect mRect;
	private byte[] mFrame = null;

	public FrameBuffer(int width, int height) {
		mWidth = width;
		mHeight = height;
		mRect = new Rect(0, 0, width, height);
	}

	public void setFrame(byte[] frame) {
		mFrame = frame;
	}

	public byte[] getFrame() {
		return mFrame;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public Rect getRect() {
		return mRect;
	}
}
