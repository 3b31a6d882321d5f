package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.message.MessageUtils;

import javax.net.ssl.SSLContext;

/**
 * An abstract superclass holding the details of a server to connect to.
 * <P>
 * Subclasses of this {@link ServerDetails} class are used to hold
 *  details of the parameters of different transport protocols.
 * </P>
 */

public abstract class ServerDetails {


  // MEMBER VARIABLES:



  /**
   * The identity of this implementation type.
   */

  private TransportProtocol theProtocol;



  /**
   * The input and output buffer sizes for the connection; -1 means the
   *  default is used.
   */

  private int theInputBufferSize = -1;
  /**
   * The setters only ever store -1 or a size at or above the minimum message size.
   */
  private int theOutputBufferSize = -1;



  /**
   * The server host name or IP address excluding any port number.
   */

  private String theHost = "localhost";



  /**
   * The TCP/IP port number of the server to which to connect.
   */

  private int thePort = 0;



  /**
   * A proxy connector that can provide an initialized socket connection.
   */

  private ProxyConnector theProxyConnector = null;



  /**
   * The write timeout in milliseconds; a negative value means the default
   *  is used.
   */

  private long theWriteTimeout = -1;



  /**
   * An SSL context to use for secure connections.
   */

  private SSLContext theSSLContext;




  // CONSTRUCTOR:



  /**
   * Constructor.
   */

  ServerDetails(TransportProtocol protocol) {

    super();
    // The protocol is fixed for the instance's lifetime and has no setter. The package-private
    // constructor keeps subclasses within this package.
    theProtocol = protocol;
    return;
  }




  // METHODS:



  /**
   * Return the transport protocol type for this server details object.
   */

  public final TransportProtocol getProtocol() {

    return theProtocol;
  }



  /**
   * Return the input buffer size.
   */

  public final int getInputBufferSize() {

    // If the default value is set then the buffer size is the maximum
    // message size.

    if(theInputBufferSize == -1) {
      // The default is looked up on every call rather than stored.
      return SystemProperties.getMaximumMessageSize();
    }
    return theInputBufferSize;
  }



  /**
   * Set the input buffer size in bytes.
   * A negative size restores the default; a size below the minimum
   *  message size is ignored.
   */

  public final void setInputBufferSize(int inputBufferSize) {

    // A size from 0 up to one below the minimum is ignored and keeps the previous value. Only a
    // negative size resets to the default.
    int minim = MessageUtils.getMinimumMaximumMessageSize();
    if(inputBufferSize >= minim) {
      theInputBufferSize = inputBufferSize;
    }
    else if(inputBufferSize < 0) {
      theInputBufferSize = -1;
    }
  }




  /**
   * Return the output buffer size.
   */

  public final int getOutputBufferSize() {

    // If the default value is set then the buffer size is the maximum
    // message size.

    if(theOutputBufferSize < 0) {
      // This test is equivalent to the == -1 test in getInputBufferSize, because the setter stores
      // only -1 or a valid size.
      return SystemProperties.getMaximumMessageSize();
    }
    return theOutputBufferSize;
  }

  /**
   * Set the output buffer size in bytes.
   * A negative size restores the default; a size below the minimum
   *  message size is ignored.
   */

  public final void setOutputBufferSize(int outputBufferSize) {

    int minim = MessageUtils.getMinimumMaximumMessageSize();
    if(outputBufferSize >= minim) {
      theOutputBufferSize = outputBufferSize;
    }
    else if(outputBufferSize < 0) {
      theOutputBufferSize = -1;
    }
  }



  /**
   * Test to see whether this is a secure connection using SSL.
   */

  public abstract boolean isSecureConnection();



  /**
   * Return the write timeout in milliseconds, or the default write timeout
   *  if none has been set.
   */

  public final long getWriteTimeout() {

    // A negative value means unset, and the default is looked up on every call.
    if(theWriteTimeout < 0) {
      return SystemProperties.getDefaultWriteTimeout();
    }
    return theWriteTimeout;
  }

  /**
   * Set the timeout for socket writes in milliseconds.
   * Negative values are rejected.
   */

  public final void setWriteTimeout(long millisecondsTimeout)
    throws APIException {

    // Zero is accepted; only negative timeouts are rejected.
    if(millisecondsTimeout < 0) {
      throw new APIException("Invalid timeout value " + millisecondsTimeout);
    }
    theWriteTimeout = millisecondsTimeout;
  }



  /**
   * Internal method for use by the API Code to set the host.
   * A null host is ignored.
   */

  final void setHostInternal(String host) {

    // Keeping the old host on null is what leaves TCPSSLServerDetails() with "localhost".
    if(host != null) {
      theHost = host;
    }
    return;
  }


  /**
   * Retrieve the set address of the host for this server details object.
   */

  public final String getHost() {

    return theHost;
  }


  /**
   * Internal method for use by the API Code to set the port.
   */

  void setPortInternal(int port) {

    // There is no range check here. WSServerDetails may store -1 when its URI has no port.
    thePort = port;
    return;
  }




  /**
   * Retrieve the set port number of the host for this server details object.
   */

  public final int getPort() {
    return thePort;
  }


  /**
   * If you are using a proxy to connect to the server then specify it here.
   */

  public final void setProxyConnector(ProxyConnector proxyConnector) {
    theProxyConnector = proxyConnector;
    return;
  }


  /**
   * Retrieve the current proxy connector object.
   * This method returns null if such an object has not been set.
   */

  public final ProxyConnector getProxyConnector() {
    // A null result means the server is connected to directly rather than through a proxy
    // connector.
    return theProxyConnector;
  }



  /**
   * Get the SSL context to be used to establish trust if using SSL.
   */

  public final SSLContext getSSLContext() {
    // This is null until setSSLContext is called.
    return theSSLContext;
  }


  /**
   * Set the SSL context to be used to establish trust if using SSL.
   */

  public final void setSSLContext(SSLContext context) {
    theSSLContext = context;
    return;
  }
}
