/*
 * Provides the settings screen for FTP uploading and a button that tests those settings against
 * the server. Clicks on three preferences either open a dialog for the server or user, or start a
 * background connection test. The dialog callbacks write the chosen values to the default shared
 * preferences, under the same keys the test (and the upload service) reads back. The test runs on
 * an AsyncTask that shows a three-step progress dialog, records how far it got in three flags, and
 * reports the first stage that failed.
 */
package org.alvivel.detector;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.caltebex.stabilty.stacktrace.Debuger;
import org.me.constant.Constant;
import org.me.encryption.PasswordManager;
import org.me.network.Conectivity;
import org.me.options.widget.UploadSelector;
import org.me.options.widget.UserSelector;
import org.me.preference.PreferenceLoader;
import org.me.views.Info;

public class Server extends PreferenceActivity implements Constant , Preference.OnPreferenceClickListener , UploadSelector.UploadSelectorCallback , UserSelector.UserSelectorCallback
{
	/**
	 * Created on the first test click and then reused, so its running flag can refuse a second
	 * test while one is still in progress.
	 */
	private Testing mTesting;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		PreferenceLoader.setDefaultSharedPreferences(this);
		addPreferencesFromResource(R.xml.options_upload);
		
		// Each of these three keys is handled in onPreferenceClick; any other preference is not
		// wired to this listener.
		findPreference("selectServer").setOnPreferenceClickListener(this);
		findPreference("selectUser").setOnPreferenceClickListener(this);
		findPreference("executeTest").setOnPreferenceClickListener(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onPreferenceClick(Preference aPreference)
	{
		if (aPreference.getKey().equals("selectServer"))
			new UploadSelector(this , this).show();
		else if (aPreference.getKey().equals("selectUser"))
		{
			// The dialog is pre-filled with the stored user, which falls back to "anonymous", the
			// same value onOk stores for an empty user name.
			String user = aPreference.getSharedPreferences().getString("user_user" , "anonymous");
			String pasword = PasswordManager.getPasword(aPreference.getSharedPreferences(),"user_passwoed");
			new UserSelector(this , user , pasword , this).show();
		}
		else if (aPreference.getKey().equals("executeTest"))
		{
			if (mTesting == null)
				mTesting = new Testing(this);
			mTesting.execute();
		}
		
		return true;
	}

	@Override
	public void onCancel(UploadSelector sender)
	{
		
	}

	@Override
	public void onOk(UploadSelector sender, String adress, int port , String directory)
	{
		SharedPreferences.Editor edit = PreferenceLoader.getDefaultSharedPreferences(this).edit();
		edit.putString("server_adress", adress);
		// A port of zero or below is stored as FTP.DEFAULT_PORT (21), the standard FTP control port.
		edit.putInt("server_port", port <= 0 ? FTP.DEFAULT_PORT : port);
		// An empty directory is stored as "/", the same default the test and uploader use when no
		// folder has been saved.
		if (directory.equals(""))
			edit.putString("server_folder", "/");
		else
			edit.putString("server_folder", directory);
		edit.commit();
	}

	@Override
	public void onCancel(UserSelector sender)
	{
		
	}

	@Override
	public void onOk(UserSelector sender, String user, String pasword)
	{
		SharedPreferences.Editor edit = PreferenceLoader.getDefaultSharedPreferences(this).edit();
		// An empty user name means anonymous login, so the password is cleared by writing an empty
		// string directly instead of going through PasswordManager.
		if (user.equals(""))
		{
			edit.putString("user_user" , "anonymous");
			edit.putString("user_passwoed" , "");
		}
		else
		{
			edit.putString("user_user" , user);
			PasswordManager.setPasword(edit, "user_passwoed",pasword);
		}
		edit.commit();
	}
	
	private final class Testing
	{
		private final Context mContext;
		/**
		 * Set on the UI thread in execute and reset in the task's onPostExecute or onCancelled, so
		 * a test can run again once the previous one ends.
		 */
		private volatile boolean mRunning = false;
		
		public Testing(Context context)
		{
			mContext = context;
		}
		
		/**
		 * A fresh Test is built on every run because an AsyncTask instance can only be executed
		 * once; the mRunning check stops overlapping runs.
		 */
		public synchronized void execute()
		{
			if (!mRunning)
			{
				mRunning = true;
				new Test().execute();
			}
		}
		
		public boolean isRunning()
		{
			return mRunning;
		}
		
		private final class Test extends AsyncTask<Object, Integer, Object>
		{
			private ProgressDialog mDialog;
			private boolean mConnected = false;
			private boolean mLogged = false;
			private boolean mPrepare = false;
			
			@Override
			protected void onPreExecute()
			{
				// The dialog is not cancelable and its maximum of 3 matches the three progress
				// steps: connected, logged in, folder ready.
				mDialog = new ProgressDialog(mContext);
				mDialog.setCancelable(false);
				mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDialog.setMax(3);
				mDialog.show();
			}

			@Override
			protected Object doInBackground(Object... params)
			{
				SharedPreferences preferences = PreferenceLoader.getDefaultSharedPreferences(Server.this);
				// When the device is offline nothing is attempted, so all three flags stay false
				// and the result is the connection-fail message.
				if (Conectivity.isOnline(Server.this))
				{
					FTPClient client = new FTPClient();
					try 
					{
						client.setConnectTimeout(5000);
		        		client.setDataTimeout(10000);

		        		client.connect(InetAddress.getByName(preferences.getString("server_adress", "")), preferences.getInt("server_port", FTP.DEFAULT_PORT));
		        		mConnected = true;
		        		publishProgress(1);
		        		
		        		// Each stage runs only if the previous one succeeded, so the flags always
		        		// form a prefix: connected, then logged, then prepared.
		        		if (!isCancelled() && client.login(preferences.getString("user_user", "anonymous"), PasswordManager.getPasword(preferences,"user_passwoed")))
		        		{
		        			mLogged = true;
		        			publishProgress(2);
		        			
		        			if (!isCancelled() && client.changeWorkingDirectory(preferences.getString("server_folder", "/")) && client.setFileType(FTPClient.BINARY_FILE_TYPE))
		        			{
		        				mPrepare = true;
		        				publishProgress(3);
		        			}
		        		}
		        		
		        		// Logout and disconnect are skipped for stages that were never reached,
		        		// matching what was actually opened.
		        		if (mLogged)
		        		{
		        			client.logout();
		        		}
		        		if (mConnected)
		        		{
		        			client.disconnect();
		        		}
					}
					catch (Exception anException)
					{
						Debuger.saveException(mContext, anException);
						Log.d(MOTION_DETECTOR,"Connection Test Fail " , anException);
						try
						{
							// A connect or login exception may leave a half-open socket, so
							// disconnect is tried again here and its own failure is only logged.
							client.disconnect();
						}
						catch (Exception e)
						{
							Log.d(MOTION_DETECTOR,"Exception While Disconnecting " + e.getLocalizedMessage());
						}
					}
				}
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Integer... item)
			{
				mDialog.setProgress(item[0]);
			}
			
			@Override
			protected void onCancelled()
			{
				mRunning = false;
				mDialog.dismiss();
				mDialog = null;
			}
			
			@Override
			protected void onPostExecute(Object object)
			{
				mRunning = false;
				mDialog.dismiss();
				mDialog = null;
				
				int message = R.string.test_posotive_result;
				// The message names the first stage that failed; for example, connected and logged
				// in but with the folder change refused, it gives the folder-fail text.
				if (!mConnected)
					message = R.string.test_connection_fail_result;
				else if (!mLogged)
					message = R.string.test_login_fail_result;
				else if (!mPrepare)
					message = R.string.test_folder_fail_result;
				
				new Info(mContext, R.string.test_title_result, message).show();
			}
		}
	}
}
