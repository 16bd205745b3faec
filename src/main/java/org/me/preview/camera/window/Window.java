package org.me.preview.camera.window;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.me.constant.Constant;
import org.me.preference.PreferenceLoader;
import org.me.preview.camera.PreviewFormat;

/**
 * Live preview of the camera chosen by camera_number, at the stored preview_size and with the
 * stored exposure_compensation and exposure_lock applied. The camera is opened when the surface
 * is created and released when it is destroyed.
 */
public class Window extends SurfaceView implements Constant, SurfaceHolder.Callback {

	/**
	 * onCreate comes once the preview runs, with the camera's exposure values; onDestroy(true)
	 * when the camera can't be opened, onDestroy(false) when the surface goes away.
	 */
	public interface RendewrInterface {
		public void onCreate(boolean lockSupported, boolean lock, int compensation, float step, int min, int max);

		public void onDestroy(boolean exit);
	}

	private RendewrInterface mCallback = null;
	private Activity mActivity = null;
	private Camera mCamera = null;

	public Window(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setCallback(RendewrInterface callback) {
		mCallback = callback;
	}

	/**
	 * The activity's display rotation turns the preview upright.
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Returns the lock the camera holds afterwards: false while no camera runs or the camera
	 * has no exposure lock.
	 */
	public boolean setLock(boolean lock) {
		boolean applied = false;
		if (mCamera != null) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				if (parameters.isAutoExposureLockSupported()) {
					parameters.setAutoExposureLock(lock);
					mCamera.setParameters(parameters);
				}
				applied = mCamera.getParameters().getAutoExposureLock();
			} catch (RuntimeException e) {
				Log.d(MOTION_DETECTOR, "Cant Set Exposure Lock " + e.getLocalizedMessage());
			}
		}
		return applied;
	}

	public void setCompensation(int compensation) {
		if (mCamera != null) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setExposureCompensation(compensation);
				mCamera.setParameters(parameters);
			} catch (RuntimeException e) {
				Log.d(MOTION_DETECTOR, "Cant Set Exposure Compensation " + e.getLocalizedMessage());
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		SharedPreferences preferences = PreferenceLoader.getDefaultSharedPreferences(getContext());
		Camera.Parameters parameters = null;
		try {
			int number = Integer.valueOf(preferences.getString("camera_number", "0"));
			mCamera = Camera.open(number);
			parameters = mCamera.getParameters();
			// A stored size the camera doesn't offer is left out.
			PreviewFormat format = PreviewFormat.deserialize(preferences.getString("preview_size", null));
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				if (new PreviewFormat(size.width, size.height).equals(format)) {
					parameters.setPreviewSize(format.width, format.height);
				}
			}
			int min = parameters.getMinExposureCompensation();
			int max = parameters.getMaxExposureCompensation();
			if (min != 0 && max != 0) {
				parameters.setExposureCompensation(Math.min(Math.max(preferences.getInt("exposure_compensation", 0), min), max));
			}
			if (parameters.isAutoExposureLockSupported()) {
				parameters.setAutoExposureLock(preferences.getBoolean("exposure_lock", false));
			}
			mCamera.setParameters(parameters);
			if (mActivity != null) {
				mCamera.setDisplayOrientation(getOrientation(number));
			}
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			parameters = mCamera.getParameters();
		} catch (Exception e) {
			Log.d(MOTION_DETECTOR, "Cant Start Preview " + e.getLocalizedMessage());
			releaseCamera();
			if (mCallback != null) {
				mCallback.onDestroy(true);
			}
			return;
		}
		if (mCallback != null) {
			mCallback.onCreate(parameters.isAutoExposureLockSupported(), parameters.getAutoExposureLock(), parameters.getExposureCompensation(), parameters.getExposureCompensationStep(), parameters.getMinExposureCompensation(), parameters.getMaxExposureCompensation());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
		if (mCallback != null) {
			mCallback.onDestroy(false);
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * The usual rule: the sensor's mounting angle against the display's rotation, mirrored for
	 * a front camera. A back camera at 90 on a display turned by 90 gives 0.
	 */
	private int getOrientation(int number) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(number, info);
		int degrees = 0;
		switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}
}
