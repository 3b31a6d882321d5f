package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

/**
 * Passed unchanged along the ConnectionHandler chain with each connect and reconnect call.
 */
public interface ConnectorContext {

  /**
   * This returns the connector configuration.
   *
   * @return the ConnectorConfig
   */
  ConnectorConfig getConfiguration();

  ClientValidator getValidator();

  /**
   * This returns the definitions and defaults for the outbound message queues.
   *
   * @return the OutboundQueueConfiguration
   */
  OutboundQueueConfiguration getQueueConfiguration();

  /**
   * Obtains a inbound thread pool.
   *
   * @return the thread pool
   */
  ExecutionPool getInboundThreadPool();

}
