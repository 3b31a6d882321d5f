package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;

import java.util.Map;

/**
 * Factory interface for {@link ClientPackageInterface}'s.
 *
 */
interface InternalClientFactory {
  /**
   * Create {@link ClientPackageInterface} with the provided parameters.
   *
   * @param connectorContext the pool context
   * @param clientContext the connector or manager services
   * @param connectionInfo the connection information
   * @param properties additional properties.
   */
  ClientPackageInterface create(
      ConnectorContext connectorContext,
      ClientContext clientContext,
      ConnectionInfo connectionInfo,
      Map<String, String> properties);

  /**
   * Create {@link ClientPackageInterface} for failover with the provided parameters.
   *
   * @param clientInfo the information of the client
   * @param connectorContext the pool context
   * @param clientContext the connector or manager services
   */
  ClientPackageInterface createForFailover(
      ClientInfo clientInfo,
      ConnectorContext connectorContext,
      ClientContext clientContext);
}
