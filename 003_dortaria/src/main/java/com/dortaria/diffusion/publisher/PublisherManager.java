package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.webserver.WebServerManager;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller (singleton) for the {@linkplain Publisher Publishers}.
 *
 * <p>
 * Responsible for :-
 * <ul>
 * <li>Loading and registering publishers
 * <li>Removal of publishers
 * </ul>
 */
public final class PublisherManager {

  private static final Logger LOG =
    LoggerFactory.getLogger(PublisherManager.class);

  /*
   * Wrapped singleton instance to which all calls are delegated.
   */
  private static PublisherManagerInstance theInstance =
    new PublisherManagerInstance();

  /**
   * Never instantiated; all access is through the static methods.
   */
  private PublisherManager() {

  }

  /**
   * Load a single publisher.
   *
   * @param publisherConfig The publisher configuration.
   * @throws DiffusionException if the publisher cannot be loaded
   */
  public static void loadPublisher(PublisherConfig publisherConfig)
    throws DiffusionException {

    // Every static method either delegates to the single instance or calls the given publisher
    // directly.
    theInstance.loadPublisher(publisherConfig);
  }

  /**
   * Set the web server manager that serves the web content of deployed publishers.
   *
   * @param webServerManager the web server manager of the running server
   */
  public static void setWebServerManager(WebServerManager webServerManager) {
    theInstance.setWebServerManager(webServerManager);
  }

  /**
   * Load all of the publishers defined in the configuration.
   *
   * @throws DiffusionException if the publishers cannot be loaded
   */
  public static void loadPublishers() throws DiffusionException {
    theInstance.loadPublishers();
  }

  /**
   * Deploy publishers from an array of deployment archive bytes.
   *
   * @param jarBytes the bytes of the deployment archive
   * @return the names of publishers that were deployed, or {@code null}.
   */
  public static List<String> deploy(byte[] jarBytes) {
    // May return null. DeploymentMonitor stores null as an empty list.
    return theInstance.deploy(jarBytes);
  }

  /**
   * Deploy publishers from a deployment archive file.
   *
   * @param dar the deployment archive file
   * @return the names of publishers that were deployed from the file, or {@code null}.
   */
  public static List<String> deploy(File dar) {
    // The returned names are what DeploymentMonitor later passes to isStoppable and undeploy for
    // this file.
    return theInstance.deploy(dar);
  }

  /**
   * Undeploy the publisher with the given name.
   *
   * @param publisherName the name of the publisher
   * @return {@code true} if the publisher was undeployed
   */
  public static boolean undeploy(String publisherName) {
    // False leaves the publisher deployed. DeploymentMonitor keeps such names listed against their
    // dar.
    return theInstance.undeploy(publisherName);
  }

  /**
   * Tests whether a publisher can be stopped.
   *
   * @param publisherName the name of the publisher
   * @return {@code true} if the publisher can be stopped
   */
  public static boolean isStoppable(String publisherName) {
    // DeploymentMonitor checks this for every publisher in a dar before undeploying any of them.
    return theInstance.isStoppable(publisherName);
  }

  /**
   * Unregister the Publisher.
   *
   * @param publisher the publisher to unregister
   */
  public static void unregisterPublisher(BasePublisher publisher) {
    theInstance.unregisterPublisher(publisher);
  }

  /**
   * @return a list of the loaded publishers.
   */
  public static List<BasePublisher> getPublishers() {
    return theInstance.getPublishers();
  }

  /**
   * Get a publisher by name.
   *
   * @param publisherName the name of the publisher.
   * @return the publisher associated with the given name or {@code null} if none exist.
   */
  public static BasePublisher getPublisherByName(String publisherName) {
    return theInstance.getPublisherByName(publisherName);
  }

  /**
   * Remove all publishers from the server.
   */
  public static void removeAllPublishers() {
    for (BasePublisher publisher : getPublishers()) {
      // Passes true, unlike the management removePublisher, which passes false.
      publisher.removePublisher(true);
    }
  }

  /**
   * Handle a message from an event publisher.
   *
   * @param eventConnection the connection the message arrived on
   * @param publisher the publisher to receive the message
   * @param message the message
   */
  public static void messageFromEventPublisher(EventConnection eventConnection, Publisher publisher,
      TopicMessage message) {
    ((BasePublisher) publisher).receiveMessageFromEventPublisher(eventConnection, message);
  }

  /**
   * Notify all registered publishers that the system has started.
   */
  public static void notifyPublishersOfSystemStart() {
    theInstance.notifyPublishersOfSystemStart();
  }

  /**
   * This gets the existing Publisher configuration.
   *
   * @param name
   *          The name of the publisher whose config is to be fetched.
   * @return The PublisherConfig, or {@code null} if no publisher has the name.
   */
  public static PublisherConfig getPublisherConfigByName(String name) {
    // Linear scan that returns the first name match. A null name never matches, because
    // equals(null) is false, so null is returned.
    for (BasePublisher publisher : getPublishers()) {
      if (publisher.getPublisherName().equals(name)) {
        return publisher.getConfig();
      }
    }

    return null;
  }

  /**
   * Invoke fetchForClient on the publisher. Any exception thrown is logged and {@code null} returned.
   * @param publisher
   *          The publisher that will invoke fetchForClient.
   * @param client
   *          The client that will be the target of the On-Demand message
   * @param topic
   *          The topic being fetched
   * @param headerNames
   *          The headers passed to the publisher
   * @return The message received from the Publisher implementation. <code>null</code> if not available.
   */
  public static TopicMessage fetchForClient(BasePublisher publisher, Client client, Topic topic, List<String> headerNames) {
    try {
      // A Throwable from the publisher, including an Error, never reaches the caller. It is logged
      // and null is returned, the same as when no message is available.
      return publisher.fetchForClient(client, topic, headerNames);
    }
    catch (Throwable ex) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("PUBLISHER_TOPIC_FETCH_FAILS"), topic, publisher, ex.getMessage());
        // The stack trace is logged only when both warn and debug are enabled.
        if (LOG.isDebugEnabled()) {
          LOG.debug("Exception stacktrace follows ..", ex);
        }
      }
    }
    return null;
  }

  /**
   * Invoke unsubscription method of publisher.
   * @param publisher
   *          The publisher that will be informed of unsubscription
   * @param client
   *          The client that has unsubscribed from topic
   * @param topic
   *          The topic unsubscribed from
   */
  public static void unsubscription(BasePublisher publisher, Client client, Topic topic) {
    // Unlike fetchForClient, this method and the pass-throughs below catch nothing, so a
    // publisher's exception propagates to the caller.
    publisher.handleUnsubscription(client, topic);
  }

  /**
   * Invoke {@link com.dortaria.diffusion.publisher.BasePublisher#logOutboundMessage} method of publisher.
   * @param publisher The publisher whose log message functionality will be invoked.
   * @param message The message being logged.
   * @param numberOfTimesSent The number of times the message was sent.
   */
  public static void logOutboundMessage(BasePublisher publisher, TopicMessage message, int numberOfTimesSent) {
    publisher.logOutboundMessage(message, numberOfTimesSent);
  }

  /**
   * Invoke {@link com.dortaria.diffusion.publisher.BasePublisher#logInboundMessage} method of publisher.
   * @param publisher The publisher whose log message functionality will be invoked.
   * @param message The message being logged.
   * @param source The source of the the message.
   */
  public static void logInboundMessage(BasePublisher publisher, TopicMessage message, MessageSource source) {
    publisher.logInboundMessage(message, source);
  }

  /**
   * Removal of a topic specifying the full hierarchic name of the {@linkplain Topic topic} to remove.
   *
   * @param publisher
   *          The publisher to be removed from
   * @param hierarchicName
   *          The full topic hierarchy name to be removed.
   */
  public static void removeTopicFromPublisher(BasePublisher publisher, String hierarchicName) {
    publisher.removeTopicFromPublisher(hierarchicName);
  }

}
