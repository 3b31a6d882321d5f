package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * {@link QueuesConfig} distilled into a convenient form. It focuses on the
 * configuration of queue bounds and thresholds and doesn't contain the
 * real queueing policy construction logic.
 */
@Immutable
public final class ServerMessageQueueConfiguration {

    private static final Logger LOG = I18nLogger.getLogger(ServerMessageQueueConfiguration.class);

    /**
     * Bounds and behavior of the default queue.
     */
    private final QueueConfig theDefaultQueueConfig;

    /**
     * {@link QueuesConfig}. NEVER NULL.
     */
    private final QueuesConfig theConfig;

    /**
     * Constructor.
     *
     * @param config
     *            {@link #theConfig}
     */
    public ServerMessageQueueConfiguration(QueuesConfig config) {
        theConfig = config;
        // The default queue is looked up once here and reused for every unknown or absent queue
        // name.
        theDefaultQueueConfig = config.getQueue(config.getDefaultQueue());
    }

    /**
     * Create a {@link OutboundQueueConfiguration} from the input.
     *
     * @param connectorConfig
     *            {@link SessionConfig}. NEVER NULL.
     * @return {@link OutboundQueueConfiguration}. NEVER NULL.
     */
    public OutboundQueueConfiguration getConfiguration(SessionConfig connectorConfig) {
        // A null or unknown queue definition falls back to the default queue.
        final QueueConfig qc = getQueueConfig(connectorConfig.getQueueDefinition());
        // The queue's own byte bound and the per-connector byte bound come from different sources:
        // the queue definition and the session configuration.
        return OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION
            .withConflation(qc.conflates())
            .withMaximumQueuedBytes(qc.getMaximumBytes())
            .withMaximumQueueSize(qc.getMaximumDepth())
            .withMaximumConnectorBytes(connectorConfig.getMaximumQueuedBytes())
            .withThresholds(qc.getLowerThreshold(), qc.getUpperThreshold());
    }

    /**
     * Determine the {@link QueueConfig} to use.
     *
     * @param queueName
     *            Possible queue name as a {@link String}. MAY BE NULL.
     * @return The corresponding {@link QueueConfig}, or the {@link #theDefaultQueueConfig} if {@code queueName} is
     * NULL or does not map to a {@link QueueConfig}.
     */
    private QueueConfig getQueueConfig(String queueName) {
        if (queueName != null) {
            final QueueConfig c = theConfig.getQueue(queueName);
            if (c != null) {
                return c;
            }
            // Logged on every lookup of an unknown name. Session setup then continues with the
            // default queue rather than failing.
            LOG.warn("QUEUES_QUEUE_DEFINITION_UNKNOWN", queueName);
        }
        return theDefaultQueueConfig;
    }
}
