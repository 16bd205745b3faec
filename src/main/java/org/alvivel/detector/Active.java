package org.alvivel.detector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import org.me.constant.Constant;

/**
 * Builds the intents that drive the Engine, and tells a screen when the engine's state changes
 * (the engine broadcasts each change).
 */
public class Active implements Constant {

	public interface ActiveChaged {
		public void onActiveChange();
	}

	// Engine actions
	static final String SERVICE_ACTION = "org.alvivel.detector.ACTION_DETECTOR_SERVICE";
	static final String PREVIEW_ACTION = "org.alvivel.detector.ACTION_DETECTOR_PREVIEW";
	static final String PREVIEW_OFF_ACTION = "org.alvivel.detector.ACTION_DETECTOR_PREVIEW_OFF";
	static final String FOCUS_ACTION = "org.alvivel.detector.ACTION_DETECTOR_FOCUS";
	static final String PAUSE_ACTION = "org.alvivel.detector.ACTION_DETECTOR_PAUSE";
	static final String TRESHOLD_ACTION = "org.alvivel.detector.ACTION_DETECTOR_TRESHOLD";
	static final String WAIT_ACTION = "org.alvivel.detector.ACTION_DETECTOR_WAIT";
	// Broadcast by the engine: its state changed, and a motion event
	static final String CHANGE_ACTION = "org.alvivel.detector.ACTION_DETECTOR_CHANGE";
	static final String EVENT_ACTION = "org.alvivel.detector.ACTION_DETECTOR_EVENT";

	static final String PROFILE_EXTRA = "profile";
	static final String TRESHOLD_EXTRA = "treshold";
	static final String FILTER_EXTRA = "filter";
	static final String WAIT_EXTRA = "wait";

	private final ActiveChaged mCallback;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mCallback.onActiveChange();
		}
	};

	public Active(ActiveChaged callback) {
		mCallback = callback;
	}

	public void registerReceiver(Context context) {
		context.registerReceiver(mReceiver, new IntentFilter(CHANGE_ACTION));
	}

	public void removeReceiver(Context context) {
		try {
			context.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			Log.d(MOTION_DETECTOR, "Receiver Not Registered " + e.getLocalizedMessage());
		}
	}

	// Starts a stopped engine with the extras, or stops a running one
	public static Intent getServiceIntent(Context context, Bundle extras) {
		Intent intent = new Intent(context, Engine.class);
		intent.setAction(SERVICE_ACTION);
		intent.putExtras(extras);
		return intent;
	}

	public static Intent getPreviewIntent(Context context) {
		return getEngineIntent(context, PREVIEW_ACTION);
	}

	public static Intent getPreviewIntentOff(Context context) {
		return getEngineIntent(context, PREVIEW_OFF_ACTION);
	}

	public static Intent getFocusIntent(Context context) {
		return getEngineIntent(context, FOCUS_ACTION);
	}

	public static Intent getPauseIntent(Context context) {
		return getEngineIntent(context, PAUSE_ACTION);
	}

	public static Intent getTresholdIntent(Context context, int treshold, boolean filter) {
		Intent intent = getEngineIntent(context, TRESHOLD_ACTION);
		intent.putExtra(TRESHOLD_EXTRA, treshold);
		intent.putExtra(FILTER_EXTRA, filter);
		return intent;
	}

	public static Intent getWaitIntent(Context context, int wait) {
		Intent intent = getEngineIntent(context, WAIT_ACTION);
		intent.putExtra(WAIT_EXTRA, wait);
		return intent;
	}

	// Opens Main, which then skips auto start, after the profile has changed
	public static Intent getProfileChangeIntent(Context context) {
		Intent intent = new Intent(context, Main.class);
		intent.setAction("org.alvivel.detector.CHANGE_PROFILE_ACTION");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	// An intent of this app with the action
	public static Intent getIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		return intent;
	}

	/**
	 * An incoming ON starts a stopped engine, with the profile it names if any; an OFF stops a
	 * running one. Anything else is ignored.
	 */
	public static void forwartControl(Context context, Intent intent, Intent on, Intent off) {
		final String action = intent != null ? intent.getAction() : null;
		if (on.getAction().equals(action)) {
			if (!Engine.isWorking()) {
				Bundle extras = new Bundle();
				String profile = intent.getStringExtra(PROFILE_EXTRA);
				if (profile != null) {
					extras.putString(PROFILE_EXTRA, profile);
				}
				context.startService(getServiceIntent(context, extras));
			}
		} else if (off.getAction().equals(action)) {
			if (Engine.isWorking()) {
				context.startService(getServiceIntent(context, Bundle.EMPTY));
			}
		}
	}

	private static Intent getEngineIntent(Context context, String action) {
		Intent intent = new Intent(context, Engine.class);
		intent.setAction(action);
		return intent;
	}
}
