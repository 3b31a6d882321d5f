package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.APILogs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An implementation of a {@link ProxyConnector} which tunnels through an
 *  HTTP proxy using the CONNECT method.
 */

public class HTTPProxyConnector implements ProxyConnector {


  // STATIC VARIABLES:



  /**
   * Matches a proxy status line of HTTP/1.1 or HTTP/1.0 with status 200.
   */

  private static final Pattern PROXY_RESPONSE =
    Pattern.compile("^HTTP/1.1 200|^HTTP/1.0 200");




  // MEMBER VARIABLES:



  /**
   * The host name or address of the HTTP Proxy server.
   */

  private String theHost = null;


  /**
   * The port number of the HTTP Proxy server.
   */

  private int thePort = 0;


  /**
   * The connection timeout.
   */

  private int theConnectionTimeout = 2000;




  // CONSTRUCTORS:



  /**
   * The default constructor. The host name and port must be set by calling
   *  the methods {@link #setHost} and {@link #setPort}.
   */

  public HTTPProxyConnector() {

    super();
    return;
  }


  /**
   * A constructor specifying all the necessary parameters to make a socket
   *   connection to the HTTP Proxy.
   */

  public HTTPProxyConnector(String host, int port) {

    super();

    theHost = host;
    thePort = port;
    return;
  }




  // METHODS:




  /**
   * Get the host name or address of the HTTP Proxy, or null if it has not
   *  been set.
   */

  public final String getHost() {

    return theHost;
  }

  /**
   * Set the host name or IP address of the HTTP Proxy server.
   */

  public final void setHost(String host) {

    theHost = host;
    return;
  }


  /**
   * Get the port number of the HTTP Proxy server.
   */

  public final int getPort() {
    return thePort;
  }


  /**
   * Set the port number of the HTTP Proxy server.
   */

  public void setPort(int port) {
    thePort = port;
    return;
  }



  /**
   * Get the connection timeout in milliseconds. This value is used as the
   *  connect timeout and the read timeout of the proxy socket.
   */

  public final int getConnectionTimeout() {

    return theConnectionTimeout;
  }

  /**
   * Set the connection timeout, specified in milliseconds.
   * Values that are not positive are ignored.
   */

  public final void setConnectionTimeout(int millisecondsTimeout) {

    // Zero and negative values leave the previous timeout in place. The initial value is 2000 ms.
    if(millisecondsTimeout > 0) {
      theConnectionTimeout = millisecondsTimeout;
    }
    return;
  }




  /**
   * Connects to the HTTP proxy and sends a CONNECT request for the host and
   *  port of the server details.
   * <P>
   * The connected socket is returned if the proxy answers with status 200,
   *  otherwise an {@link APIException} is thrown.
   * </P>
   */

  @Override
  public Socket doHandshake(ServerDetails serverDetails)
    throws APIException {

    // All checks come before any socket is created. A port of 0, as left by the no-argument
    // constructor, is rejected.
    if(serverDetails == null) {
      throw new APIException("No Server Details Specified");
    }

    if(getHost() == null) {
      throw new APIException("No Proxy Host Specified");
    }

    if(getPort() < 1) {
      throw new APIException("No Proxy Port Specified");
    }

    Socket socket = new Socket();
    InetSocketAddress proxyAddress = new InetSocketAddress(getHost(), getPort());
    OutputStream out = null;
    InputStream in = null;
    String reply = null;
    boolean handshakeDone = false;

    try {
      // The same timeout bounds the TCP connect and each read. A silent proxy ends in a
      // SocketTimeoutException, which is wrapped below.
      socket.setSoTimeout(getConnectionTimeout());
      // Buffer sizes come from the target server's details. These default to the maximum message
      // size.
      socket.setSendBufferSize(serverDetails.getOutputBufferSize());
      socket.setReceiveBufferSize(serverDetails.getInputBufferSize());

      socket.setKeepAlive(true);
      socket.setTcpNoDelay(true);
      // The socket goes to the proxy, not the server. The server is reached only through the
      // CONNECT request.
      socket.connect(proxyAddress, getConnectionTimeout());

      // Send the CONNECT command here

      out = socket.getOutputStream();

      // The target host and port appear in both the request line and the Host header. For example,
      // host "server" and port 3097 give "CONNECT server:3097 HTTP/1.1".
      String host = serverDetails.getHost();
      int port = serverDetails.getPort();

      StringBuilder sb = new StringBuilder();
      sb.append("CONNECT ");
      sb.append(host);
      sb.append(":");
      sb.append(port);
      sb.append(" ");
      sb.append("HTTP/1.1").append("\r\n");
      sb.append("User-Agent: Diffusion").append("\r\n");
      sb.append("Host: ").append(host).append(":").append(port)
        .append("\r\n");
      sb.append("Content-Length: 0").append("\r\n");
      sb.append("Proxy-Connection: Keep-Alive").append("\r\n");
      sb.append("Pragma: no-cache").append("\r\n");
      // The empty line ends the request headers. Without it the proxy would keep waiting for more
      // headers.
      sb.append("\r\n");

      reply = sb.toString();

      APILogs.getLogger().finest("Sending " + reply + " to HTTP Proxy");

      // Encode as 7-bit ASCII, falling back to the platform default.

      byte[] b;
      try {
        // If "ASCII7" is not a supported charset name, the platform default encoding is used
        // instead.
        b = reply.getBytes("ASCII7");
      }
      catch(UnsupportedEncodingException ignored) {
        b = reply.getBytes();
      }
      out.write(b);
      out.flush();

      // Read the response headers up to the blank line, keeping only the
      // first (status) line.
      in = socket.getInputStream();
      // Only the first 200 bytes of the status line are kept. A longer status line is truncated
      // before matching.
      byte[] replyBits = new byte[200];
      boolean complete = false;
      int lineTerminators = 0;
      int nBytes = 0;

      // The loop ends on two LF bytes in a row with CR ignored, so both "\r\n\r\n" and "\n\n" end
      // the headers.
      while(lineTerminators < 2) {
        int i = in.read();

        // EOF before the blank line means the proxy closed the connection mid-response.
        if(i < 0) {
          throw new APIException("Unexpected EOF from Proxy");
        }
        else if(i == 10) { // ASCII <NL>. Line terminator.
          // After the first LF, later header bytes are read and discarded. This keeps only the
          // status line in replyBits.
          complete = true;
          lineTerminators++;
          continue;
        }
        else if(i == 13) { // ASCII <CR>. Ignored.
          continue;
        }
        else {
          // Any other character means the current line is not blank.
          lineTerminators = 0;

          if(!complete && nBytes < replyBits.length) {
            replyBits[nBytes++] = (byte) i;
          }
        }
      }
      try {
        reply = new String(replyBits, 0, nBytes, "ASCII7");
      }
      catch(UnsupportedEncodingException ignored) {
        reply = new String(replyBits, 0, nBytes);
      }
      APILogs.getLogger().finest(
        "Receiving " + reply + " from HTTP Proxy");

      // find with the ^ anchors requires the match at the start. Only status 200 is accepted; any
      // other code is rejected.
      Matcher matcher = PROXY_RESPONSE.matcher(reply);
      if(!matcher.find()) {
        throw new APIException(
          "Unable to tunnel through " + theHost + ":" + thePort +
            ".  Proxy returns \"" + reply + "\"");
      }
      // Reading stopped right after the blank line, so later bytes stay unread for the caller.
      handshakeDone = true;
      return socket;
    }
    catch(IOException ex) {
      // I/O failures and timeouts during the handshake all surface as APIException.
      throw new APIException("HTTP Proxy Tunnel Handshake Failed", ex);
    }
    finally {
      if(!handshakeDone) {
        try {
          socket.close();
        }
        catch(IOException ignored) {
        }
      }
    }
  }
}
