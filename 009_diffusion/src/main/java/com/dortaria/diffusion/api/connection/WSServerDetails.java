package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;

import java.net.URI;
import java.net.URL;

/**
 * This class is used to contain the server details for a WebSocket
 *   connection.
 */

public final class WSServerDetails extends ServerDetails {


  /**
   * This URI is saved as given. Its host and port are copied into the superclass when it is set.
   */
  private URI theURI;


  /**
   * Set true if this is a secure connection; default is false.
   * When a URI with the "wss" scheme is set, the connection is secure.
   */

  private boolean thisIsSecure = false;




  /**
   * The default constructor, which uses a URL on localhost port 8080.
   */

  public WSServerDetails() {

    super(TransportProtocol.WS);

    try {
      // This literal already has a path, so nothing is appended to it.
      setURL("ws://localhost:8080/diffusion");
    }
    catch(Exception ex) {
      ex.printStackTrace(); // (should not occur)
    }
    return;
  }



  /**
   * Allocate a WS server details object for the URL specified.
   */

  public WSServerDetails(String url)
    throws APIException {

    super(TransportProtocol.WS);
    setURL(url);
    return;
  }


  /**
   * Allocate a WS server details object for the URL specified.
   */

  public WSServerDetails(URL url)
    throws APIException {

    super(TransportProtocol.WS);
    setURL(url);
    return;
  }




  /**
   * Parse the string representation of a URL and save it as the URI used
   *   to connect to the server. If it has no path, "/diffusion" is appended.
   */

  public void setURL(String urlSpec)
    throws APIException {

    try {
      URI uri = new URI(urlSpec);
      if(uri.getPath().length() == 0) {
        uri = new URI(urlSpec + "/diffusion");
      }
      setURI(uri);
      return;
    }
    catch(Exception ex) {
      // Any parse failure, including a null spec, becomes an APIException carrying only the
      // message.
      throw new APIException(ex.getLocalizedMessage());
    }
  }


  /**
   * Convert a Java URL object to a URI and save it as the URI used to
   *   connect to the server.
   */

  public void setURL(URL url) throws APIException {

    try {
      // Unlike the String form, this does not append "/diffusion" when the path is empty.
      setURI(url.toURI());
      return;
    }
    catch(Exception ex) {
      throw new APIException(ex.getLocalizedMessage());
    }
  }



  private void setURI(URI uri) {

    setHostInternal(uri.getHost());
    // A URI with no port stores -1 here, since URI.getPort returns -1 in that case.
    setPortInternal(uri.getPort());

    // The scheme is compared case-insensitively. A null scheme throws NullPointerException, which
    // both setURL methods turn into APIException.
    thisIsSecure = uri.getScheme().toLowerCase().equals("wss");

    theURI = uri;
  }





  /**
   * Get the URI representation of the end point URL.
   */

  public URI getURI() {
    return theURI;
  }




  /**
   * Test to see whether this is a secure connection using SSL.
   */

  @Override
  public boolean isSecureConnection() {
    return thisIsSecure;
  }



  /**
   * Return a representation of this object.
   */

  @Override
  public String toString() {
    return getProtocol() + " - " + theURI.toASCIIString();
  }

}
