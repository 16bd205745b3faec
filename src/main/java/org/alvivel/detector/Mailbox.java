/*
 * Sets up a preference screen for outgoing mail: a server (host, port, secure flag) and user
 * credentials are picked in two selector dialogs and saved to the default shared preferences. A
 * test action then sends an HTML email using those saved values. Each click goes through
 * onPreferenceClick, and the dialog callbacks write the results back. The test runs on an
 * AsyncTask behind a spinner, and its outcome picks one of three result dialogs.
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

import javax.mail.AuthenticationFailedException;

import org.caltebex.stabilty.stacktrace.Debuger;
import org.me.constant.Constant;
import org.me.encryption.PasswordManager;
import org.me.network.Conectivity;
import org.me.network.Mailer;
import org.me.options.widget.EmailSelector;
import org.me.options.widget.UserSelector;
import org.me.preference.PreferenceLoader;
import org.me.views.Info;

public class Mailbox extends PreferenceActivity implements Constant, Preference.OnPreferenceClickListener, UserSelector.UserSelectorCallback, EmailSelector.EmailSelectorCallback {

	private Testing mTesting;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferenceLoader.setDefaultSharedPreferences(this);
		addPreferencesFromResource(R.xml.options_mail);
		
		// These keys must match the ones declared in options_mail, since findPreference returns
		// null for an unknown key and the call would then throw.
		findPreference("selectServer").setOnPreferenceClickListener(this);
		findPreference("selectUser").setOnPreferenceClickListener(this);
		findPreference("executeTest").setOnPreferenceClickListener(this);
	}

	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {

		if(preference.getKey().equals("selectServer")) {
			new EmailSelector(this, this).show();
		}
		else if(preference.getKey().equals("selectUser")) {
			
			SharedPreferences preferences = preference.getSharedPreferences();
			String user = preferences.getString("mail_user_user", null);
			// The password key must be spelled exactly as in onOk and the test task, or the stored
			// password will not be found.
			String pass = PasswordManager.getPasword(preference.getSharedPreferences(), "mail_user_passwoed");
		
			new UserSelector(this, user, pass, this).show();
		}
		else if(preference.getKey().equals("executeTest")) {
			// Created once and reused, so its mRunning flag can drop clicks that arrive while a
			// test is still running.
			if(mTesting == null) mTesting = new Testing(this);
			mTesting.execute();
		}
		
		return true;
	}
	
	@Override
	public void onCancel(UserSelector dialog) {}

	@Override
	public void onOk(UserSelector dialog, String user, String password) {
		SharedPreferences.Editor editUser = PreferenceLoader
				.getDefaultSharedPreferences(this).edit();

		editUser.putString("mail_user_user", user);
		// The password goes through PasswordManager rather than putString, so it must be read back
		// with getPasword.
		PasswordManager.setPasword(editUser,"mail_user_passwoed",password);
		
		editUser.commit();
	}
	
	@Override
	public void onCancel(EmailSelector dialog) {}

	@Override
	public void onOk(EmailSelector dialog, String adress, String port, boolean secure) {
		
		SharedPreferences.Editor edit = PreferenceLoader
				.getDefaultSharedPreferences(this).edit();

		edit.putString("mail_server_host",adress);
		edit.putString("mail_server_port", port);
		// The test task reads this flag with a default of true when it is absent.
		edit.putBoolean("mail_target_secure", secure);
		
		edit.commit();
	}
	
	/**
	 * Holds the running flag that keeps two sends from overlapping; a new Test is created for each
	 * run because an AsyncTask instance can execute only once.
	 */
	private final class Testing {
		
		private final Context mContext;
		private volatile boolean mRunning = false;
		
		public Testing(Context context) {
			mContext = context;
		}
		
		/**
		 * Synchronized so the check and the set of mRunning happen as one step; the flag is
		 * cleared again in onPostExecute or onCancelled.
		 */
		public synchronized void execute() {
			if(mRunning == false) {
				mRunning = true;
				new Test().execute();
			}
		}

		public boolean isRunning() {
			return mRunning;
		}
		
		private final class Test extends AsyncTask<Object, Object, Object> {
		
			private ProgressDialog mDialog;
			/**
			 * Set only after sendHtml returns without throwing.
			 */
			private boolean mResult = false;
			/**
			 * True only when the send failed with an AuthenticationFailedException. Both flags
			 * stay false when the device is offline.
			 */
			private boolean mAutorization = false;
			
			@Override
			protected void onPreExecute() {
				mDialog = new ProgressDialog(mContext);
				// The dialog cannot be dismissed, so the user waits until the task ends.
				mDialog.setCancelable(false);
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.setMessage(getResources().getText(R.string.wait));
				mDialog.show();
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				SharedPreferences preferences = PreferenceLoader
						.getDefaultSharedPreferences(Mailbox.this);
				
				// With nothing stored, the test falls back to smtp.gmail.com on port 465 with
				// secure set to true.
				String host = preferences.getString("mail_server_host","smtp.gmail.com" );
				String port = preferences.getString("mail_server_port" , "465");
				
				boolean secure = preferences.getBoolean("mail_target_secure", true);
				String user = preferences.getString("mail_user_user", "");
				String pass = PasswordManager.getPasword(preferences, "mail_user_passwoed");
				String target = preferences.getString("mail_target_adress", "");
			
				// When offline, no send is attempted and the negative result is shown.
				if(Conectivity.isOnline(Mailbox.this)) {
					
					Mailer mailer;
					
					try {
						mailer = new Mailer(true);
						mailer.setServer(secure, host, port);
						mailer.setUser(user, pass);
						mailer.setTarget(target);
				
						mailer.sendHtml(
							getResources().getText(R.string.email_subject_text).toString(),
							getResources().getText(R.string.email_test_message_body).toString());
				
						mResult = true;
					}
					catch (Exception e) {
						// Any other exception is logged and saved but leaves mAutorization false.
						mAutorization = e instanceof AuthenticationFailedException;
						Debuger.saveException(mContext, e);
						Log.d(MOTION_DETECTOR, "Send Test Fail ", e);
					}
				}
				
				return null;
			}
			
			protected void onCancelled() {
				mRunning = false;
				mDialog.dismiss();
				mDialog = null;
			}
			
			protected void onPostExecute(Object object){
				mRunning = false;
				mDialog.dismiss();
				mDialog = null;
				
				// Success is checked first, then an authentication failure; every other case,
				// offline included, gets the generic failure message.
				if(mResult)
					new Info(mContext, R.string.test_title_result, R.string.test_posotive_result_mail).show();
				else if(mAutorization)
					new Info(mContext, R.string.test_title_result, R.string.test_autorization_result_mail).show();
				else 
					new Info(mContext, R.string.test_title_result, R.string.test_negative_result_mail).show();
			}
			
		}
	}
}
