/*
 * Settings screen for the motion detector that binds preference entries to click and change
 * handlers, opens selector dialogs and activities, and locks most entries while the engine is
 * running or changing. Threshold and wait changes are saved and, when the engine is working, also
 * sent to it through Active service intents. Choosing a camera size queries supported sizes in the
 * background behind a spinner, then shows a size dialog. The orientation is captured in onPause
 * and reapplied once in onResume.
 */
package org.alvivel.detector;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;

import org.lorletia.selector.IntegerSelector;
import org.lorletia.selector.IntegerSelectorPreferenceString;
import org.me.constant.Constant;
import org.me.filters.Input;
import org.me.options.widget.SizeSelector;
import org.me.options.widget.SuppressorSelector;
import org.me.options.widget.TresholdSelector;
import org.me.options.widget.TriggerSuppressorSelector;
import org.me.preference.PreferenceLoader;
import org.me.preview.camera.CameraImplements;
import org.me.preview.camera.SupportedSizes;

/**
 * Serves as its own listener for clicks, value changes, the threshold dialog result and selector
 * unit text, so each handler branches on the preference key.
 */
public class Detector extends PreferenceActivity implements Constant, Preference.OnPreferenceClickListener, TresholdSelector.TresholdSelectorCallback,IntegerSelector.UnitCallback, Preference.OnPreferenceChangeListener
{
	private ListPreference mCamera;
	private IntegerSelectorPreferenceString mStart;
	private Preference mPreview;
	private Preference mExpousure;
	private Preference mSize;
	private Preference mThreshold;
	private Preference mSupresion;
	private CheckBoxPreference mNotyfication;
	private ListPreference mTrigger;
	private Preference mTriggerSupression;
	private Preference mAutofocus;
	private ListPreference mExpire;
	private EditTextPreference mHttpPort;
	private CheckBoxPreference mMovement;
	private CheckBoxPreference mHardware;
	/**
	 * Created on the first size click and then reused, so its running flag blocks overlapping
	 * loads across repeated clicks.
	 */
	private AdapterLoader mLoader;
	
	// Configuration orientation saved in onPause, restored in onResume
	private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
	
	/**
	 * Read once in onCreate and reused in onResume, so the movement option stays disabled on
	 * devices without an accelerometer.
	 */
	private boolean isMovement = false;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PreferenceLoader.setDefaultSharedPreferences(this);
		addPreferencesFromResource(R.xml.options_detector);
		
		mThreshold = findPreference("selectThreshold");
		mThreshold.setOnPreferenceClickListener(this);
		
		mSupresion = findPreference("selectSupresion");
		mSupresion.setOnPreferenceClickListener(this);
		
		mCamera = (ListPreference) findPreference("camera_number");
		
		// Start delay is limited to 2 to 300; the activity itself is handed to the helper and
		// supplies the unit text through onUnit, e.g. 90 shows as 1m30s.
		mStart = (IntegerSelectorPreferenceString) findPreference("start_delay");
		mStart.setHelper(true, this);
		mStart.setRange(2, 300);
		
		mPreview = findPreference("showPreview");
		mPreview.setOnPreferenceClickListener(this);
		
		mSize = findPreference("camera_size");
		mSize.setOnPreferenceClickListener(this);
		
		mNotyfication = (CheckBoxPreference) findPreference("notification_icon");
		
		mExpousure = findPreference("exposition_switch");
		mExpousure.setOnPreferenceClickListener(this);
		
		mTrigger = (ListPreference) findPreference("selectTrigger");
		mExpire = (ListPreference) findPreference("triggerExpire");
		
		mTriggerSupression = findPreference("selectTriggerSupresion");
		mTriggerSupression.setOnPreferenceClickListener(this);
		
		mAutofocus = findPreference("preview_auto_focus");
		
		IntegerSelectorPreferenceString wait = (IntegerSelectorPreferenceString) findPreference("wait_next");
		// Wait allows 0 to 300, unlike the start delay; changes go through onPreferenceChange so a
		// working engine is updated.
		wait.setOnPreferenceChangeListener(this);
		wait.setHelper(true, this);
		wait.setRange(0, 300);
		
		mHttpPort = (EditTextPreference) findPreference("preview_frame_port");
		mHttpPort.setOnPreferenceChangeListener(this);
		EditText editTextHttpPort = mHttpPort.getEditText();
		// Numeric input type plus Input.PORT_FILTER restrict what can be typed into the port
		// field.
		editTextHttpPort.setInputType(InputType.TYPE_CLASS_NUMBER);
		editTextHttpPort.setFilters(Input.PORT_FILTER);
		
		isMovement = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		mMovement = (CheckBoxPreference) findPreference("movement_suspend");
		mMovement.setEnabled(isMovement);

		mHardware = (CheckBoxPreference) findPreference("use_hardware");

		Preference battery = findPreference("battery_optimalization");
		// The battery optimization settings action exists only from API 23, so older systems get a
		// disabled entry with no click listener.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			battery.setEnabled(true);
			battery.setOnPreferenceClickListener(this);
		}
		else
		{
			battery.setEnabled(false);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs only after onPause has saved an orientation; the saved one is requested, then the
		// request goes back to unspecified and the saved value is cleared, so this happens once
		// per pause.
		if (mOrientation != Configuration.ORIENTATION_UNDEFINED)
		{
			switch(mOrientation)
			{
				case Configuration.ORIENTATION_PORTRAIT:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			mOrientation = Configuration.ORIENTATION_UNDEFINED;
		}
		
		// Running and changing lock the settings and stopped unlocks them. Any other value leaves every
		// enabled flag as it was. Threshold and battery entries are never locked here.
		switch(Engine.getState())
		{
			case Engine.RUNNING:
			case Engine.CHANGING:
				mCamera.setEnabled(false);
				mStart.setEnabled(false);
				mPreview.setEnabled(false);
				mSize.setEnabled(false);
				mNotyfication.setEnabled(false);
				
				mSupresion.setEnabled(false);
				mExpousure.setEnabled(false);
				mTrigger.setEnabled(false);
				mExpire.setEnabled(false);
				mTriggerSupression.setEnabled(false);
				mAutofocus.setEnabled(false);
				mHttpPort.setEnabled(false);
				mMovement.setEnabled(false);
		        
		        mHardware.setEnabled(false);
				break;
			case Engine.STOPPED:
				// The camera list is usable only when CameraImplements.isMultiCamera() reports
				// true.
				mCamera.setEnabled(CameraImplements.isMultiCamera());
				mStart.setEnabled(true);
				mPreview.setEnabled(true);
				mSize.setEnabled(true);
				// The notification icon option is enabled only below JELLY_BEAN_MR2 (Android 4.3).
				mNotyfication.setEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2);
				
				mSupresion.setEnabled(true);
				mExpousure.setEnabled(true);
				mTrigger.setEnabled(true);
				mExpire.setEnabled(true);
				mTriggerSupression.setEnabled(true);
				mAutofocus.setEnabled(true);
				mHttpPort.setEnabled(true );
				// Uses the accelerometer check from onCreate, so stopping the engine never enables
				// movement on devices without one.
				mMovement.setEnabled(isMovement);
		        
		        mHardware.setEnabled(true);
				break;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Configuration config = getResources().getConfiguration();
		// Captured here so onResume can request the same orientation when the activity returns.
		mOrientation = config.orientation;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		if ( preference.getKey().equals("selectThreshold") )
		{
			// The dialog is seeded from saved values with defaults threshold 20, filter off and 2
			// sectors, plus the use_hardware flag; its result comes back through onOk or onCancel.
			TresholdSelector treshold = new TresholdSelector( this, this, preference.getSharedPreferences().getBoolean("use_hardware", false) );
			treshold.setTreshold(preference.getSharedPreferences().getInt("threshold_value", 20));
			treshold.setFilter(preference.getSharedPreferences().getBoolean("filter_mode", false));
			treshold.setSectors(preference.getSharedPreferences().getInt("detector_setcor_count", 2));
			treshold.show();
			return true;
		}
		if ( preference.getKey().equals("selectSupresion") )
		{
			SuppressorSelector suppressor = new SuppressorSelector( this );
			suppressor.show();
			return true;
		}
		else if ( preference.getKey().equals("showPreview") )
		{
			startActivity( new Intent( this, Preview.class));
		}
		else if ( preference.getKey().equals("camera_size") )
		{
			// Lazy creation keeps a single loader whose execute ignores clicks while a load is
			// already running.
			if ( mLoader == null )
			{
				mLoader = new AdapterLoader( this );
			}
			mLoader.execute();
		}
		else if ( preference.getKey().equals("exposition_switch") )
		{
			startActivity( new Intent( this, Exposure.class));
		}
		else if ( preference.getKey().equals("selectTriggerSupresion") )
		{
			TriggerSuppressorSelector triggerSuppressor = new TriggerSuppressorSelector( this );
			triggerSuppressor.show();
		}
		else if ( preference.getKey().equals("battery_optimalization" ) )
		{
			Intent intent = new  Intent();
			intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			startActivity(intent);
		}
		// Every key ends here with true, so a click is always reported as handled.
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value)
	{
		if ( preference.getKey().equals("wait_next") )
		{
			Log.d(MOTION_DETECTOR, "Wait Next Changed " + value);
			// The new value is sent only while the engine is working; otherwise returning true
			// just lets it be stored.
			if ( Engine.isWorking() )
			{
				startService( Active.getWaitIntent( this, (Integer) value));
			}
		}
		return true;
	}

	@Override
	public void onCancel(TresholdSelector dialog)
	{
	}

	@Override
	public void onOk( TresholdSelector dialog, int treshold, boolean filter, int sectors )
	{
		Log.d(MOTION_DETECTOR, "Treshold Changed "+ treshold+", "+filter+", "+sectors );
		SharedPreferences.Editor edit = PreferenceLoader.getDefaultSharedPreferences(this).edit();
		edit.putInt("threshold_value", treshold);
		edit.putBoolean("filter_mode", filter);
		edit.putInt("detector_setcor_count", sectors );
		// commit writes synchronously, so the values are stored before the engine is told; only
		// threshold and filter are sent, and the sector count is merely saved.
		edit.commit();
		if ( Engine.isWorking() )
		{
			startService( Active.getTresholdIntent( this, treshold, filter));
		}
	}

	@Override
	public String onUnit(int value)
	{
		StringBuilder string = new StringBuilder();
		if ( value > 60 )
		{
			// Integer division already truncates, so Math.round changes nothing: 125 gives minute
			// 2 and second 5, shown as 2m5s, while 120 gives 2m. Values up to and including 60
			// stay in seconds, e.g. 60s.
			int minute = Math.round(value/60);
			int second = value - minute * 60;
			if ( second == 0 )
			{
				string.append(minute);
				string.append("m");
			}
			else
			{
				string.append(minute);
				string.append("m");
				string.append(second);
				string.append("s");
			}
		}
		else
		{
			string.append(value);
			string.append("s");
		}
		return string.toString();
	}
	
	/**
	 * Keeps the running flag and progress dialog across loads, while each load uses a new
	 * LoaderRunner because an AsyncTask instance can run only once.
	 */
	private class AdapterLoader
	{
		private final Context mContext;
		private ProgressDialog mDialog;
		private final SharedPreferences mPreference;
		/**
		 * Set in execute and cleared in onPostExecute, both on the UI thread; while set, further
		 * execute calls do nothing.
		 */
		private volatile boolean mRunning = false;
		
		public AdapterLoader(Context context)
		{
			super();
			mContext = context;
			mPreference = PreferenceLoader.getDefaultSharedPreferences(context);
		}
		
		public void execute()
		{
			if ( !mRunning )
			{
				mRunning = true;
				new LoaderRunner().execute();
			}
		}
		
		public boolean executing()
		{
			return mRunning;
		}
		
		private void showProgress()
		{
			if ( mDialog == null )
			{
				// Built once and kept; not cancelable, so it stays up until hideProgress dismisses
				// it after the load.
				mDialog = new ProgressDialog( mContext);
				mDialog.setMessage(mContext.getResources().getString(R.string.wait));
				mDialog.setCancelable(false);
				mDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			}
			if ( !mDialog.isShowing() )
			{
				mDialog.show();
			}
		}
		
		private void hideProgress()
		{
			if ( mDialog != null && mDialog.isShowing() )
			{
				mDialog.dismiss();
			}
		}
		
		private class LoaderRunner extends AsyncTask<Object, Object, SupportedSizes>
		{
			@Override
			protected void onPreExecute()
			{
				showProgress();
			}
			
			@Override
			protected SupportedSizes doInBackground( Object ... params )
			{
				// camera_number is stored as a string and parsed here with default 0, so a
				// non-numeric value throws NumberFormatException; the saved preview_size, possibly
				// null, is passed along.
				return CameraImplements.getSupportedSizes(mContext, Integer.valueOf(mPreference.getString("camera_number", "0")), mPreference.getString("preview_size", null));
			}
			
			@Override
			protected void onPostExecute(SupportedSizes result)
			{
				// The spinner is hidden and the flag cleared before the finishing check, so a
				// later click can load again even when no dialog is shown.
				hideProgress();
				mRunning = false;
				if ( !isFinishing() )
				{
					try
					{
						new SizeSelector(Detector.this, result).show();
					}
					catch(WindowManager.BadTokenException e)
					{
						Log.d(MOTION_DETECTOR, "Cant Show Dialog, Now Activity", e );
					}
				}
			}
			
		}
	}

}
