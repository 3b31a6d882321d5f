package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.publisher.ClientThrottler;
import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * Interface for objects providing tasks that have multiplexer client
 * <b>effects</b>.
 */
interface MultiplexerClientProxy {
  /**
   * Add a subscription to the client.
   * @param topicName the name of the topic to add.
   */
  void addSubscription(String topicName);

  /**
   * Remove a subscription from the client.
   * @param topicName the full name of the topic.
   */
  void removeSubscription(String topicName);

  /**
   * Indicate that the client has sent a keep-alive.
   */
  void keepAlive();

  /**
   * Register the client with the multiplexer that the client is connected to.
   */
  void register();

  /**
   * Close the client.
   */
  void close();

  /**
   * Wakeup the client and associated multiplexer.
   */
  void wakeup();

  /**
   * Contract the client's queue.
   */
  void contractQueue();

  /**
   * Remove the throttler from the client.
   * @return true if throttled.
   */
  boolean removeThrottler();

  /**
   * @return true if the client is currently throttled.
   */
  boolean isThrottled();

  /**
   * Return the throttler associated with the client.
   * @return the throttler or null.
   */
  ClientThrottler getThrottler();

  /**
   * Set a throttler for the client.
   *
   * @param throttlerType the type of throttling to apply.
   * @param throttlerValue the throttler value, units depend on type.
   * @return the throttler
   */
  ClientThrottler throttle(ClientThrottlerType throttlerType,
      int throttlerValue);

  /**
   * Remove a filter from the message queue that will be applied to every
   * message going out to client.
   *
   * @param filter
   *          the filter to remove.
   * @return true if the filter is removed.
   */
  boolean removeQueueMessageFilter(MessageFilter filter);

  /**
   * Set a filter on the message queue that will be applied to every message
   * going out to client.
   *
   * @param filterName the name of the filter.
   * @param filter the filter to add.
   */
  void addQueueMessageFilter(String filterName, MessageFilter filter);

  /**
   * Set the maximum message size for the client.
   * @param maxSize the maximum message size (bytes) per message.
   */
  void setMaximumMessageSize(int maxSize);

  /**
   * Set the conflation policy.
   * @param conflate -TRUE if messages may be conflated.
   */
  void setConflation(boolean conflate);

  /**
   * @return the current conflation policy.
   */
  boolean isConflating();

  /**
   * Set thresholds used for notifying clients of path level message conflation.
   * @param upperThreshold conflation threshold at which a client is notified of
   * conflation start.
   * @param lowerThreshold conflation threshold at which a client is notified of
   * conflation end.
   * @throws DiffusionException if thresholds are invalid.
   */
  void setThresholds(int upperThreshold, int lowerThreshold)
      throws DiffusionException;

  /**
   * @return the upper threshold used for notifying clients of path level
   * message conflation.
   */
  int getUpperThreshold();

  /**
   * @return the lower threshold used for notifying clients of path level
   * message conflation.
   */
  int getLowerThreshold();

  /**
   * Set the size of the client queue.
   * @param maxSize the maximum number of messages to queue for a client.
   */
  void setMaximumQueueSize(int maxSize);

  /**
   * Return the client queue size.
   *
   * @return the max number of messages that the queue can hold
   */
  int getMaximumQueueSize();

  /**
   * Return the largest queue size since the last read.
   *
   * @return the largest demand on the queue since it was last read.
   */
  int getLargestQueueSize();

  /**
   * Return the current queue size.
   *
   * @return the current size of the queue.
   */
  int getCurrentQueueSize();

  /**
   * Return the conflation count for the multiplexer client
   * @param reset reset the count to zero.
   * @return the number of conflated messages
   */
  long getConflationCount(boolean reset);

  /**
   * Send a message to the client.
   *
   * @param message to send.
   * @param priority priority of the message.
   *
   * @return true if the Message was successfully queued.
   */
  boolean sendMessage(Message message, MessagePriority priority);

  /**
   * Requeue a message.
   *
   * @param message the message to re-queue.
   */
  void requeueMessage(Message message);

  /**
   * Respond to a server ping.
   *
   * @param pingId the ping identifier
   */
  void serverPingResponse(long pingId);

  /**
   * @return the multiplexer client being proxied.
   */
  MultiplexerClient getMultiplexerClient();

  /**
   * Set the message channel that the multiplexer client to be proxied will be
   * using from now.
   *
   * @param messageChannel Link the multiplexer client to a communication link.
   */
  void setMessageChannel(MessageChannel messageChannel);

  /**
   * Send a handshake response back to the client.
   *
   * @param handshake the client handshake to write out.
   * @param keepAlive true if we should update the keepalive.
   */
  void sendHandshake(InboundHandshake handshake, boolean keepAlive);
}
