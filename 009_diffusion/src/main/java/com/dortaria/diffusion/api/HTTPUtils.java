/*
 * Static HTTP helpers: one turns servlet request headers into a single string, one reads a single
 * CRLF-terminated line from a raw stream, and one posts an empty body and returns the first line
 * of the reply. processRequest calls getURLConnection, then writeURLConnection, then
 * processConnectionResponse, and must keep that order: configure, then write, then read.
 */
package com.dortaria.diffusion.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

public final class HTTPUtils
{
  public static String dumpHeaders(HttpServletRequest request)
  {
    Enumeration em = request.getHeaderNames();
    
    StringBuilder buffer = new StringBuilder();
    
    while(em.hasMoreElements())
    {
      String header = (String)em.nextElement();
      
      // Each header becomes name=value plus "|", as in "host=a|accept=b|"; getHeader gives only
      // the first value of a repeated header.
      buffer.append(header);
      buffer.append("=");
      buffer.append(request.getHeader(header));
      buffer.append("|");      
    }
    
    return buffer.toString();
  }
  
  public static String readHttpHeader(InputStream inputStream)
  throws IOException
  {
    StringBuilder buf = new StringBuilder();
    // The first byte is read before the loop, and each pass reads the next byte at its end; -1 at
    // any point fails.
    int b = inputStream.read();
    do
    {
      if (b == -1)
        throw new IOException("Unexpected EOF");

      // CR must be followed by LF, and neither is added to the result.
      if (b == '\r')
      {
        if (inputStream.read() != '\n')
          throw new IOException("Missing CRLF");
        
        break;
      }

      buf.append((char)b);
      b = inputStream.read();
    } while (buf.length() <= 128);

    // A 128-character line passes, but a 129th character before CR ends the loop and throws here.
    if (buf.length() > 128)
      throw new IOException("HTTP header is too long: " + buf);

    return buf.toString();
  }
  
  
  /**
   * Issues a post request to the given URL.
   * 
   * @param url URL to send the request to
   * @param requestProperties request properties
   * @return the first line of the response body
   * @throws IOException if the request fails for any reason
   */
  public static String processRequest(URL url,
      Properties requestProperties)
  throws IOException
  {
    URLConnection connection = getURLConnection(url, requestProperties);
    writeURLConnection(connection);
    return processConnectionResponse(connection);
  }
  
  public static void writeURLConnection(URLConnection connection)
  throws IOException
  {
    PrintWriter output = new PrintWriter(new OutputStreamWriter(connection.getOutputStream()));
    // Writing nothing sends a zero-length body.
    output.print("");
    output.flush();
    output.close();
  }
  
  public static String processConnectionResponse(URLConnection connection)
  throws IOException
  {
    BufferedReader rd = null;
    
    // Any non-null Content-Encoding is treated as gzip.
    if (connection.getContentEncoding() == null)
    {
      rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
    }
    else
    {
      rd = new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream())));     
    }
    
    try
    {
      // Returns null if the body is empty.
      return rd.readLine(); // get the response from the server
    }
    finally
    {
      rd.close();
    }
  }
  
  public static URLConnection getURLConnection(URL url,
      Properties properties)
  throws IOException
  {
    URLConnection connection = url.openConnection();
    ((HttpURLConnection)connection).setRequestMethod("POST");
    
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setUseCaches(false);
    connection.setRequestProperty("Content-Type", "text/plain");
    connection.setRequestProperty("type", "J");    
    connection.setRequestProperty("Accept-Encoding", "gzip");

    // Caller properties are set after the defaults, so the same key overrides them.
    Enumeration<?> e = properties.propertyNames();

    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      connection.setRequestProperty(key, properties.getProperty(key));
    }

    return connection;
  }
}
