package com.dortaria.diffusion.comms.connector;

/**
 * This is a listener for the removal of a TCP Connector.
 */
public interface ConnectorListener {
  /**
   * Indicates that the Connector has been removed.
   *
   * @param theConnector TCP Connector reference.
   */
  void connectorRemoved(Connector theConnector);
}
