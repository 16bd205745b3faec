/*
 * Listener that WindowView notifies, with its Context, when its surface is created or destroyed.
 */
package org.ixvolin.api;

import android.content.Context;

public interface WindowCallback {
    public void onCreated(Context context);
    public void onChanged(Context context, int format, int width, int height);
    public void onDestroyed(Context context);
}
