package org.me.core;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import org.alvivel.detector.R;
import org.me.constant.Constant;

/**
 * Static helpers shared by the app.
 */
public class Implements {

	/**
	 * Closes the stream, if any. A failure is only logged.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.d(Constant.MOTION_DETECTOR, "Can't Close Stream " + e.getLocalizedMessage());
			}
		}
	}

	public static void closeSocket(Socket socket) {
		closeStream(socket);
	}

	public static void closeServer(ServerSocket server) {
		closeStream(server);
	}

	/**
	 * Copies the input to its end into the output, leaving both open. Returns the bytes copied.
	 */
	public static long copyStream(InputStream input, OutputStream output) throws IOException {
		final byte[] buffer = new byte[8192];
		long count = 0;
		int read;
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
			count += read;
		}
		return count;
	}

	/**
	 * The device's address on the wifi network, as "a.b.c.d", or null when it has none.
	 */
	public static String getCurentAdress(Context context) {
		final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (manager != null && manager.getConnectionInfo() != null) {
			// The int holds the address in network order from its lowest byte up.
			final int ip = manager.getConnectionInfo().getIpAddress();
			if (ip != 0)
				return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
		}
		return null;
	}

	/**
	 * Fills metrics with those of the default display.
	 */
	public static void getDisplayMetrics(Context context, DisplayMetrics metrics) {
		Services.getDisplay(context).getMetrics(metrics);
	}

	/**
	 * Height of the system status bar in pixels, 0 when the system names none.
	 */
	public static int getStatusBarHeight(Context context) {
		final int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * Offers the text to any app that can send it, through a chooser.
	 */
	public static void sendWith(Context context, String text) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, context.getText(R.string.send_using)));
	}
}
