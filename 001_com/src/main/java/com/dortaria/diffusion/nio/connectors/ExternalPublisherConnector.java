package com.dortaria.diffusion.nio.connectors;

import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.jmdns.DiffusionDNSService;
import com.dortaria.diffusion.nio.acceptor.Acceptor;
import com.dortaria.diffusion.nio.acceptor.ExternalPublisherAcceptor;

/**
 * Represents a Publisher Connector.
 */
final class ExternalPublisherConnector extends Connector {

  /**
   * Constructor for use when created from a configuration file (Server Start).
   * @param aType the connector type
   * @param anId the ID of the connector
   * @throws DiffusionException
   */
  ExternalPublisherConnector(ConnectorType aType, String anId)
    throws DiffusionException {
    super(aType, anId);
  }
  
  /**
   * Returns false, so this connector reports that it does not draw on the output buffer pool.
   */
  @Override
  boolean usesOutputBufferPool() {
    return false;
  }

  
  /* (non-Javadoc)
   * @see com.dortaria.diffusion.nio.connectors.Connector#createAcceptor(java.lang.String)
   */
  @Override
  Acceptor createAcceptor(String aName) throws DiffusionException {
    return new ExternalPublisherAcceptor(this, aName);
  }

  
  @Override
  void registerConnectorService() {
    // Registration advertises the management name, port and acceptor count. Unregistering passes
    // only the management name, so that name must not change between the two calls.
    DiffusionDNSService.registerExternalPublisher(
      getManagementName(), getPort(), getNumberOfAcceptors());
  }
  

  @Override
  void unregisterConnectorService() {
    DiffusionDNSService.unregisterExternalPublisher(getManagementName());
  }
}
