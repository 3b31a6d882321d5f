/*
 * Builds fan-out clients and links that share this factory's topic tree, topic services, scheduler
 * and removal context. For each client it derives a session factory from the base one, layering on
 * credentials, the per-client connection details and the maximum message size, and hands the retry
 * delay to the client for its restart scheduling. Links are given the topic tree and readiness
 * conditions instead.
 */
package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

/**
 * Factory that creates links and clients to given primary servers.
 */
@Immutable
final class FanOutFactoryImpl implements FanOutFactory {

    private final TopicTree theTopicTree;
    private final TopicServices theTopicServices;
    private final SessionFactory theSessionFactory;
    private final ScheduledExecutorService theExecutor;
    /**
     * Applied to every client session, unlike the other limits, which come from the per-client
     * connection details.
     */
    private final int theMaxMessageSize;
    private final TopicRemovalContext theTopicRemovalContext;
    /**
     * Only passed on to links.
     */
    private final ReadinessConditions readinessConditions;

    FanOutFactoryImpl(
        final TopicTree topicTree,
        final TopicServices topicServices,
        final SessionFactory sessionFactory,
        final ScheduledExecutorService executor,
        final TopicRemovalContext topicRemovalContext,
        final int maxMessageSize,
        final ReadinessConditions readinessConditions) {

        theTopicTree = topicTree;
        theTopicServices = topicServices;
        theSessionFactory = sessionFactory;
        theExecutor = executor;
        theTopicRemovalContext = topicRemovalContext;
        theMaxMessageSize = maxMessageSize;
        this.readinessConditions = readinessConditions;
    }

    @Override
    public FanOutClient createClient(
            String name,
            String url,
            String principal,
            String password,
            FanOutClientConnectionDetails connectionDetails) {
        // The retry delay is used twice: by the client to time restarts and, when reconnection is
        // enabled, by the reconnection strategy.
        return new FanOutClientImpl(
            name,
            url,
            createSessionFactory(principal, password, connectionDetails),
            theTopicServices,
            connectionDetails.getRetryDelay(),
            theExecutor,
            theTopicTree,
            theTopicRemovalContext);
    }

    /**
     * Starts from the shared base factory and keeps the result of each builder call, so each
     * setting is applied on top of the previous ones.
     */
    private SessionFactory createSessionFactory(
        String principal,
        String password,
        FanOutClientConnectionDetails connectionDetails) {

        SessionFactory sessionFactory = theSessionFactory;
        // An empty principal skips setting one, and a null password likewise skips the password,
        // leaving the base factory's values.
        if (!"".equals(principal)) { //$NON-NLS-1$
            sessionFactory = sessionFactory.principal(principal);
        }

        if (password != null) {
            sessionFactory = sessionFactory.password(password);
        }

        final int reconnectTimeout = connectionDetails.getReconnectTimeout();
        sessionFactory = sessionFactory
            .reconnectionTimeout(reconnectTimeout)
            .connectionTimeout(connectionDetails.getConnectionTimeout())
            .writeTimeout(connectionDetails.getWriteTimeout())
            .inputBufferSize(connectionDetails.getInputBufferSize())
            .outputBufferSize(connectionDetails.getOutputBufferSize())
            .maximumQueueSize(connectionDetails.getMaximumQueueSize())
            .maximumMessageSize(theMaxMessageSize);

        // Only a positive reconnect timeout adds the fan-out reconnection strategy and a recovery
        // buffer; with 0 the recovery buffer size from the details is not applied.
        if (reconnectTimeout > 0) {
            sessionFactory = sessionFactory
                .reconnectionStrategy(new FanOutReconnectionStrategy(theExecutor, connectionDetails.getRetryDelay()))
                .recoveryBufferSize(connectionDetails.getRecoveryBufferSize());
        }

        return sessionFactory;
    }

    @Override
    public FanOutLink createLink(String name, FanOutClient client, InternalTopicSelector selector) {
        // Each link is bound to the given client and selector at creation; the client must still
        // receive it through addLink before it starts.
        return new FanOutLinkImpl(name, client, selector, theTopicTree, readinessConditions);
    }
}
