package org.me.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.me.constant.Constant;

/**
 * Network useful wrapper class
 * 
 * @see Constant
 * */
public class Conectivity implements Constant
{
    
    /**
     * Fetch current network info
     * 
     * @param context {@link Activity} or {@link Service} context
     * 
     * @return current network status, return null if no network data
     * */
    public static NetworkInfo getConectivity(Context context)
    {
        // getSystemService is handed the raw context, so any Activity or Service context works
        // here.
        ConnectivityManager conection = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no default network is active, so callers must
        // check for null.
        return conection.getActiveNetworkInfo();
    }
    
    /**
     * Check exist of network conectivity 
     * 
     * @param context {@link Activity} or {@link Service} context
     * 
     * @return true if network is connected, false otherwise
     * */
    public static boolean isOnline(Context context)
    {
        NetworkInfo netInfo = getConectivity(context);
        
        // A null result counts as offline, and so does a network that is present but not yet
        // connected.
        return (netInfo != null && netInfo.isConnected());
    }
}
