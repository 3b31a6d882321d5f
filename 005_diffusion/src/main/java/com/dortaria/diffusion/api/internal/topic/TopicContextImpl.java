/*
 * Holds the collaborators the topic services need, fixed at construction and handed out by plain
 * getters with no checks or copying. Its one piece of behaviour is setTopicMetrics, which pushes a
 * topic's new metrics to the multiplexers by broadcasting a callback through the multiplexer
 * manager. Every field is final and set once in the constructor, so a built instance can be shared
 * between threads as far as its own state goes.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.file.logging.FileDiagnosticLogger;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactory;

import net.jcip.annotations.Immutable;

/**
 * Context for the topic services object.
 */
@Immutable
public final class TopicContextImpl implements TopicContext {

    /**
     * All six references are final and assigned only in the constructor; none is checked for null,
     * so a getter returns null if null was passed in.
     */
    private final MultiplexerManager multiplexerManager;
    private final TopicTree topicTree;
    private final FileDiagnosticLogger fileDiagnosticLogger;
    private final RecoveryLogger recoveryLogger;
    private final TimeoutSupervisor timeoutSupervisor;
    private final TopicViewEvaluationContextFactory topicViewEvaluationContextFactory;

    /**
     * Constructor.
     *
     * @param multiplexerManager
     *          the multiplexer manager.
     * @param topicTree
     *          the topic tree.
     * @param fileDiagnosticLogger
     *          diagnostic logger
     * @param recoveryLogger
     *          recovery logger
     * @param timeoutSupervisor
     *          the timeout supervisor
     * @param topicViewEvaluationContextFactory
     *          the topic view evaluation context factory
     */
    public TopicContextImpl(
        MultiplexerManager multiplexerManager,
        TopicTree topicTree,
        FileDiagnosticLogger fileDiagnosticLogger,
        RecoveryLogger recoveryLogger,
        TimeoutSupervisor timeoutSupervisor,
        TopicViewEvaluationContextFactory topicViewEvaluationContextFactory) {

        this.multiplexerManager = multiplexerManager;
        this.topicTree = topicTree;
        this.fileDiagnosticLogger = fileDiagnosticLogger;
        this.recoveryLogger = recoveryLogger;
        this.timeoutSupervisor = timeoutSupervisor;
        this.topicViewEvaluationContextFactory = topicViewEvaluationContextFactory;
    }

    @Override
    public MultiplexerManager getMultiplexerManager() {
        return multiplexerManager;
    }

    @Override
    public TopicTree getTopicTree() {
        return topicTree;
    }

    @Override
    public TopicViewEvaluationContextFactory getTopicViewEvaluationContextFactory() {
        return topicViewEvaluationContextFactory;
    }

    @Override
    public FileDiagnosticLogger getFileDiagnosticLogger() {
        return fileDiagnosticLogger;
    }

    @Override
    public RecoveryLogger getRecoveryLogger() {
        return recoveryLogger;
    }

    @Override
    public void setTopicMetrics(Topic topic, TopicMetrics newMetrics) {
        // The lambda captures topic and newMetrics and calls setTopicMetrics on each state the
        // broadcast supplies. The broadcast's outcome is neither awaited nor checked here, and the
        // manager is looked up through the getter rather than the field.
        getMultiplexerManager().broadcast(
            state -> state.setTopicMetrics(topic, newMetrics));
    }

    @Override
    public TimeoutSupervisor getTimeoutSupervisor() {
        return timeoutSupervisor;
    }
}
