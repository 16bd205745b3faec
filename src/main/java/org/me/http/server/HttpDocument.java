/*
 * Answers each request with the JPEG frame the server loop passes in, as a single HTTP/1.0
 * response whose no-cache headers make every fetch return a fresh image, and logs server start and
 * stop.
 */
package org.me.http.server;

import android.util.Log;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class HttpDocument extends HttpServer
{
   public HttpDocument(ProcessorCallback callback)
   {
      super(callback);
   }

   @Override
   protected void onServerStart()
   {
      Log.d(MOTION_DETECTOR, "Starting HTTP Server");
   }

   @Override
   protected void onServerStop()
   {
      Log.d(MOTION_DETECTOR, "Stopping HTTP Server");
   }

   @Override
   protected void onServerRequest(Socket socket, BufferedReader input, 
      OutputStream output, PrintWriter writer, Header header, byte[] jpeg) 
         throws Exception
   {
      writer.print("HTTP/1.0 200 " + "\r\n");
      writer.print("Server: Motion Detector v1 " + "\r\n");
      writer.print("Date: " + mDate.format(System.currentTimeMillis())+ "\r\n");
      writer.print("Cache-Control: max-age=0, no-cache, no-store, must-revalidate " + "\r\n");
      writer.print("Pragma: no-cache " + "\r\n");
      writer.print("Content-Type: image/jpeg " + "\r\n");
      writer.print("Content-Length: " + jpeg.length + " " + "\r\n");

      writer.print("\r\n");
      // The writer must be flushed before the raw bytes go to the same stream, or the buffered
      // headers would arrive after the image.
      writer.flush();

      output.write(jpeg);
      output.flush();
   }
}
