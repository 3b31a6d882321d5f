package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An immutable configuration based on the supplied message queue configuration
 * object.
 * 
 */
@Immutable
public final class MessageQueueConfigurationImpl implements MessageQueueConfiguration {

  private static final Logger LOG = LoggerFactory.getLogger(MessageQueueConfigurationImpl.class);

  private final QueueConfig theDefaultQueueConfig;

  /**
   * Filled only in the constructor and never changed afterwards.
   */
  private final Map<String, QueueConfig> theQueueConfigs = new HashMap<String, QueueConfig>();

  /*
   * Construct an immutable queue configuration from the external configuration
   */
  public MessageQueueConfigurationImpl(QueuesConfig configuration) {
    // May not have any queues defined
    if (configuration.getQueues().isEmpty()) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("QUEUES_CONFIGURING_DEFAULT_QUEUE"));
      }

      // Adds the queue to the supplied configuration itself, so the caller's object changes. From
      // here on getQueues() is never empty, which the get(0) calls below rely on.
      try {
        configuration.addQueue("DefaultQueue");
      } catch (ConfigException ex) {
        // Should never happen
        throw new IllegalStateException("No queue definitions have been configured and failed to create a default one", ex);
      }
    }

    // Add all the configured queues
    for (QueueConfig queueConfig : configuration.getQueues()) {
      // A later queue with the same name replaces an earlier one in this map.
      theQueueConfigs.put(queueConfig.getName(), queueConfig);
    }

    // We need a default queue whatever happens
    String defaultQueueName = configuration.getDefaultQueue();
    QueueConfig defaultConfig = null;

    // The default is the named queue if it is defined, otherwise the first queue listed, so it is
    // never null.
    if (defaultQueueName != null) {
      defaultConfig = theQueueConfigs.get(defaultQueueName);
      if (defaultConfig == null) {
        // Configured default but it is not defined, take first one
        defaultConfig = configuration.getQueues().get(0);
        if (LOG.isWarnEnabled()) {
          LOG.warn(I18nUtils.getText("QUEUES_NO_DEFAULT_QUEUE_CONFIGURATION"), defaultQueueName, defaultConfig.getName());
        }
      }
    } else {
      // No default configured, take first one
      defaultConfig = configuration.getQueues().get(0);
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("QUEUES_NO_DEFAULT_QUEUE_DEFINITION"), defaultConfig.getName());
      }
    }

    theDefaultQueueConfig = defaultConfig;
  }

  @Override
  public void configure(String queueName, OutboundMessageQueue queue) {
    // Fall back to the default queue configuration
    QueueConfig queueConfig = theDefaultQueueConfig;
    // A null or unknown name falls back to the default, and only an unknown name is logged.
    if (queueName != null) {
      QueueConfig c = theQueueConfigs.get(queueName);
      if (c != null) {
        queueConfig = c;
      } else if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("QUEUES_QUEUE_DEFINITION_UNKNOWN"), queueName);
      }
    }

    queue.setMaximumQueueSize(queueConfig.getMaximumDepth());
    queue.setAutoFragmenting(queueConfig.autoFragments());
    queue.setConflation(queueConfig.conflates());
    try {
      // Thresholds are assumed to be validated with the configuration, so a rejection here is
      // treated as a programming error.
      queue.setThresholds(queueConfig.getLowerThreshold(), queueConfig.getUpperThreshold());
    } catch (DiffusionException ex) {
      // Should have been validated as part of the config
      throw new AssertionError(ex);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasQueue(String name) {
    return theQueueConfigs.containsKey(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultQueueName() {
    return theDefaultQueueConfig.getName();
  }

}
