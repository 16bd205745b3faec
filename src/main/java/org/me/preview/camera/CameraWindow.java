package org.me.preview.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.me.constant.Constant;
import org.me.core.Movement;
import org.me.core.StorageMonitor;
import org.me.floating.FloatingScreen;
import org.me.http.server.HttpDocument;
import org.me.http.server.HttpServer;
import org.me.media.FrameSaver;
import org.me.options.widget.DetectionPreference;
import org.me.preference.PreferenceLoader;
import org.alvivel.detector.R;

/**
 * The engine's camera and frame loop. The camera runs on its own thread, so its preview frames
 * arrive there. Each frame goes through the detector and the trigger rules, an event starts a
 * sequence of saved frames, and the same frames feed the HTTP preview and the floating window.
 * The settings are read once, from the active profile, when the window opens.
 */
public class CameraWindow implements Constant, Camera.PreviewCallback, Camera.AutoFocusCallback, HttpServer.ProcessorCallback, FloatingScreen.FloatingScreenCallback, StorageMonitor.StorageInterface {

	public interface CameraCallback {
		// Main thread: true once the camera runs, false when it has closed or could not open
		public void onCameraChange(boolean open);
		// Detection begins, after the start delay
		public void onDetectionBegin();
		// An event, its time in ms and the threshold in use
		public void onEvent(long time, int threshold);
		// A frame was saved in this file
		public void onFrameSaved(String path);
	}

	// Level and event count polled by Main
	private static volatile int mPercent = 0;
	private static volatile int mEvents = 0;

	private final Context mContext;
	private final CameraCallback mCallback;
	private final SharedPreferences mPreferences;
	private final Handler mMain = new Handler(Looper.getMainLooper());

	// Camera thread
	private HandlerThread mThread = null;
	private Handler mHandler = null;
	private Camera mCamera = null;
	private SurfaceTexture mTexture = null;
	private int mCameraId;
	private boolean mFront = false;
	private int mOrientation = 0;
	private boolean mContinuousFocus = false;
	private int mWidth = 0, mHeight = 0;
	private FrameBuffer mBuffer;
	// Detector reference, one int a pixel
	private int[] mReference;

	private DetectorInterface mDetector;
	private Movement mMovement = null;
	private StorageMonitor mStorageMonitor = null;
	private volatile boolean mStorage = true;

	// Rules, times in ms of SystemClock.elapsedRealtime()
	private long mBegin;
	private boolean mDetecting = false;
	private int mTrigger;
	private long mTriggerExpire;
	private long mTriggerSuppresion;
	private int mTriggerCount = 0;
	private boolean mCounted = false;
	private long mTriggerFirst, mTriggerLast;
	private int mSuppresion;
	private int mSuppress = 0;
	private long mWait;
	private boolean mEvent = false;
	private long mLastEvent;

	// Frame saving, a sequence of mFrameTotal frames
	private FrameSaver mSaver = null;
	private boolean mSave = false, mIndexGallery = false;
	private int mFrames;
	private long mLapse, mLapseTime;
	private int mFrameCount = 0, mFrameTotal = 0;

	// Previews
	private HttpDocument mServer = null;
	private volatile boolean mRequest = false;
	private volatile byte[] mJpeg = null;
	private final ByteArrayOutputStream mStream = new ByteArrayOutputStream();
	private Bitmap mBitmap = null;
	private boolean mDisplay = false;
	private volatile FloatingScreen mFloating = null;
	private volatile boolean mShowing = false;

	public CameraWindow(Context context, CameraCallback callback) {
		mContext = context;
		mCallback = callback;
		mPreferences = PreferenceLoader.getDefaultSharedPreferences(context);
	}

	public static int getPercent() {
		return mPercent;
	}

	public static int getEvents() {
		return mEvents;
	}

	public static void clearEvents() {
		mEvents = 0;
	}

	// The frame of the current sequence that is being saved, counted from 1
	public boolean isFirstFrame() {
		return mFrameCount == 1;
	}

	public int getFrameCount() {
		return mFrameCount;
	}

	public int getFrameTotal() {
		return mFrameTotal;
	}

	public boolean isLastFrames() {
		return mFrameCount >= mFrameTotal;
	}

	/**
	 * Main thread: reads the settings, starts the detector and the helpers, and opens the camera
	 * on its own thread. The callback's onCameraChange tells the outcome.
	 */
	public void open() {
		mCameraId = getNumber("camera_number", "0");
		// The level bar shows waiting until the start delay has passed
		mPercent = DetectionPreference.INDETERMIN;
		mBegin = SystemClock.elapsedRealtime() + getNumber("start_delay", "10") * 1000L;
		mTrigger = getNumber("selectTrigger", "1");
		mTriggerExpire = getNumber("triggerExpire", "5") * 1000L;
		mTriggerSuppresion = mPreferences.getInt("triggerSuppresion", 0);
		mSuppresion = mPreferences.getInt("sepresion_value", 0);
		mWait = getNumber("wait_next", "0") * 1000L;

		if (mPreferences.getBoolean("use_hardware", false)) {
			mDetector = new MotionDetectionHardware(mContext);
		} else {
			mDetector = new MotionDetection(mContext);
		}
		mDetector.setThreshold(mPreferences.getInt("threshold_value", 20));
		mDetector.setFilter(mPreferences.getBoolean("filter_mode", false));
		mDetector.setSector(mPreferences.getInt("detector_setcor_count", 2));
		mDetector.onCreate();

		if (mPreferences.getBoolean("movement_suspend", false)) {
			mMovement = new Movement(null);
			mMovement.enable(mContext);
		}

		mSave = mPreferences.getBoolean("save_frame", false);
		mDisplay = mPreferences.getBoolean("preview_display", false);
		final boolean http = mPreferences.getBoolean("preview_frame", false);
		if (mSave || http || mDisplay) {
			mIndexGallery = mPreferences.getBoolean("index_galery", false);
			// The previews are always drawn upright, so rotation is prepared for them
			mSaver = new FrameSaver(mContext, mPreferences.getBoolean("in_print", false), mPreferences.getBoolean("do_rotate", false), http || mDisplay,
					mPreferences.getBoolean("do_exif", false), mIndexGallery, getNumber("image_quality", "75"), mPreferences.getString("custom_format", null));
		}
		if (mSave) {
			mFrames = getNumber("frame_count", "1");
			mLapse = getNumber("time_lapse", "0") * 1000L;
			mStorage = true;
			mStorageMonitor = new StorageMonitor(mSaver.getFolder(), this, mPreferences.getInt("protect_storage", 0));
			mStorageMonitor.registerReceiver(mContext);
		}
		if (http) {
			mServer = new HttpDocument(this);
			if (!mServer.begin(getNumber("preview_frame_port", "8080"))) {
				Log.d(MOTION_DETECTOR, "Preview Server Not Started");
			}
		}

		mThread = new HandlerThread("Camera Window");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final boolean open = openCamera();
				mMain.post(new Runnable() {
					@Override
					public void run() {
						// A camera that failed to open is closed like a stopped one
						if (open) {
							mCallback.onCameraChange(true);
						} else {
							close();
						}
					}
				});
			}
		});
	}

	/**
	 * Main thread: stops the helpers and releases the camera on its thread, then reports
	 * onCameraChange(false). Later calls do nothing.
	 */
	public void close() {
		if (mThread != null) {
			if (mMovement != null) {
				mMovement.disable();
			}
			if (mStorageMonitor != null) {
				mStorageMonitor.unregisterReceiver(mContext);
			}
			if (mServer != null) {
				mServer.end();
			}
			if (mFloating != null) {
				mFloating.hideFloating();
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					closeCamera();
					Looper.myLooper().quit();
					mMain.post(new Runnable() {
						@Override
						public void run() {
							mDetector.onDestroy();
							mPercent = 0;
							mCallback.onCameraChange(false);
						}
					});
				}
			});
			mThread = null;
		}
	}

	// Threshold and filter from the threshold dialog, the sector count as stored with them
	public void setTreshold(final int threshold, final boolean filter) {
		post(new Runnable() {
			@Override
			public void run() {
				mDetector.setThreshold(threshold);
				mDetector.setFilter(filter);
				mDetector.setSector(mPreferences.getInt("detector_setcor_count", 2));
			}
		});
	}

	// Seconds between events, also for the wait that already runs
	public void setWait(final int seconds) {
		post(new Runnable() {
			@Override
			public void run() {
				mWait = seconds * 1000L;
			}
		});
	}

	// One autofocus
	public void focus() {
		post(new Runnable() {
			@Override
			public void run() {
				if (mCamera != null) {
					try {
						mCamera.autoFocus(CameraWindow.this);
					} catch (RuntimeException e) {
						Log.d(MOTION_DETECTOR, "Cant Focus " + e.getLocalizedMessage());
					}
				}
			}
		});
	}

	/**
	 * Main thread: shows the floating preview, when preview_display is on and overlays are
	 * allowed, or hides it.
	 */
	public void setPreview(boolean show) {
		if (mThread != null) {
			if (show) {
				if (mDisplay && FloatingScreen.canOverlay(mContext)) {
					if (mFloating == null) {
						mFloating = new FloatingScreen(mContext, this);
					}
					mFloating.showFloating();
				}
			} else if (mFloating != null) {
				mFloating.hideFloating();
			}
		}
	}

	private void post(Runnable runnable) {
		if (mThread != null) {
			mHandler.post(runnable);
		}
	}

	private boolean openCamera() {
		try {
			mCamera = Camera.open(mCameraId);
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraId, info);
			// The front camera's picture is mirrored, and so is the region
			mFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			mOrientation = info.orientation;
			setParameters();
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			mWidth = size.width;
			mHeight = size.height;
			mBuffer = new FrameBuffer(mWidth, mHeight);
			mReference = new int[mWidth * mHeight];
			if (mSaver != null) {
				mSaver.prepareFrame(mContext, mWidth, mHeight, mOrientation);
			}
			if (mServer != null || mDisplay) {
				mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			}
			// Nothing shows the preview, an off-screen texture takes it
			mTexture = new SurfaceTexture(0);
			mCamera.setPreviewTexture(mTexture);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
			return true;
		} catch (Exception e) {
			Log.d(MOTION_DETECTOR, "Cant Open Camera " + e.getLocalizedMessage());
			closeCamera();
			return false;
		}
	}

	private void setParameters() {
		Camera.Parameters parameters = mCamera.getParameters();
		PreviewFormat format = PreviewFormat.deserialize(mPreferences.getString("preview_size", null));
		if (format != null) {
			parameters.setPreviewSize(format.width, format.height);
		}
		parameters.setPreviewFormat(ImageFormat.NV21);
		final int min = parameters.getMinExposureCompensation();
		final int max = parameters.getMaxExposureCompensation();
		// Compensation exists only where both ends of the range are set, as on the exposure screen
		if (min != 0 && max != 0) {
			parameters.setExposureCompensation(Math.min(Math.max(mPreferences.getInt("exposure_compensation", 0), min), max));
		}
		if (parameters.isAutoExposureLockSupported()) {
			parameters.setAutoExposureLock(mPreferences.getBoolean("exposure_lock", false));
		}
		List<String> modes = parameters.getSupportedFocusModes();
		if (modes != null) {
			if (mPreferences.getBoolean("preview_auto_focus", false) && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				mContinuousFocus = true;
			} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}
		try {
			mCamera.setParameters(parameters);
		} catch (RuntimeException e) {
			// The camera keeps its own settings
			Log.d(MOTION_DETECTOR, "Cant Set Camera Parameters " + e.getLocalizedMessage());
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		if (mTexture != null) {
			mTexture.release();
			mTexture = null;
		}
		if (mSaver != null) {
			mSaver.freeFrame();
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// An NV21 frame holds one and a half bytes a pixel
		if (data == null || data.length < mWidth * mHeight * 3 / 2) {
			return;
		}
		final long now = SystemClock.elapsedRealtime();
		mBuffer.setFrame(data);
		if (now < mBegin) {
			mPercent = DetectionPreference.INDETERMIN;
		} else {
			if (!mDetecting) {
				mDetecting = true;
				mSuppress = mSuppresion;
				mLapseTime = now;
				mCallback.onDetectionBegin();
			}
			if (isEvent(data, now)) {
				mEvent = true;
				mLastEvent = now;
				mSuppress = mSuppresion;
				++mEvents;
				mCallback.onEvent(System.currentTimeMillis(), mDetector.getThreshold());
				// An event while a sequence is saved goes into that sequence
				if (mSave && mFrameTotal == 0) {
					mFrameTotal = mFrames;
				}
			}
			saveFrame(now);
		}
		showFrame();
	}

	/**
	 * The detector runs on every frame, so its reference stays fresh; its motion counts towards
	 * the trigger only outside the suppression, the movement and the wait.
	 */
	private boolean isEvent(byte[] data, long now) {
		final boolean motion = mDetector.isMotion(data, mReference, mWidth, mHeight, mFront);
		mPercent = mDetector.getPercent();
		if (mSuppress > 0) {
			--mSuppress;
			return false;
		}
		if (!motion || (mMovement != null && mMovement.isMovement())) {
			return false;
		}
		if (mEvent && now - mLastEvent < mWait) {
			return false;
		}
		// The least time between two counted motion frames
		if (mCounted && now - mTriggerLast < mTriggerSuppresion) {
			return false;
		}
		// The counted frames must all come within the trigger time
		if (mTriggerCount > 0 && now - mTriggerFirst > mTriggerExpire) {
			mTriggerCount = 0;
		}
		if (mTriggerCount == 0) {
			mTriggerFirst = now;
		}
		mCounted = true;
		mTriggerLast = now;
		if (++mTriggerCount < mTrigger) {
			return false;
		}
		mTriggerCount = 0;
		return true;
	}

	/**
	 * Saves the next frame of a running sequence, or a time-lapse frame (a sequence of one) when
	 * its period has passed since the last saved frame.
	 */
	private void saveFrame(long now) {
		if (mSave) {
			if (mFrameTotal == 0 && mLapse > 0 && now - mLapseTime >= mLapse) {
				mFrameTotal = 1;
			}
			if (mFrameTotal > 0) {
				++mFrameCount;
				// Storage protection stops the saving, the sequence runs on
				if (mStorage) {
					String path = mSaver.saveFrame(mContext, System.currentTimeMillis(), mBuffer, this, mIndexGallery);
					if (path != null) {
						mCallback.onFrameSaved(path);
					}
				}
				mLapseTime = now;
				if (isLastFrames()) {
					mFrameCount = 0;
					mFrameTotal = 0;
				}
			}
		}
	}

	// Renders the frame for a pending HTTP request and for the floating window
	private void showFrame() {
		final boolean request = mRequest;
		if (request || mShowing) {
			try {
				mStream.reset();
				Bitmap bitmap = mSaver.renderFrame(mBuffer, mBitmap, this, mStream, true, request);
				if (request) {
					mRequest = false;
					mJpeg = mStream.toByteArray();
				}
				if (mShowing) {
					mFloating.surfaceDraw(bitmap);
				}
			} catch (Exception e) {
				Log.d(MOTION_DETECTOR, "Cant Render Frame", e);
			} catch (UnsatisfiedLinkError e) {
				Log.d(MOTION_DETECTOR, "Cant Render Frame", e);
			}
		}
	}

	private int getNumber(String key, String defaultValue) {
		try {
			return Integer.parseInt(mPreferences.getString(key, defaultValue));
		} catch (NumberFormatException e) {
			return Integer.parseInt(defaultValue);
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Continuous focus goes on after the single one
		if (mContinuousFocus) {
			camera.cancelAutoFocus();
		}
	}

	// HTTP server thread: the next frame is rendered as JPEG
	@Override
	public void onRequestFrame() {
		mJpeg = null;
		mRequest = true;
	}

	@Override
	public byte[] onGetFrame() {
		return mJpeg;
	}

	@Override
	public void onShowing(boolean showing) {
		mShowing = showing;
	}

	@Override
	public void onCancel() {
		mFloating.hideFloating();
	}

	@Override
	public void onOneCLick() {
		focus();
	}

	@Override
	public void onLowStaorage() {
		mStorage = false;
		Toast.makeText(mContext, R.string.storage_is_low, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onOkStaorage() {
		mStorage = true;
	}
}
