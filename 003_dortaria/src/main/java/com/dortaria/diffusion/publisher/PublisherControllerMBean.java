package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.management.Impact;

/**
 * MBean that contains attributes and operations for controlling publishers, such a start and stop functions.
 */
@Description("Management interface for a publisher")
@DocumentedMBean
public interface PublisherControllerMBean {

  // Operations

  /**
   * Start this publisher.
   *
   * @throws Exception
   *           if the Publisher cannot be started
   */
  @Description("Start this publisher")
  @Impact(1)
  void startPublisher() throws Exception;

  /**
   * Stop this publisher.
   *
   * @throws Exception
   *           if the Publisher cannot be stopped
   */
  @Description("Stop this publisher")
  @Impact(1)
  void stopPublisher() throws Exception;

  /**
   * @return <code>true</code> if the Publisher has been started.
   */
  @Description("true if the publisher is started")
  boolean isStarted();

  /**
   * Permanently remove this publisher.
   */
  @Description("Permanently remove the publisher")
  @Impact(1)
  void removePublisher();

  /**
   * Undeploy this publisher.
   */
  @Description("Un-deploy this publisher")
  @Impact(1)
  void undeploy();

  /**
   * @param value the log level
   */
  @Description("The log level for this publisher")
  void setLogLevel(String value);

  /**
   * Together with setLogLevel, this forms the read-write JMX attribute LogLevel. Its values are
   * java.util.logging level names.
   */
  @Description("The log level for this publisher")
  String getLogLevel();

  /**
   * Getters without a matching setter, like this one, are exposed as read-only attributes.
   */
  @Description("The count of topics associated with this Publisher")
  public int getNumberOfTopics();

  /**
   * The implementation returns 0 for this and the other statistics attributes when the publisher
   * has no statistics.
   */
  @Description("The count of messages received from clients")
  public long getInboundClientNumberOfMessages();

  /**
   * Averages are whole numbers, because the attribute type is long.
   */
  @Description("The average size of a message received from clients")
  public long getInboundClientAverageMessageSize();

  @Description("The count of messages received from Event Publishers")
  public long getInboundEventPublisherNumberOfMessages();

  @Description("The average size of a message received from Event Publishers")
  public long getInboundEventPublisherAverageMessageSize();

  @Description("The count of messages sent to clients")
  public long getOutboundNumberOfMessages();

  @Description("The average size of a message sent to clients")
  public long getOutboundAverageMessageSize();
}
