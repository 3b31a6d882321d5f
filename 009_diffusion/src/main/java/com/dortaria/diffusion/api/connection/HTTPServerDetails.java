package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;

import java.net.URI;
import java.net.URL;

/**
 * This class is used to specify the server details for a connection using
 *  HTTP connectivity.
 */

public final class HTTPServerDetails extends ServerDetails {


  /**
   * An HTTP Server URI.
   */

  private URI theURI;


  /**
   * Set true if this is a secure connection; default is false.
   * It is set from the protocol of each URL set: true for https.
   */

  private boolean thisIsSecure = false;



  /**
   * The default constructor, which uses a URL on localhost port 8080.
   */

  public HTTPServerDetails() {

    super(TransportProtocol.HTTP);

    try {
      // The literal is a valid URL, so no exception is expected here.
      setURL("http://localhost:8080/diffusion/");
    }
    catch(Exception ex) {
      ex.printStackTrace(); // (should not occur)
    }
    return;
  }


  /**
   * Allocate an HTTP server details object for the URL specified.
   */

  public HTTPServerDetails(URL connectURL)
    throws APIException {

    super(TransportProtocol.HTTP);
    setURL(connectURL);
    return;
  }



  /**
   * Allocate an HTTP server details object for the URL specified.
   */

  public HTTPServerDetails(String theURL)
    throws APIException {

    super(TransportProtocol.HTTP);
    setURL(theURL);
    return;
  }




  /**
   * Convert the string representation of a URL to a Java URL object and
   *   save the URL used to connect to the server.
   */

  public void setURL(String url)
    throws APIException {

    if(url == null) {
      throw new APIException("Null URL");
    }

    URL origURL;
    try {
      origURL = new URL(url);
    }
    catch(Exception ex) {
      throw new APIException(
        "Unable to parse URL - " + ex.getLocalizedMessage());
    }
    setURL(origURL);
    return;
  }




  /**
   * Save the URL used to connect to the server.
   */

  public void setURL(URL url)
    throws APIException {

    if(url == null) {
      throw new APIException("Null URL");
    }
    URL aURL = url;         // (work with a local copy)

    try {

      // Append the "/diffusion/" end point to the file part of the URL, unless it is already there.
      // The port defaults to the scheme's, 443 for https and 80 otherwise, when the URL has none.

      String protocol = aURL.getProtocol().toLowerCase();

      thisIsSecure = protocol.equals("https");
      if(aURL.getFile().length() == 0) {
        aURL = new URL(aURL, "/diffusion/");
      }
      else if(!aURL.getFile().endsWith("/diffusion/")) {
        aURL = new URL(aURL, aURL.getFile() + "/diffusion/");
      }

      // toURI may throw URISyntaxException. That exception, and any other, is rethrown as
      // APIException below.
      theURI = aURL.toURI();
      // A null host is ignored by setHostInternal, so the previous host is kept.
      setHostInternal(theURI.getHost());

      // URI.getPort returns -1 when no port is given, so the scheme's default port is used then.
      if(theURI.getPort() == -1) {
        setPortInternal(thisIsSecure ? 443 : 80);
      }
      else {
        setPortInternal(theURI.getPort());
      }
      return;
    }
    catch(Exception ex) {
      throw new APIException("Unable to set URL", ex);
    }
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
