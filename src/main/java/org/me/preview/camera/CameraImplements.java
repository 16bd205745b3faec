package org.me.preview.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;

import org.me.constant.Constant;

/**
 * Static camera and device queries for the settings screens.
 */
public class CameraImplements implements Constant {

	public static boolean isMultiCamera() {
		return Camera.getNumberOfCameras() > 1;
	}

	/**
	 * Large and extra large screens count as tablets.
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Opens the camera only to read its preview sizes, and releases it at once. The stored size is
	 * the default; with none stored, the camera's current size is. Null when the camera can't be
	 * opened, for example while the detector holds it.
	 */
	public static SupportedSizes getSupportedSizes(Context context, int camera, String previewSize) {
		SupportedSizes sizes = null;
		Camera device = null;
		try {
			device = Camera.open(camera);
			Camera.Parameters parameters = device.getParameters();
			sizes = new SupportedSizes();
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				sizes.add(new PreviewFormat(size.width, size.height));
			}
			PreviewFormat format = PreviewFormat.deserialize(previewSize);
			if (format == null) {
				Camera.Size size = parameters.getPreviewSize();
				format = new PreviewFormat(size.width, size.height);
			}
			sizes.setDefault(format);
		} catch (RuntimeException e) {
			Log.d(MOTION_DETECTOR, "Cant Read Preview Sizes " + e.getLocalizedMessage());
			sizes = null;
		} finally {
			if (device != null) {
				device.release();
			}
		}
		return sizes;
	}
}
