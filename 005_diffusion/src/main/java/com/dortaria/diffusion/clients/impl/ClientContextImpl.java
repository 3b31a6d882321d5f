/*
 * Holds the shared server-side services handed to each client; it is built once and then only
 * read. Each getter returns the object passed to the constructor, with two exceptions. The
 * reauthenticator is built here from the AuthenticationManager and DefaultRoles. The queue-event
 * binding is chosen on every call, from a global control point the constructor obtains through
 * ensureGlobalControlPoint and a load-balancer pool keyed by session. formatJournableProperties
 * does no formatting itself and delegates to the action journaler.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.clients.service.wiring.ServiceWiringFactory;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.mqtt.sessiontakeover.MQTTSessionTakeOver;
import com.dortaria.diffusion.replication.session.SessionReplicationStrategy;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRoles;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateRouter;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.v4.adapters.ServiceMessageHandler;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Default implementation of {@link ClientContext}.
 */
@Immutable
final class ClientContextImpl implements ClientContext {

    /**
     * The AuthenticationManager and DefaultRoles given to the constructor are not kept as fields;
     * they are reachable only through this object.
     */
    private final Reauthenticator reauthenticator;
    private final ServiceWiringFactory serviceWiringFactory;
    private final CommonThreadPools threadPools;
    /**
     * Obtained once for CommonServices.QUEUE_EVENT_HANDLER in the constructor. Each call to
     * getQueueEventControlBinding picks a binding from it afresh.
     */
    private final ControlRegistry.GlobalControlPoint<QueueEventRequest, Void> queueEventControlPoint;
    /**
     * Supplies a LoadBalancingStrategy per session id; it is the only per-client lookup this class
     * performs.
     */
    private final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool;
    private final CloseLogger closeLogger;
    private final SessionReplicationStrategy sessionReplicationStrategy;
    /**
     * Kept as given; getServerName returns it unchanged.
     */
    private final String serverName;
    private final SessionIndex sessionIndex;
    private final SessionEventNotifier sessionEventNotifier;
    private final ServiceMessageHandler<ClientSession> serviceMessageHandler;
    private final ServerTopicSelectorParser topicSelectorParser;
    private final MissingTopicNotifierFactory missingTopicNotifierFactory;
    private final LifecycleNotification lifecycleNotification;
    private final SessionMetrics globalSessionMetrics;
    private final TimeoutSupervisor timeoutSupervisor;
    private final MQTTTopicUpdateRouter mqttTopicUpdateRouter;
    private final MQTTSessionTakeOver mqttSessionTakeOver;
    /**
     * Passed in separately from serverName; getServerInstance returns this value, not one derived
     * from the name.
     */
    private final long serverInstance;
    private final ActionJournaler actionJournaler;
    private final SessionExpiryManager sessionExpiryManager;

    /**
     * All references are stored as given, with no null checks. serviceTopicMessageHandler becomes
     * the serviceMessageHandler field. Only the last two steps do work beyond assignment.
     */
    ClientContextImpl(AuthenticationManager authenticationManager,
                      ServiceWiringFactory serviceWiringFactory,
                      CommonThreadPools threadPools,
                      ControlRegistry controlRegistry,
                      StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
                      CloseLogger closeLogger,
                      SessionReplicationStrategy sessionReplicationStrategy,
                      ServiceMessageHandler<ClientSession> serviceTopicMessageHandler,
                      String serverName,
                      SessionIndex sessionIndex,
                      SessionEventNotifier sessionEventNotifier,
                      ServerTopicSelectorParser topicSelectorParser,
                      MissingTopicNotifierFactory missingTopicNotifierFactory,
                      LifecycleNotification lifecycleNotification,
                      DefaultRoles defaultRoles,
                      SessionMetrics globalSessionMetrics,
                      TimeoutSupervisor timeoutSupervisor,
                      MQTTTopicUpdateRouter mqttTopicUpdateRouter,
                      MQTTSessionTakeOver mqttSessionTakeOver,
                      long serverInstance,
                      ActionJournaler actionJournaler,
                      SessionExpiryManager sessionExpiryManager) {
        this.serviceWiringFactory = serviceWiringFactory;
        this.threadPools = threadPools;
        this.sessionReplicationStrategy = sessionReplicationStrategy;
        this.controlLoadBalancerPool = controlLoadBalancerPool;
        this.closeLogger = closeLogger;
        this.serviceMessageHandler = serviceTopicMessageHandler;
        this.serverName = serverName;
        this.sessionIndex = sessionIndex;
        this.sessionEventNotifier = sessionEventNotifier;
        this.topicSelectorParser = topicSelectorParser;
        this.missingTopicNotifierFactory = missingTopicNotifierFactory;
        this.lifecycleNotification = lifecycleNotification;
        this.globalSessionMetrics = globalSessionMetrics;
        this.timeoutSupervisor = timeoutSupervisor;
        this.mqttTopicUpdateRouter = mqttTopicUpdateRouter;
        this.mqttSessionTakeOver = mqttSessionTakeOver;
        this.serverInstance = serverInstance;
        this.actionJournaler = actionJournaler;
        this.sessionExpiryManager = sessionExpiryManager;

        // A new ReauthenticatorImpl per context. Every client given this context shares it.
        this.reauthenticator = new ReauthenticatorImpl(authenticationManager, defaultRoles);
        // Registry side effect at construction: the control point is fixed for this context's
        // lifetime. It is not looked up again on each binding request.
        this.queueEventControlPoint = controlRegistry.ensureGlobalControlPoint(CommonServices.QUEUE_EVENT_HANDLER);
    }

    @Override
    public Reauthenticator getReauthenticator() {
        return reauthenticator;
    }

    @Override
    public ServiceWiringFactory getServiceWiringFactory() {
        return serviceWiringFactory;
    }

    @Override
    public CommonThreadPools getThreadPools() {
        return threadPools;
    }

    /**
     * Turns a client into a concrete binding in two steps: the pool yields a strategy for the
     * client's session id and the control point, then the control point chooses a binding using
     * that strategy.
     */
    @Override
    public ControlRegistry.Binding<QueueEventRequest, Void>
    getQueueEventControlBinding(InternalClient client) {
        // Keyed by the client's session id, so repeated calls for the same session ask the pool
        // with the same key.
        LoadBalancingStrategy<ServiceWiring> loadBalancer =
            controlLoadBalancerPool.get(
                client.getSessionId(), queueEventControlPoint);

        // The choice is made on each call rather than cached here, so a caller should fetch a
        // binding when it needs one.
        return queueEventControlPoint.chooseBinding(loadBalancer);
    }

    @Override
    public MissingTopicNotifierFactory getMissingTopicNotifierFactory() {
        return missingTopicNotifierFactory;
    }

    @Override
    public CloseLogger getCloseLogger() {
        return closeLogger;
    }

    @Override
    public SessionReplicationStrategy getSessionReplicationStrategy() {
        return sessionReplicationStrategy;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public long getServerInstance() {
        // A numeric instance identifier, distinct from the human-readable server name.
        return serverInstance;
    }

    @Override
    public SessionIndex getSessionIndex(){
        return sessionIndex;
    }

    @Override
    public SessionEventNotifier getSessionEventNotifier(){
        return sessionEventNotifier;
    }

    @Override
    public ServiceMessageHandler<ClientSession> getServiceMessageHandler() {
        return serviceMessageHandler;
    }

    @Override
    public ServerTopicSelectorParser getTopicSelectorParser() {
        return topicSelectorParser;
    }

    @Override
    public LifecycleNotification getLifecycleNotification() {
        return lifecycleNotification;
    }

    @Override
    public SessionMetrics getGlobalSessionMetrics() {
        return globalSessionMetrics;
    }

    @Override
    public TimeoutSupervisor getTimeoutSupervisor() {
        return timeoutSupervisor;
    }

    @Override
    public MQTTTopicUpdateRouter getMQTTTopicUpdateRouter() {
        return mqttTopicUpdateRouter;
    }

    @Override
    public MQTTSessionTakeOver getMQTTSessionTakeOver() {
        return mqttSessionTakeOver;
    }

    @Override
    public ActionJournaler getActionJournaler() {
        return actionJournaler;
    }

    /**
     * Pure delegation to the ActionJournaler held by this context; no formatting happens in this
     * class.
     */
    @Override
    public Map<String, Object> formatJournableProperties(SessionProperties sessionProperties) {
        return actionJournaler.formatJournableProperties(sessionProperties);
    }

    @Override
    public SessionExpiryManager getSessionExpiryManager() {
        return sessionExpiryManager;
    }
}
