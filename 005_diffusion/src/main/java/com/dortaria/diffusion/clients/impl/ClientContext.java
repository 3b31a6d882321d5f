package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.clients.service.wiring.ServiceWiringFactory;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.mqtt.sessiontakeover.MQTTSessionTakeOver;
import com.dortaria.diffusion.replication.session.SessionReplicationStrategy;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateRouter;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.v4.adapters.ServiceMessageHandler;

import java.util.Map;

/**
 * Context given to each client.
 */
interface ClientContext {

    /**
     * @return {@link ServiceWiringFactory}
     */
    ServiceWiringFactory getServiceWiringFactory();

    /**
     * @return {@link Reauthenticator}
     */
    Reauthenticator getReauthenticator();

    /**
     * @return {@link ServiceMessageHandler}
     */
    ServiceMessageHandler<ClientSession> getServiceMessageHandler();

    /**
     * @return {@link CommonThreadPools}
     */
    CommonThreadPools getThreadPools();

    /**
     * @return {@link MissingTopicNotifierFactory}
     */
    MissingTopicNotifierFactory getMissingTopicNotifierFactory();

    /**
     * Get the {@link ControlRegistry.Binding} to perform queue event control.
     *
     * @param client the client to which the queue event command applies.
     * @return the binding to use.
     */
    ControlRegistry.Binding<QueueEventRequest, Void>
    getQueueEventControlBinding(InternalClient client);

    /**
     * @return The {@link CloseLogger} to perform logging during close
     */
    CloseLogger getCloseLogger();

    /**
     * @return The {@link SessionReplicationStrategy}
     */
    SessionReplicationStrategy getSessionReplicationStrategy();

    /**
     * @return The name of the server
     */
    String getServerName();

    /**
     * @return The server instance unique identifier.
     */
    long getServerInstance();

    /**
     * @return The {@link SessionIndex} for the set of sessions.
     */
    SessionIndex getSessionIndex();

    /**
     * @return The {@link SessionEventNotifier}.
     */
    SessionEventNotifier getSessionEventNotifier();

    /**
     * @return The {@link ServerTopicSelectorParser}.
     */
    ServerTopicSelectorParser getTopicSelectorParser();

    /**
     * @return The {@link LifecycleNotification}
     */
    LifecycleNotification getLifecycleNotification();

    /**
     * @return The {@code GlobalSessionMetrics}
     */
    SessionMetrics getGlobalSessionMetrics();

    /**
     * @return {@link TimeoutSupervisor}
     */
    TimeoutSupervisor getTimeoutSupervisor();

    /**
     * @return {@link MQTTTopicUpdateRouter}
     */
    MQTTTopicUpdateRouter getMQTTTopicUpdateRouter();

    /**
     * @return {@link MQTTSessionTakeOver}
     */
    MQTTSessionTakeOver getMQTTSessionTakeOver();

    /**
     * @return {@link ActionJournaler}
     */
    ActionJournaler getActionJournaler();

    /**
     * Formats the {@link SessionProperties} to be journaled.
     *
     * @param sessionProperties for the session.
     * @return {@link Map} of properties.
     */
    Map<String, Object> formatJournableProperties(SessionProperties sessionProperties);

    /**
     * @return {@link SessionExpiryManager}
     */
    SessionExpiryManager getSessionExpiryManager();

}
