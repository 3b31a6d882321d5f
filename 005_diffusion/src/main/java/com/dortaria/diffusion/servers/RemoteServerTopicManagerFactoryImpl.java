/*
 * Creates one remote-server topic manager per server name, handing each manager the same shared
 * collaborators that the constructor stores. Each call also gives the manager a fresh remote topic
 * store and its own metrics collector keyed by the server name. The factory keeps no other state,
 * so calls may happen in any order and from any thread.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.collectors.RemoteServerMetricsImpl;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.views.management.TopicViewStore;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link RemoteServerTopicManagerFactory}.
 */
@Immutable
public final class RemoteServerTopicManagerFactoryImpl implements RemoteServerTopicManagerFactory {

    /**
     * Every field is final and set only in the constructor, so all managers from this factory
     * share these exact instances.
     */
    private final TopicFactory theTopicFactory;
    private final RemoteTopicServices theRemoteTopicServices;
    private final ServerTopicSelectorParser theTopicSelectorParser;
    private final TopicContext theTopicContext;
    private final TopicRemovalContext theRemovalTopicContext;
    private final ReadinessConditions theReadinessConditions;
    private final ServerThreadPools theServerThreadPools;
    private final TopicIdGenerator theTopicIdGenerator;
    private final TopicViewStore theTopicViewStore;
    private final ManagementService theManagementService;
    private final DiffusionMetricRegistry theMetricRegistry;

    /**
     * Constructor.
     */
    public RemoteServerTopicManagerFactoryImpl(
            TopicFactory topicFactory,
            RemoteTopicServices remoteTopicServices,
            ServerTopicSelectorParser topicSelectorParser,
            TopicContext topicContext,
            TopicRemovalContext topicRemovalContext,
            ReadinessConditions readinessConditions,
            ServerThreadPools serverThreadPools,
            TopicIdGenerator topicIdGenerator,
            TopicViewStore topicViewStore,
            ManagementService managementService,
            DiffusionMetricRegistry metricRegistry) {

        // References are stored as given, with no null checks; a null collaborator only fails
        // later inside a created manager.
        theTopicFactory = topicFactory;
        theRemoteTopicServices = remoteTopicServices;
        theTopicSelectorParser = topicSelectorParser;
        theTopicContext = topicContext;
        theRemovalTopicContext = topicRemovalContext;
        theReadinessConditions = readinessConditions;
        theServerThreadPools = serverThreadPools;
        theTopicIdGenerator = topicIdGenerator;
        theTopicViewStore = topicViewStore;
        theManagementService = managementService;
        theMetricRegistry = metricRegistry;
    }

    /**
     * The server name is used both as the manager's identity and as the metrics key.
     */
    @Override
    public RemoteServerTopicManager createRemoteServerTopicManager(String serverName) {
        // A new RemoteTopicsImpl per call keeps each server's topics apart, so disconnecting one
        // server clears only its own topics. The metrics object is registered later, when the
        // manager's register method runs, and unregistered again in its dispose method.
        return new RemoteServerTopicManagerImpl(
                serverName,
                theTopicFactory,
                theRemoteTopicServices,
                theTopicSelectorParser,
                theTopicContext,
                theRemovalTopicContext,
                theReadinessConditions,
                theServerThreadPools,
                new RemoteTopicsImpl(),
                theTopicIdGenerator,
                theTopicViewStore,
                new RemoteServerMetricsImpl(serverName, theMetricRegistry, theManagementService));
    }
}
