/*
 * Runs an Android started service that queues files named by start intents and mails them from a
 * single background worker. onStartCommand wraps each path in a MailHolder, adds it to a shared
 * queue capped at 20 and calls update() so the worker stops waiting; an exit intent clears the
 * queue and ends the worker. The worker reads mail settings once, then loops: it sends the queue
 * head while online, optionally deletes old saved files when idle, and blocks on a shared lock
 * between passes. When the loop ends, onPostExecute stops the service.
 */
package org.alvivel.detector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.me.constant.Constant;
import org.me.core.ConcurentLock;
import org.me.core.NetworkThreded;
import org.me.encryption.PasswordManager;
import org.me.image.holders.MailHolder;
import org.me.media.FrameSaver;
import org.me.network.Conectivity;
import org.me.network.Mailer;
import org.me.preference.PreferenceLoader;

public class Email extends Service implements Constant
{
	public static final String FILE_MAIL_EXTRA = "mail_file";
	public static final String ADD_MAILER_ACTION = "file_mail_action";
	public static final String EXIT_MAILER_ACTION = "exit_mailer_action";
	
	/**
	 * A file last modified 13 hours ago gives 46,800,000 ms, above the 43,200,000 ms limit, so the
	 * idle cleanup deletes it.
	 */
	private static final long EXPIRE = 1000 * 60 * 60 * 12; // 12 hours
	
	/**
	 * Static so isWorking() can be asked without an instance; true from onCreate until onDestroy.
	 */
	private static volatile boolean mWorking = false;
	
	private final ConcurrentLinkedQueue<MailHolder> mMail = new ConcurrentLinkedQueue<>();
	private SimpleDateFormat mDateFormat;
	private MailWorker mMailer;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service cannot be bound and is driven only through start
		// intents.
		return null;
	}
	
	private final synchronized void setWorking(boolean working)
	{
		mWorking = working;
	}
	
	public static final synchronized boolean isWorking()
	{
		return(mWorking);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		setWorking(true);
		
		mDateFormat = new SimpleDateFormat();
		// The pattern comes from a resource; this formatter is handed to each MailHolder, whose
		// getDate() fills the message.
		mDateFormat.applyLocalizedPattern(getResources().getText(R.string.event_datatime_format).toString());

		// The worker starts before any intent arrives, so its first empty-queue pass blocks until
		// update() opens the lock.
		mMailer = new MailWorker();
		mMailer.begin();
		Log.d(MOTION_DETECTOR, "Mailer Service Start");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		mMailer.end();
		mMailer = null;
		setWorking(false);
		
		Log.d(MOTION_DETECTOR, "Mailer Service Stop");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		// START_STICKY lets the system restart the service with a null intent, which this check
		// skips.
		if(intent != null && intent.getAction() != null)
		{
			if(ADD_MAILER_ACTION.equals(intent.getAction()))
			{
				String file = intent.getStringExtra(FILE_MAIL_EXTRA);
				
				if(file != null)
				{
					// With 20 holders already queued, a 21st request is logged and dropped.
					if(mMail.size() < 20)
					{
						Log.d(MOTION_DETECTOR, "Add To Mailer " + file);
						try
						{
							mMail.add(new MailHolder(file, mDateFormat));
							mMailer.update();	
						}catch (Error e) {Log.d(MOTION_DETECTOR, "Error, Can't Add Mail " + e.getLocalizedMessage());}
						catch (Exception e) {Log.d(MOTION_DETECTOR, "Exception, Can't Add Mail " + e.getLocalizedMessage());}
					}else Log.d(MOTION_DETECTOR, "No More Space For Mails " + file);
				}
			}else if(EXIT_MAILER_ACTION.equals(intent.getAction()))
			{
				Log.d(MOTION_DETECTOR, "Close Mailer");
				// Clearing first means no further queued mail is sent; the worker loop then exits
				// and onPostExecute calls stopSelf.
				mMail.clear();
				mMailer.end();
			}
		}
			
		return(START_STICKY);
	}
	
	public static Intent getBeginIntent(Context context, Class<?> startClass)
	{
		// No action is set, so this only starts the service; onCreate launches the worker and
		// onStartCommand does nothing more.
		return(new Intent(context, startClass));
	}
	
	public static Intent getExitIntent(Context context, Class<?> startClass)
	{
		Intent intent = new Intent(context, startClass);
		intent.setAction(EXIT_MAILER_ACTION);
		return(intent);
	}
	
	public static Intent getUpdateIntent(Context context, Class<?> startClass,String file)
	{
		Intent intent = new Intent(context, startClass);
		intent.setAction(ADD_MAILER_ACTION);
		intent.putExtra(FILE_MAIL_EXTRA, file);
		return(intent);
	}
	
	private final class MailWorker extends NetworkThreded<Object, Object, Object>
	{
		private final ConcurentLock mFlowControl = new ConcurentLock();
		
		public void begin()
		{
			mFlowControl.setWorking(true);
			// Closed before execute() so the first empty-queue block() waits for update().
			mFlowControl.close();
			try{
				execute();
			}
			catch(Exception e)
			{
				Log.d(MOTION_DETECTOR, "Mailer Alredy Running");
			}
		}
		
		public void end()
		{
			// The flag is cleared before opening, so a blocked worker wakes and finds its loop
			// condition false.
			mFlowControl.setWorking(false);
			mFlowControl.open();
		}
		
		public void update()
		{
			// After end() the flag is false, so a late update() leaves the lock alone.
			if(mFlowControl.isWorking())
			{
				mFlowControl.open();
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			Log.d(MOTION_DETECTOR, "Mailer Created");
		}
		
		@Override
		protected Object doInBackground(Object... params)
		{
			//preferences
			final SharedPreferences preference = PreferenceLoader.getDefaultSharedPreferences(Email.this);
			// Settings are read once per worker run; later changes apply only when a new worker
			// starts.
			final String host = preference.getString("mail_server_host", "smtp.gmail.com");
			final String port = preference.getString("mail_server_port", "465");
			final boolean secure = preference.getBoolean("mail_target_secure", true);
			
			final String user = preference.getString("mail_user_user", "");
			final String password = PasswordManager.getPasword(preference, "mail_user_passwoed");
			
			final String target = preference.getString("mail_target_adress", "");
			final boolean image = preference.getBoolean("email_send_image", true);
			final boolean delete = preference.getBoolean("deleteEmail", false);
			
			String subject = preference.getString("email_send_subject", null);
			// Only a missing preference, not an empty string, falls back to the resource text.
			if(subject == null)
			{
				subject = getResources().getText(R.string.email_subject_text).toString();
			}
			
			String message = preference.getString("email_send_message", null);
			if(message == null)
			{
				message = getResources().getText(R.string.email_message_text).toString();
			}
			final File deleteFolder = FrameSaver.getFolder(Email.this);
			while(mFlowControl.isWorking())
			{
				if(mMail.isEmpty())
				{
					// When idle with deletion enabled, saved files older than EXPIRE are removed
					// before waiting.
					if(delete)
					{
						try
						{
							final File files[] = deleteFolder.listFiles(mDefaultFilter);
							if(files != null)
							{
								Log.d(MOTION_DETECTOR, "Cleaning Storage");
								for(File file : files)
								{
									if(System.currentTimeMillis() - file.lastModified() > EXPIRE)
									{
										file.delete();
									}
								}
							}
						}catch(Exception e)
						{
							Log.d(MOTION_DETECTOR, "Exception While Cleaning, " + e.getLocalizedMessage());
						}
					}
					
					Log.d(MOTION_DETECTOR, "Waiting For New Mails");
					mFlowControl.block();
				}else if(Conectivity.isOnline(Email.this))
				{
					Log.d(MOTION_DETECTOR, "New Mail Added");
					while(mFlowControl.isWorking())
					{
						MailHolder mail = mMail.peek();
						if(mail != null)
						{
							final File file = mail.getFile();
							try
							{
								//send
								Mailer mailer = new Mailer(false);
								mailer.setServer(secure, host, port);
								mailer.setUser(user, password);
								mailer.setTarget(target);
								
								if(image)
								{
									// The message is a format string; its placeholder receives the
									// holder's date.
									mailer.sendFile(subject, String.format(message, mail.getDate()), file);
								}else
								{
									mailer.sendHtml(subject, String.format(message, mail.getDate()));
								}
								mail.setFinish();
								Log.d(MOTION_DETECTOR, "Mail Sukces");
								
							}catch(Exception e)
							{
								Log.d(MOTION_DETECTOR, "Exception While Mailing, " + e.getLocalizedMessage());
							}

							//update
							if(mail.isFinish())
							{
								// Only a finished mail leaves the queue. A failed send stays at
								// the head and is tried again after about 10 s, once connectivity
								// is checked again.
								mMail.poll();
								if(delete)
								{
									mail.deleteFile();
								}
							}else
							{
								// Closing first makes the timed block pause instead of passing
								// through a lock left open by an earlier update().
								if(mFlowControl.isWorking()) mFlowControl.close();
								mFlowControl.block(10000L);
								break;
							}
						}
						
						// After a successful send the inner loop takes the next head, leaving once
						// the queue is empty.
						if(mMail.isEmpty()) break;
					}
					Log.d(MOTION_DETECTOR, "Mails Complete");
				}else
				{
					Log.d(MOTION_DETECTOR, "No Network Connectivity");
					// Offline, the worker waits up to 10 s and the outer loop checks connectivity
					// again.
					mFlowControl.block(10000L);
				}
				
				// Re-closed after each pass so the next empty-queue block waits for a new
				// update(); skipped after end() so its open stays.
				if(mFlowControl.isWorking()) mFlowControl.close();
			}
			// Anything still queued after end() is discarded.
			mMail.clear();
			return(null);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			Log.d(MOTION_DETECTOR, "Mailer Destroy");
			// Ending the worker, by exit intent or otherwise, therefore stops the service and
			// leads to onDestroy.
			stopSelf();
		}
	};
}
