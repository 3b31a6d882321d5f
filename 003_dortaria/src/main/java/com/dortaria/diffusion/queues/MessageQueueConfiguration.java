package com.dortaria.diffusion.queues;

/**
 * Defines a service allowing a configuration to determine the properties
 * of message queues it requires.
 * 
 */
public interface MessageQueueConfiguration {

  /**
   * @param queueName name of a queue
   * @return true if the queue is configured, false otherwise
   */
  boolean hasQueue(String queueName);

  /**
   * @return default queue name
   */
  String getDefaultQueueName();

  /**
   * Configures a message queue according to this service's configuration.
   * 
   * @param queueName the queue name, or null to use default
   * @param queue the queue to configure
   */
  void configure(String queueName, OutboundMessageQueue queue);
}
