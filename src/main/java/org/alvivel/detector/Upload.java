/*
 * Runs a started service that queues local file paths sent by intents and uploads them to an FTP
 * server on a background worker. onStartCommand adds paths to a concurrent queue and wakes the
 * worker through a shared lock; onDestroy and the exit action clear the worker's working flag and
 * open the lock so its loop ends. The worker reads the server settings once, then loops: it cleans
 * old local files and waits while the queue is empty, or connects, logs in and uploads queued
 * files in order. After a failure or while offline it waits up to 10 seconds and tries again. When
 * the loop ends, the worker stops the service.
 */
package org.alvivel.detector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.me.constant.Constant;
import org.me.core.ConcurentLock;
import org.me.core.NetworkThreded;
import org.me.encryption.PasswordManager;
import org.me.image.holders.UploadHolder;
import org.me.media.FrameSaver;
import org.me.network.Conectivity;
import org.me.preference.PreferenceLoader;

public class Upload extends Service implements Constant
{
	// Local files older than this are removed when deleting uploads is enabled
	private static final long EXPIRE = 12 * 60 * 60 * 1000L;
	
	/**
	 * These action strings are set by getUpdateIntent and getExitIntent and matched in
	 * onStartCommand; an intent without an action only starts the service.
	 */
	public static final String ADD_UPLOADER_ACTION = "file_upload_action"	;
	public static final String EXIT_UPLOADER_ACTION = "exit_uploader_action";
	public static final String FILE_UPLOAD_EXTRA = "upload_file";

	
	/**
	 * Filled and cleared on the main thread in onStartCommand and read and drained on the worker
	 * thread, which is why a concurrent queue is used.
	 */
	private final ConcurrentLinkedQueue<UploadHolder> mUploads = new ConcurrentLinkedQueue<UploadHolder>();
	/**
	 * Static so isWorking can be asked without a service instance; it is true from onCreate until
	 * onDestroy.
	 */
	private volatile static boolean mWorking = false;
	private UploadWorker mUploader;
	/**
	 * Built once from a localized pattern resource and used only to name the per-date upload
	 * folder.
	 */
	private SimpleDateFormat mDateFormat;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	private synchronized void setWorking(boolean aValue)
	{
		mWorking = aValue;
	}
	
	public synchronized static boolean isWorking()
	{
		return mWorking;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		setWorking(true);

		mDateFormat = new SimpleDateFormat();
		mDateFormat.applyLocalizedPattern(getText(R.string.upload_folder_datatime_format).toString());
		
		mUploader = new UploadWorker();
		mUploader.begin();
		
		Log.d(MOTION_DETECTOR,"Uploader Service Start");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Ending the worker also opens its lock, so a worker blocked waiting for uploads wakes up,
		// sees it is no longer working and leaves its loop.
		mUploader.end();
		mUploader = null;
		setWorking(false);
		
		Log.d(MOTION_DETECTOR,"Uploader Service Stop");
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A sticky service restarted by the system receives a null intent, which is ignored here.
		if (intent != null && intent.getAction() != null)
		{
			if (ADD_UPLOADER_ACTION.equals(intent.getAction()))
			{
				String path = intent.getStringExtra(FILE_UPLOAD_EXTRA);
				if (path != null)
				{
					// The queue is capped at 50 files; with 50 already waiting, the 51st path is
					// logged and dropped.
					if (mUploads.size() < 50)
					{
						Log.d(MOTION_DETECTOR,"Add To Uploader " + path);
						
						try
						{
							mUploads.add(new UploadHolder(path));
							// Wakes a worker that is blocked waiting for new uploads.
							mUploader.update();
						}
						catch (OutOfMemoryError anError)
						{
							Log.d(MOTION_DETECTOR,"No More Space For Uploads " + anError.getLocalizedMessage());
						}
					}
					else
					{
						Log.d(MOTION_DETECTOR,"No More Space For Uploads " + path);
					}
				}
			}
			else if (EXIT_UPLOADER_ACTION.equals(intent.getAction()))
			{
				Log.d(MOTION_DETECTOR,"Close Uploader");

				// The queue is cleared first, so the worker has nothing left to upload once end
				// lets its loop finish.
				mUploads.clear();
				mUploader.end();
			}
		}
		return Service.START_STICKY;
	}
	
	
	/**
	 * Joins the root folder and a subfolder with exactly one slash: ("/pics", "a") gives
	 * "/pics/a", and ("/", "a") gives "/a".
	 */
	private String createPath(String aRootFolder , String aFolder)
	{
		StringBuilder string = new StringBuilder(aRootFolder);
		if (!aRootFolder.endsWith("/"))
			string.append("/");
		string.append(aFolder);
		return string.toString();
	}
	
	
	public static Intent getBeginIntent(Context aContext , Class<?> aClass)
	{
		return new Intent(aContext, aClass);
	}
	
	public static Intent getExitIntent(Context aContext , Class<?> aClass)
	{
		Intent intent = new Intent(aContext, aClass);
		intent.setAction(EXIT_UPLOADER_ACTION);
		return intent;
	}
	
	public static Intent getUpdateIntent(Context aContext , Class<?> aClass , String aFileLocation)
	{
		Intent intent = new Intent(aContext, aClass);
		intent.setAction(ADD_UPLOADER_ACTION);
		intent.putExtra(FILE_UPLOAD_EXTRA, aFileLocation);
		return intent;
	}
	
	
	private final class UploadWorker extends NetworkThreded<Object , Object , Object>
	{
		/**
		 * Holds the worker's working flag and the gate it waits on: close before waiting, open to
		 * release the waiting worker.
		 */
		private final ConcurentLock mFlowControl = new ConcurentLock();
		
		public void begin()
		{
			mFlowControl.setWorking(true);
			// Closed before the worker starts, so its first wait on an empty queue holds until
			// update or end opens the gate.
			mFlowControl.close();
			try
			{
				execute();
			}
			catch (Exception anException)
			{
				Log.d(MOTION_DETECTOR,"Uploader Alredy Running");
			}
		}
		
		public void end()
		{
			mFlowControl.setWorking(false);
			mFlowControl.open();
		}
		
		
		public void update()
		{
			// Only opens the gate while the worker is still working; after end, the gate is left
			// as end set it.
			if (mFlowControl.isWorking())
				mFlowControl.open();
		}
		
		@Override
		protected void onPreExecute()
		{
			Log.d(MOTION_DETECTOR,"Uploader Created");
		}

		@Override
		protected Object doInBackground(Object... aParam)
		{
			// Settings are read once when the worker starts, so changes made on the settings
			// screen apply only to the next worker.
			final SharedPreferences preferences = PreferenceLoader.getDefaultSharedPreferences(Upload.this);
			
			final String adress = preferences.getString("server_adress", "");
			final int port = preferences.getInt("server_port", FTP.DEFAULT_PORT);
    		final String user = preferences.getString("user_user", "anonymous");
    		final String pasword = PasswordManager.getPasword(preferences,"user_passwoed");
    		
    		final boolean delete = preferences.getBoolean("deleteUpload", false);
    		final boolean uploadToDate = preferences.getBoolean("uploadToDate", false);
    		final String rootFolder = preferences.getString("server_folder", "/");
    		final File deleteFolder = FrameSaver.getFolder(Upload.this);
    		final boolean staticName = preferences.getBoolean("ftp_static_name", false);
    		
			// Counts consecutive connection failures and is reset to zero after each successful
			// connect.
			int retry = 0;
			
			while (mFlowControl.isWorking())
			{
    	    	if (mUploads.isEmpty())
    	    	{
    	    		if (delete)
    	    		{
    	    			try
    	    			{
    	    				final File[] deleteFiles = deleteFolder.listFiles(Constant.mDefaultFilter);
    	    				if (deleteFiles != null)
    	    				{
    							Log.d(MOTION_DETECTOR,"Cleaning Storage");
    								
    							for (final File file : deleteFiles)
    							{
    								// Only files in the frame folder that pass the default filter
    								// and are older than EXPIRE (12 hours) are deleted, and only
    								// while nothing is queued.
    								if (System.currentTimeMillis() - file.lastModified() > EXPIRE)
    									file.delete();
    							}
    	    				}
    	    			}
    	    			catch (Exception anException)
    	    			{
    							Log.d(MOTION_DETECTOR,"Exception While Cleaning, " + anException.getLocalizedMessage());
    	    			}
    	    		}
    	    		
					Log.d(MOTION_DETECTOR,"Waiting For New Uploads");
					mFlowControl.block();
    	    	}
    	    	else
    	    	{
    	    		if (Conectivity.isOnline(Upload.this))
    	    		{
    					Log.d(MOTION_DETECTOR,"New Uploads Added");

    					
    					boolean connected = false;
    					boolean logged = false;
    		    		boolean prepare = false;
    		    		
    					final FTPClient client = new FTPClient();
    					try
    					{
    		        		client.setConnectTimeout(5000);
    		        		client.setDataTimeout(10000);
    		        		
    		        		client.connect(InetAddress.getByName(adress), port);
    		        		connected = true;
    		        		
    		        		retry = 0;
    		        		
    		        		if (client.login(user, pasword))
    		        		{
    		        			logged = true;

    		        			if (client.changeWorkingDirectory(rootFolder) && client.setFileType(FTPClient.BINARY_FILE_TYPE))
    		        			{
    		        				prepare = true;
    		        			}
    		        			else
    		        			{
    		        				// A refused folder change or binary mode drops the whole queue
    		        				// rather than retrying, since the settings stay the same for
    		        				// this worker.
    		        				mUploads.clear();
    		        			}
    		        		}
    		        		else
    		        		{
    		        			mUploads.clear();
    		        		}
    					}
    					catch (Exception anException)
    					{
    						Log.d(MOTION_DETECTOR,"Exception While Connecting, " + anException.getLocalizedMessage());
    						
    						// Retry is checked before it is incremented, so the fifth consecutive
    						// connect failure is the first to clear the queue, as do later
    						// failures until a connect succeeds.
    						if (retry > 3)
    							mUploads.clear();
    						
    						++retry;
    					}
    					
    					if (connected && logged && prepare)
    					{
    						if (uploadToDate)
    						{
    							try
    							{
    			        			// The date folder is made relative to the current directory,
    			        			// which is the root folder just entered. Any failure is only
    			        			// logged, and files then go to whatever directory is current.
    			        			final String datePath = mDateFormat.format(System.currentTimeMillis());
    			        			final String dateFolder = createPath(rootFolder, datePath);
    			        			
    			        			if (!client.changeWorkingDirectory(dateFolder))
    			        			{
    			        				client.makeDirectory(datePath);
    			        				client.changeWorkingDirectory(dateFolder);
    			        			}
    							}
    							catch (Exception anException)
    							{
    								Log.d(MOTION_DETECTOR,"Exception While Chaging Folder, " + anException.getLocalizedMessage());
    							}
    						}
    						
    		        		// Passive mode makes the client open the data connection to the server
    		        		// for each transfer.
    		        		client.enterLocalPassiveMode();
    		        		
    			        	do
    			        	{
    			        		// Checked before every file so that end stops the upload run
    			        		// between files.
    			        		if (!mFlowControl.isWorking())
    			        			break;
    			        		
    			        		// peek, not poll: the file stays at the head of the queue until it
    			        		// is finished.
    			        		final UploadHolder upload = mUploads.peek();
    			        		if (upload != null)
    			        		{
									final File file = upload.getFile();
    			        			
									BufferedInputStream imput = null;
    			        			try
    			        			{
    				        			imput = new BufferedInputStream(new FileInputStream(file));
    			        				
    			        				if (staticName)
    			        				{
    			        					// Upload to a temporary name first, then replace the fixed file
    			        					client.deleteFile("motion_file.temp");
    					        			// The fixed name is replaced only after the temporary
    					        			// upload succeeds, so a failed transfer leaves the
    					        			// previous motion_file.jpg in place.
    					        			if (client.storeFile("motion_file.temp", imput))
    					        			{
    					        				client.deleteFile("motion_file.jpg");
    					        				client.rename("motion_file.temp", "motion_file.jpg");
    					        				
    					        				upload.setFinish();
    					        			}
    			        				}
    			        				else
    			        				{
    			        					if (client.storeFile(upload.getName(), imput))
    		    				        	{
    		    				        		upload.setFinish();
    		    				        	}
    			        				}
    			        			}
    			        			catch (FTPConnectionClosedException anException)
    			        			{
    			        				// Logout is skipped, and the socket is only disconnected.
    			        				// The current file stays queued for the next connection.
    			        				logged = false;
    			        				
    		        					Log.d(MOTION_DETECTOR,"Sever Closed Connection, " + anException.getLocalizedMessage());
    			        				break;
    			        			}
    			        			catch (Exception anException)
    								{
    									Log.d(MOTION_DETECTOR,"Exception While Uploading, " + anException.getLocalizedMessage());
    								}
    			        			finally
    			        			{
    		    						if (imput != null)
    		    						{
    		    							try
											{
    		    								imput.close();
											}
    		    							catch (Exception anException)
											{
												Log.d(MOTION_DETECTOR,"Exception While Closeing Stream");
											}
    		    						}
    			        			}
    			        			
    			        			// The item is removed, and its local file deleted, only once it
    			        			// is finished. A failed store ends this connection.
    			        			if (upload.isFinish())
    			        			{
    			        				// Removes the head item, which is the upload just
    			        				// finished.
    			        				mUploads.poll();
    			        				if (delete)
    			        				{
    			        					upload.deleteFile();
    			        				}
    			        			}
    			        			else
    			        				break;
    			        		}
							}
    			        	while (!mUploads.isEmpty());
    					}
    					
    					try
    					{
	    					// Logout is sent only when still logged in, so a connection already
	    					// closed by the server is just disconnected.
	    					if (logged)
	    					{
	    						client.logout();
	    					}
	    					if (connected)
	    					{
	    						client.disconnect();
	    					}
    					}
    					catch (Exception anException)
						{
    	    				Log.d(MOTION_DETECTOR,"Exception While Disconnecting " + anException.getLocalizedMessage());
						}
    					
    	    			Log.d(MOTION_DETECTOR,"Upload Complete");
    	    			// What is left failed: it is tried again after at most 10 s.
    	    			if (!mUploads.isEmpty() && mFlowControl.isWorking())
    	    			{
    	    				mFlowControl.close();
    	    				mFlowControl.block(10 * 1000L);
    	    			}
    	    		}
    	    		else
    	    		{
    	    			Log.d(MOTION_DETECTOR,"No Network Connectivity");
    	    			// While offline the worker polls for connectivity every 10 seconds at
    	    			// most.
    	    			mFlowControl.block(10 * 1000L);
    	    		}
    	    	}
    	    	
    	    	// Closed after each pass so the next wait blocks again; an add that opens the gate
    	    	// after this point makes that wait return at once, so no file is missed.
    	    	if (mFlowControl.isWorking())
    	    		mFlowControl.close();
			}
			
			// Anything still queued when the worker stops is discarded.
			mUploads.clear();
			return null;
		}

		
		
		@Override
		protected void onPostExecute(Object object)
		{
			Log.d(MOTION_DETECTOR,"Uploader Destroy");
			// The service stops itself once the worker has finished, including after the exit
			// action.
			stopSelf();
		}
	}
}
