/*
 * On each received broadcast, hands the intent to Active.forwartControl together with two intents
 * built for the detector on and off actions.
 */
package org.alvivel.detector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.me.constant.Constant;

public class Control extends BroadcastReceiver implements Constant
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Active.forwartControl(context, intent, Active.getIntent(context, "org.alvivel.detector.ACTION_DETECTOR_ON"), Active.getIntent(context, "org.alvivel.detector.ACTION_DETECTOR_OFF"));
	}

}
