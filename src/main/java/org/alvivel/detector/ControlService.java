/*
 * Started service that passes its start intent, with intents for the detector on and off actions,
 * to Active.forwartControl, then stops itself.
 */
package org.alvivel.detector;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.me.constant.Constant;

public class ControlService extends Service implements Constant
{
	@Override
	public IBinder onBind(Intent intent )
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Active.forwartControl( this, intent, Active.getIntent( this, "org.alvivel.detector.ACTION_DETECTOR_ON"), Active.getIntent( this, "org.alvivel.detector.ACTION_DETECTOR_OFF"));
		// Stopped right after forwarding, so the service does not stay running between commands.
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}

}
