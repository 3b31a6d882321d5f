package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.DiffusionRuntimeException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.internal.config.QueuesConfigImpl;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.publisher.PublisherServerConnectionImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that can create message specialist queues.
 *
 */
final class MessageQueueFactoryImpl {
  /**
   * The logger
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(MessageQueueFactoryImpl.class);

  /**
   * Default queue configuration to be used when queueDefinition is
   * specified and that queue definition configuration is not found
   */
  private QueueConfig theDefaultQueueConfig;

  /**
   * Map of queue definitions.
   */
  private Map<String, QueueConfig> theQueueConfigs;

  /**
   * Constructor.
   */
  MessageQueueFactoryImpl() {
    // Load the queue definitions from the configuration
    theQueueConfigs = new LinkedHashMap<>();
    // The cast to QueuesConfigImpl is needed for addQueue below, which is used when no queue
    // definitions are configured.
    QueuesConfigImpl config = (QueuesConfigImpl) ConfigManager.getConfig()
        .getQueues();
    List<QueueConfig> queueConfigs = config.getQueues();
    if (queueConfigs.isEmpty()) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("QUEUES_CONFIGURING_DEFAULT_QUEUE"));
      }
      try {
        // When nothing is configured, a definition named DefaultQueue is added. If that fails,
        // construction fails, since the factory cannot work without at least one definition.
        config.addQueue("DefaultQueue");
      } catch (Exception ex) {
        throw new DiffusionRuntimeException("No queue definitions have been"
            + " configured and failed to create a default one", ex);
      }
      // The list is read again so the added definition is seen. The get(0) fallbacks below rely on
      // this list having an entry.
      queueConfigs = config.getQueues();
    }
    // LinkedHashMap keeps the configured order. With a duplicate name the later definition wins in
    // the map, but get(0) still returns the first one listed.
    for (QueueConfig queueConfig : queueConfigs) {
      theQueueConfigs.put(queueConfig.getName(), queueConfig);
    }

    String defaultQueueName = config.getDefaultQueue();
    if (defaultQueueName == null) {
      // With no default named in the configuration, the first configured definition becomes the
      // default, and a warning names it.
      theDefaultQueueConfig = queueConfigs.get(0);
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("QUEUES_NO_DEFAULT_QUEUE_DEFINITION"),
            theDefaultQueueConfig.getName());
      }
    } else {
      theDefaultQueueConfig = theQueueConfigs.get(defaultQueueName);
      if (theDefaultQueueConfig == null) {
        // A default name that matches no definition also falls back to the first definition, and
        // both names are logged.
        theDefaultQueueConfig = queueConfigs.get(0);
        if (LOG.isWarnEnabled()) {
          LOG.warn(I18nUtils.getText("QUEUES_NO_DEFAULT_QUEUE_CONFIGURATION"),
              defaultQueueName, theDefaultQueueConfig.getName());
        }
      }
    }
  }

  /**
   * Create a ClientMessageQueue, based on a Queue Definition.
   *
   * @param client the Client this ClientMessageQueue is associated with
   * @param queueDefinitionName the name of the queue defintion. If null,
   *          the default queue definition is used.
   * @return a new ClientMessageQueue
   */
  ClientMessageQueue createClientMessageQueue(
      Client client,
      String queueDefinitionName) {

    return new ClientMessageQueue(client, getQueueConfig(queueDefinitionName));
  }

  /**
   * Create a PublishServerMessageQueue, based on a Queue Definition
   *
   * @param connection the PublisherServer this ClientMessageQueue is
   *          associated with
   * @param queueDefinitionName the name of the queue defintion. If null,
   *          the default queue definition is used.
   * @return a new ClientMessageQueue
   */
  PublisherServerMessageQueue createPublisherServerMessageQueue(
      PublisherServerConnectionImpl connection,
      String queueDefinitionName) {

    return new PublisherServerMessageQueue(connection,
        getQueueConfig(queueDefinitionName));
  }

  /**
   * Get the queue configuration with a name matching queueDefinitionName.
   * If one is not found, an appropriate error is logged, and the default
   * queue configuration is returned
   *
   * @param queueDefinitionName the name of the queue configuration
   * @return a QueuDefinition object
   */
  private QueueConfig getQueueConfig(String queueDefinitionName) {
    QueueConfig queueConfig = null;
    if (queueDefinitionName != null) {
      // An unknown name is logged and falls through to the default. A null name uses the default
      // without any warning.
      queueConfig = theQueueConfigs.get(queueDefinitionName);
      if (queueConfig == null) {
        if (LOG.isWarnEnabled()) {
          LOG.warn(I18nUtils.getText("QUEUES_QUEUE_DEFINITION_UNKNOWN"),
              queueDefinitionName);
        }
      }
    }
    if (queueConfig == null) {
      queueConfig = theDefaultQueueConfig;
    }
    return queueConfig;
  }

  /**
   * @param name the name
   * @return true, if a queue with that name has been defined in the config
   */
  boolean hasQueue(String name) {
    return theQueueConfigs.containsKey(name);
  }

  /**
   * @return the name of the default queue
   */
  String getDefaultQueueName() {
    return theDefaultQueueConfig.getName();
  }
}
