/*
 * Runs a blocking HTTP server on an AsyncTask thread that serves one JPEG frame per connection,
 * one client at a time. begin opens the listening socket and starts the loop. For each client the
 * loop reads and discards the request headers, asks the callback to prepare a frame and polls
 * until one arrives, then hands the frame to the subclass's onServerRequest to write the response.
 * end clears the work flag and closes the socket, which unblocks accept and ends the loop.
 */
package org.me.http.server;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.me.constant.Constant;
import org.me.core.Implements;

public abstract class HttpServer extends AsyncTask<Object, Integer, Object>
   implements Constant
{
   /**
    * Supplies frames. onRequestFrame is called once per request, then onGetFrame is polled and
    * returns null until a frame is ready.
    */
   public static interface ProcessorCallback
   {
      public void onRequestFrame();

      public byte[] onGetFrame();
   }

   protected static final SimpleDateFormat mDate 
      = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
   
   private volatile boolean mWork = false;

   private ServerSocket mServerSocket = null;
   private ProcessorCallback mCallback = null;

   static
   {
      // Formats the Date header in GMT to match the literal 'GMT' in the pattern.
      mDate.setTimeZone(TimeZone.getTimeZone("GMT"));
   }

   protected abstract void onServerStart();
   
   protected abstract void onServerStop();
   
   protected abstract void onServerRequest(Socket socket, BufferedReader input, 
      OutputStream output, PrintWriter writer, Header header, byte[] jpeg) 
         throws Exception;

   public HttpServer(ProcessorCallback callback)
   {
      mCallback = callback;
   }

   public boolean begin(int port)
   {
      boolean can = false;

      // A second call, including one after end, does nothing and returns false, since
      // mServerSocket is never reset.
      if (mServerSocket == null)
      {
         try
         {
            mWork = true;
            mServerSocket = new ServerSocket(port);

            if (mServerSocket != null)
            {
               if (!mServerSocket.isClosed())
               {
                  // An AsyncTask can be executed only once, so each instance serves one run.
                  // THREAD_POOL_EXECUTOR keeps the loop from queuing behind other serially run
                  // tasks.
                  executeOnExecutor(THREAD_POOL_EXECUTOR);
                  can = true;
               }
            }
         }
         catch (Exception ex)
         {
            Log.d(MOTION_DETECTOR, "Could not listen on port: ", ex);
         }
      }

      return can;
   }

   public void end()
   {
      mWork = false;
      // Closing the socket makes a blocked accept throw SocketException, which the loop does not
      // log because mWork is already false.
      Implements.closeServer(mServerSocket);
   }

   @Override
   protected Object doInBackground(Object... params)
   {
      onServerStart();
      
      while (mWork)
      {
         try
         {
            Socket socket = mServerSocket.accept();
            // Reads from this client give up after 10 seconds, so a silent client holds the single
            // loop no longer than that.
            socket.setSoTimeout(10000);

            BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream output = socket.getOutputStream();
            PrintWriter writer = new PrintWriter(output);

            try
            {
               String request = input.readLine();

               if (request != null)
               {
                  String headerString = input.readLine();

                  // Header lines are read up to the blank line and ignored; only the request line
                  // reaches Header.
                  while (headerString != null && headerString.trim().length() > 0)
                  {
                     headerString = input.readLine();
                  }

                  byte[] jpeg = null;

                  mCallback.onRequestFrame();

                  int attempts = 0;

                  // Poll for a frame, giving up after 51 attempts
                  do
                  {
                     jpeg = mCallback.onGetFrame();
                     ++attempts;

                     if (jpeg == null && attempts <= 50)
                     {
                        // With 50 sleeps of 200 ms, a client waits up to about 10 seconds for a
                        // frame. If none arrives, the connection is closed without a response.
                        SystemClock.sleep(200);
                     }
                  }
                  while (jpeg == null && attempts <= 50);

                  if (jpeg != null)
                  {
                     onServerRequest(socket, input, output, writer, new Header(request), jpeg);
                  }
               }
            }
            catch (Exception ex)
            {
               Log.d(MOTION_DETECTOR, "Worker Exception ", ex);
            }
            finally
            {
               // Streams and socket are closed after each request, whether it succeeded or threw.
               Implements.closeStream(output);
               Implements.closeStream(input);
               Implements.closeSocket(socket);
            }
         }
         catch (SocketTimeoutException ex)
         {
            Log.d(MOTION_DETECTOR, "Server Waiting");
         }
         catch (SocketException ex)
         {
            if (mWork)
            {
               Log.d(MOTION_DETECTOR, "Server Socket Exception", ex);
            }
         }
         catch (Exception ex)
         {
            Log.d(MOTION_DETECTOR, "Server Exception ", ex);
         }
      }

      onServerStop();
      
      return null;
   }
}
