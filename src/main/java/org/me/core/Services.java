/*
 * Static helpers that look up Android system services from a Context and cast them to their
 * manager types. Two further methods start and stop call-state callbacks on the telephony service.
 * Each call looks the service up again and nothing is cached, so callers can pass any Context each
 * time.
 */
package org.me.core;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;

public class Services {

	public static Vibrator getVibrator(Context context) {
		return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Unlike the other getters, this one resolves the service through the application context, so
	 * the result does not depend on which component passed the context in.
	 */
	public static NotificationManager getNotification(Context context) {
		return (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static TelephonyManager getTelephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static LayoutInflater getLayoutInflater(Context context) {
		return LayoutInflater.from(context);
	}

	public static WindowManager getWindow(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public static Display getDisplay(Context context) {
		return getWindow(context).getDefaultDisplay();
	}

	public static ActivityManager getActivity(Context context) {
		return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	public static PowerManager getPower(Context context) {
		return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	public static AlarmManager getAlarm(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public static DevicePolicyManager getPolicy(Context context) {
		return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	public static KeyguardManager getKeyguard(Context context) {
		return (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	}

	public static ClipboardManager getClipboard(Context context) {
		return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/**
	 * Returns the same telephony service as getTelephony; the two listener methods below go
	 * through this one.
	 */
	public static TelephonyManager getService(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * LISTEN_CALL_STATE asks the telephony service to call the listener on every call-state change
	 * until remStateListner is called with the same listener object.
	 */
	public static void addStateListner(Context context, PhoneStateListener listener) {
		getService(context).listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Passing LISTEN_NONE for the same listener object cancels every event it was registered for.
	 */
	public static void remStateListner(Context context, PhoneStateListener listener) {
		getService(context).listen(listener, PhoneStateListener.LISTEN_NONE);
	}

}
