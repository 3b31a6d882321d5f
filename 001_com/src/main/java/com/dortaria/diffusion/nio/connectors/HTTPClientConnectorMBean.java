package com.dortaria.diffusion.nio.connectors;

/**
 * Provides access to the methods of an HTTP Client Connector that can be 
 * access remotely by MBean clients.
 *
 */
public interface HTTPClientConnectorMBean extends ClientConnectorMBean {
  
  /**
   * Notifies this Connector that its contents have changed and its cache
   * is now out of date and needs to be flushed.
   */
  public void clearCache();

}
