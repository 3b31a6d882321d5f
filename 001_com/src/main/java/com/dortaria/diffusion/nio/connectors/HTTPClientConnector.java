package com.dortaria.diffusion.nio.connectors;

import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.http.HTTPWebServerDetails;
import com.dortaria.diffusion.properties.ConnectorsProperties;

/**
 * Represents an HTTP Client Connector.
 */
public final class HTTPClientConnector extends ClientConnector implements HTTPClientConnectorMBean {
  
  /** The details of the Web Server associated with this Conector */
  private final HTTPWebServerDetails theWebServerDetails;
  
  /**
   * Constructor for use when created from a configuration file (Server Start).
   * @param aType the connector type
   * @param anId the ID of the connector
   * @throws DiffusionException
   */
  public HTTPClientConnector(ConnectorType aType, String anId)
      throws DiffusionException {
    // super runs first, so getConnectorType() and getConnectorId() are available for the web
    // server lookup below.
    super(aType, anId);
    // This is null when the connector has no webserver property, and it is passed to
    // HTTPWebServerDetails unchanged.
    String webserver = ConnectorsProperties.getWebServerName(getConnectorType(), getConnectorId());
    theWebServerDetails = new HTTPWebServerDetails(webserver);
  }

//-------------------------------------------------------------------------------------------------
// HTTP Client Connector is always a HTTP or WebSockets Connector
//-------------------------------------------------------------------------------------------------

  /**
   * Returns true. An HTTP Connector always handles HTTP Protocol.
   * @return true
   */
  @Override
  public boolean handlesHTTP() {
    // Always true, whatever the connector's http property says, because this class never reads
    // that flag.
    return true;
  }  


//-------------------------------------------------------------------------------------------------
// HTTPClientConnectorMBean
//-------------------------------------------------------------------------------------------------
  /**
   * Tell the Client Connector that the Connector's contents (ie files etc)
   * have changed and the cache is now out of date and needs to be flushed
   */
  @Override
  public void clearCache() {
    // Delegates to the single HTTPWebServerDetails built in the constructor, so the flush affects
    // only this connector's web server details.
    theWebServerDetails.clearCache();
  }

  
//-------------------------------------------------------------------------------------------------
//Get Web Server Details
//-------------------------------------------------------------------------------------------------  
  /**
   * Obtain the Details of the HTTP Web Server associated with this Connector
   * @return the Details of the Web Server
   */
  @Override
  public HTTPWebServerDetails getWebServerDetails() {
    // The same instance is returned on every call, because the field is final and set once per
    // connector.
    return theWebServerDetails;
  }  
}
