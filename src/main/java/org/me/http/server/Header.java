package org.me.http.server;

/**
 * The request line of an HTTP request, such as "GET /frame.jpg HTTP/1.1", split into its method,
 * path and protocol. A part the line lacks stays empty.
 */
public class Header
{
   private final String mMethod;
   private final String mPath;
   private final String mProtocol;

   public Header(String request)
   {
      String[] parts = request.trim().split("\\s+");
      mMethod = parts.length > 0 ? parts[0] : "";
      mPath = parts.length > 1 ? parts[1] : "";
      mProtocol = parts.length > 2 ? parts[2] : "";
   }
}
