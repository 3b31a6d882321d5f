package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.file.logging.FileDiagnosticLogger;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactory;

/**
 * Context for the topic services object.
 */
public interface TopicContext {

    /**
     * @return the multiplexer manager.
     */
    MultiplexerManager getMultiplexerManager();

    /**
     * @return the topic tree.
     */
    TopicTree getTopicTree();

    /**
     * @return the factory to produce topic view contexts.
     */
    TopicViewEvaluationContextFactory getTopicViewEvaluationContextFactory();

    /**
     * @return the file diagnostic logger.
     */
    FileDiagnosticLogger getFileDiagnosticLogger();

    /**
     * @return the recovery logger.
     */
    RecoveryLogger getRecoveryLogger();

    /**
     * @return the timeout supervisor
     */
    TimeoutSupervisor getTimeoutSupervisor();

    /**
     * Broadcast to all multiplexers that the metrics have changed for this topic.
     *
     * @param topic topic to set.
     * @param newMetrics metrics to apply.
     */
    void setTopicMetrics(Topic topic, TopicMetrics newMetrics);
}
