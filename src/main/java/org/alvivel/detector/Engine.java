package org.alvivel.detector;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.me.constant.Constant;
import org.me.core.Feedback;
import org.me.core.RemeinOnline;
import org.me.database.EventStorage;
import org.me.notyfication.NotyficationIcon;
import org.me.preference.PreferenceLoader;
import org.me.preview.camera.CameraWindow;

/**
 * The detection service. The service intent toggles it: a stopped engine starts with the active
 * profile's settings, a running one stops. While it runs it holds the camera (CameraWindow), shows
 * the notification and does what the settings ask on each event. Every change of state is
 * broadcast, so Active's receiver can update the screens.
 */
public class Engine extends Service implements Constant, CameraWindow.CameraCallback {

	// States: running, stopped, and changing (the camera opens or closes)
	public static final int RUNNING = 1;
	public static final int STOPPED = 2;
	public static final int CHANGING = 3;

	private static volatile int mState = STOPPED;

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private CameraWindow mWindow = null;
	private boolean mStopping = false;
	private Feedback mFeedback = null;
	private EventStorage mStorage = null;
	private volatile MediaPlayer mPlayer = null;
	private int mVolume = -1;
	private boolean mOnline = false;

	private boolean mSignal, mLoop, mMaxVolume, mBroadcast;
	private String mSound;
	private boolean mUpload, mPost, mMail;

	public static boolean isWorking() {
		return mState != STOPPED;
	}

	public static int getState() {
		return mState;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (Active.SERVICE_ACTION.equals(action)) {
			// A change that is still going on is not interrupted
			if (mState == STOPPED) {
				begin(intent.getExtras());
			} else if (mState == RUNNING) {
				end();
			}
		} else if (mState == RUNNING) {
			if (Active.PREVIEW_ACTION.equals(action)) {
				mWindow.setPreview(true);
			} else if (Active.PREVIEW_OFF_ACTION.equals(action)) {
				mWindow.setPreview(false);
			} else if (Active.FOCUS_ACTION.equals(action)) {
				mWindow.focus();
			} else if (Active.PAUSE_ACTION.equals(action)) {
				if (mPlayer != null && mPlayer.isPlaying()) {
					mPlayer.pause();
				}
			} else if (Active.TRESHOLD_ACTION.equals(action)) {
				mWindow.setTreshold(intent.getIntExtra(Active.TRESHOLD_EXTRA, 20), intent.getBooleanExtra(Active.FILTER_EXTRA, false));
			} else if (Active.WAIT_ACTION.equals(action)) {
				mWindow.setWait(intent.getIntExtra(Active.WAIT_EXTRA, 0));
			}
		}
		// An intent that reached a stopped engine leaves nothing running
		if (mState == STOPPED) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mState != STOPPED) {
			end();
		}
	}

	private void begin(Bundle extras) {
		setState(CHANGING);
		mStopping = false;
		// An ON naming a profile runs with it until the engine stops
		final String profile = extras != null ? extras.getString(Active.PROFILE_EXTRA) : null;
		if (profile != null) {
			((Global) getApplication()).setTempraryProfile(profile);
		}
		final SharedPreferences preferences = PreferenceLoader.getDefaultSharedPreferences(this);

		if (preferences.getBoolean("save_logs", false)) {
			mStorage = new EventStorage(this);
			mStorage.onCreate();
			if (preferences.getBoolean("delete_on_start", false)) {
				mStorage.deleteAll();
			}
		}
		mSignal = preferences.getBoolean("play_signal", false);
		mSound = preferences.getString("signal_sound", null);
		mLoop = preferences.getBoolean("loop_player", false);
		mMaxVolume = preferences.getBoolean("max_volume", false);
		mBroadcast = preferences.getBoolean("send_broadcast", false);
		// Frames go to the senders only when they are saved
		final boolean save = preferences.getBoolean("save_frame", false);
		mUpload = save && preferences.getBoolean("upload_switch", false);
		mPost = save && preferences.getBoolean("post_switch", false);
		mMail = save && preferences.getBoolean("mail_switch", false);
		if (mUpload) {
			startService(Upload.getBeginIntent(this, Upload.class));
		}
		if (mPost) {
			startService(Post.getBeginIntent(this, Post.class));
		}
		if (mMail) {
			startService(Email.getBeginIntent(this, Email.class));
		}
		// The wifi stays on while frames are sent or the preview is served
		mOnline = mUpload || mPost || mMail || preferences.getBoolean("preview_frame", false);
		if (mOnline) {
			RemeinOnline.getLock(this);
		}

		// Below API 18 a notification without an icon keeps the service in the foreground unseen
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 || preferences.getBoolean("notification_icon", true)) {
			startForeground(R.string.service_id, new NotyficationIcon(this).getNotification());
		} else {
			startForeground(R.string.service_id, new Notification());
		}
		mFeedback = new Feedback();
		mFeedback.prepare(this, Feedback.NORMAL);

		mWindow = new CameraWindow(this, this);
		mWindow.open();
	}

	private void end() {
		setState(CHANGING);
		mStopping = true;
		mWindow.close();
	}

	// Main thread, after the camera has closed
	private void finish() {
		// A stop asked for, rather than a camera that failed to open
		final boolean stopped = mStopping;
		mWindow = null;
		if (mUpload) {
			startService(Upload.getExitIntent(this, Upload.class));
			stopService(Upload.getBeginIntent(this, Upload.class));
		}
		if (mPost) {
			startService(Post.getExitIntent(this, Post.class));
			stopService(Post.getBeginIntent(this, Post.class));
		}
		if (mMail) {
			startService(Email.getExitIntent(this, Email.class));
			stopService(Email.getBeginIntent(this, Email.class));
		}
		if (mOnline) {
			RemeinOnline.leaveLock();
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mVolume >= 0) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, mVolume, 0);
			mVolume = -1;
		}
		if (mStorage != null) {
			mStorage.onDestroy();
			mStorage = null;
		}
		final Feedback feedback = mFeedback;
		if (stopped) {
			feedback.run(false);
		}
		// The closing tone is let play before its generator goes
		mMain.postDelayed(new Runnable() {
			@Override
			public void run() {
				feedback.release();
			}
		}, 1000);
		((Global) getApplication()).remTempraryProfile();
		stopForeground(true);
		setState(STOPPED);
		Toast.makeText(getApplicationContext(), stopped ? R.string.detector_off : R.string.detector_not_on, Toast.LENGTH_SHORT).show();
		stopSelf();
	}

	private void setState(int state) {
		mState = state;
		sendBroadcast(Active.getIntent(this, Active.CHANGE_ACTION));
	}

	@Override
	public void onCameraChange(boolean open) {
		if (!open) {
			finish();
		} else if (!mStopping) {
			setState(RUNNING);
			Toast.makeText(getApplicationContext(), R.string.detector_on, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDetectionBegin() {
		mFeedback.run(true);
	}

	@Override
	public void onEvent(long time, int threshold) {
		Log.d(MOTION_DETECTOR, "Motion Event " + time);
		if (mStorage != null) {
			mStorage.addEvent(time, threshold);
		}
		if (mSignal) {
			playSignal();
		}
		if (mBroadcast) {
			sendBroadcast(new Intent(Active.EVENT_ACTION));
		}
	}

	@Override
	public void onFrameSaved(String path) {
		if (mUpload) {
			startService(Upload.getUpdateIntent(this, Upload.class, path));
		}
		if (mPost) {
			startService(Post.getUpdateIntent(this, Post.class, path));
		}
		if (mMail) {
			startService(Email.getUpdateIntent(this, Email.class, path));
		}
	}

	// A sound still playing is not started again
	private void playSignal() {
		try {
			if (mPlayer == null) {
				final Uri sound = mSound != null ? Uri.parse(mSound) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mPlayer = new MediaPlayer();
				mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mPlayer.setDataSource(this, sound);
				mPlayer.setLooping(mLoop);
				mPlayer.prepare();
			}
			if (!mPlayer.isPlaying()) {
				if (mMaxVolume) {
					final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// The volume before the first signal comes back when the engine stops
					if (mVolume < 0) {
						mVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
					}
					audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
				}
				mPlayer.seekTo(0);
				mPlayer.start();
			}
		} catch (Exception e) {
			Log.d(MOTION_DETECTOR, "Cant Play Signal " + e.getLocalizedMessage());
		}
	}
}
