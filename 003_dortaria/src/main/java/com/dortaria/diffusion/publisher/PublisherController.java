/*
 * Exposes one BasePublisher to management as an MBean by forwarding each operation and attribute
 * to the wrapped publisher, its statistics object or PublisherManager. The statistics object is
 * fetched once at construction. Start and stop failures, errors included, are rethrown as a plain
 * Exception that carries only the original message text.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.statistics.PublisherStatistics;

import java.util.logging.Level;

/**
 * Controller for the publishers.
 */
public final class PublisherController implements PublisherControllerMBean, Manageable {

  private final BasePublisher thePublisher;
  /**
   * Cached from the publisher once, so if getStatistics returned null, all six message getters
   * below report 0.
   */
  private final PublisherStatistics theStatistics;

  /**
   * Constructor.
   *
   * @param publisher the publisher to control
   */
  public PublisherController(BasePublisher publisher) {
    super();
    thePublisher = publisher;
    theStatistics = publisher.getStatistics();
  }

  @Override
  public String getManagementType() {
    return "Publisher";
  }

  @Override
  public String getManagementName() {
    return this.getPublisherName();
  }

  public String getPublisherName() {
    return thePublisher.getPublisherName();
  }

  @Override
  public void startPublisher() throws Exception {
    try {
      thePublisher.startPublisher();
    }
    catch (Throwable ex) {
      // Catching Throwable also turns Errors from the publisher into a checked Exception for the
      // management caller.
      throw new Exception("Failed to start Publisher " + ex.getLocalizedMessage());
    }
  }

  @Override
  public boolean isStarted() {
    return thePublisher.isStarted();
  }

  @Override
  public void stopPublisher() throws Exception {
    try {
      thePublisher.stopPublisher();
    }
    catch (Throwable ex) {
      throw new Exception("Failed to stop Publisher - " + ex.getLocalizedMessage());
    }
  }

  @Override
  public void removePublisher() {
    // Passes false here, whereas PublisherManager.removeAllPublishers passes true for the same
    // call.
    thePublisher.removePublisher(false);
  }

  @Override
  public void undeploy() {
    // Goes through the manager by name, the same per-name undeploy that DeploymentMonitor calls
    // for each publisher of a removed dar file.
    PublisherManager.undeploy(thePublisher.getPublisherName());
  }

  @Override
  public int getNumberOfTopics() {
    return thePublisher.getNumberOfTopics();
  }

  @Override
  public long getInboundClientAverageMessageSize() {
    if (theStatistics != null) {
      return theStatistics.getInboundClientMessageStatistics().getAverageMessageSize();
    }
    return 0;
  }

  @Override
  public long getInboundClientNumberOfMessages() {
    if (theStatistics != null) {
      return theStatistics.getInboundClientMessageStatistics().getNumberOfMessages();
    }
    return 0;
  }

  @Override
  public long getInboundEventPublisherAverageMessageSize() {
    if (theStatistics != null) {
      return theStatistics.getInboundEventPublisherMessageStatistics().getAverageMessageSize();
    }
    return 0;
  }

  @Override
  public long getInboundEventPublisherNumberOfMessages() {
    if (theStatistics != null) {
      return theStatistics.getInboundEventPublisherMessageStatistics().getNumberOfMessages();
    }
    return 0;
  }

  @Override
  public long getOutboundAverageMessageSize() {
    if (theStatistics != null) {
      return theStatistics.getOutboundMessageStatistics().getAverageMessageSize();
    }
    return 0;
  }

  @Override
  public long getOutboundNumberOfMessages() {
    if (theStatistics != null) {
      return theStatistics.getOutboundMessageStatistics().getNumberOfMessages();
    }
    return 0;
  }

  public String toString() {
    return thePublisher.toString();
  }

  @Override
  public void setLogLevel(String value) {
    // Upper-casing lets "fine" parse as Level.FINE; an unknown name makes Level.parse throw
    // IllegalArgumentException, and a null value throws NullPointerException.
    thePublisher.setLogLevel(Level.parse(value.toUpperCase()));
  }

  @Override
  public String getLogLevel() {
    Level level = thePublisher.getLogLevel();
    // A publisher with no level set reports null rather than a level name.
    return level == null ? null : level.toString();
  }
}
