package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.fanout.FanOutMissingTopicNotifiers;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.servers.RemoteServerMissingTopicNotifiers;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates the notifiers that tell missing topic handlers about selections
 * that select no topic: the handler that a control session registered for
 * the selector's path on this server, and those of fan-out links and remote
 * servers.
 */
@ThreadSafe
public class MissingTopicNotifierFactoryImpl implements MissingTopicNotifierFactory {

    private final ControlRegistry.TopicControlPoints<MissingTopicRequest, Boolean> controlPoints;
    private final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool;
    private final FanOutMissingTopicNotifiers fanoutNotifiers;
    private final RemoteServerMissingTopicNotifiers remoteServerNotifiers;

    /**
     * Constructor.
     *
     * @param controlRegistry the registry of the handlers of control sessions
     * @param controlLoadBalancerPool chooses among the handlers for a session
     * @param fanoutNotifiers the notifiers of fan-out links
     * @param remoteServerNotifiers the notifiers of remote servers
     */
    public MissingTopicNotifierFactoryImpl(
            final ControlRegistry controlRegistry,
            final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
            final FanOutMissingTopicNotifiers fanoutNotifiers,
            final RemoteServerMissingTopicNotifiers remoteServerNotifiers) {
        this.controlPoints = controlRegistry.ensureTopicControlPoints(CommonServices.MISSING_TOPIC);
        this.controlLoadBalancerPool = controlLoadBalancerPool;
        this.fanoutNotifiers = fanoutNotifiers;
        this.remoteServerNotifiers = remoteServerNotifiers;
    }

    @Override
    public MissingTopicNotifier createLocalNotifier(SessionId origin, InternalTopicSelector selector) {
        final ControlRegistry.Binding<MissingTopicRequest, Boolean> binding = localBinding(origin, selector);
        if (binding == null) {
            return null;
        }
        final ServiceReference<MissingTopicRequest, Boolean> reference = binding.getServiceReference();
        return (s, sessionProperties, serverNames, serverIds) ->
            reference.sendCommand(
                new MissingTopicRequest(s.getExpression(), sessionProperties, serverNames, null)).thenApply(r -> null);
    }

    @Override
    public MissingTopicNotifier create(SessionId origin, SessionId handlingSession, InternalTopicSelector selector,
            Function<InternalTopicSelector, List<Topic>> topicResolver) {
        if (createWillReturnNull(origin, handlingSession, selector)) {
            return null;
        }
        final List<Topic> selectedTopics = topicResolver.apply(selector);
        return CompositeMissingTopicNotifier.compose(
            selectedTopics.isEmpty() ? createLocalNotifier(handlingSession, selector) : null,
            otherNotifiers(origin, selector, selectedTopics));
    }

    /**
     * @return {@code true} if no local handler, fan-out link or remote server
     *         would be told about the selection
     */
    protected final boolean createWillReturnNull(SessionId origin, SessionId sessionId, InternalTopicSelector selector) {
        return localBinding(sessionId, selector) == null &&
            !fanoutNotifiers.hasRegisteredMissingTopicNotifiers(origin, selector) &&
            !remoteServerNotifiers.wouldNotifyMissingTopicsFor(selector);
    }

    /**
     * @return the notifiers of fan-out links and remote servers for the
     *         selection
     */
    protected final List<MissingTopicNotifier> otherNotifiers(SessionId origin, InternalTopicSelector selector,
            List<Topic> selectedTopics) {
        final List<MissingTopicNotifier> result =
            new ArrayList<>(fanoutNotifiers.missingTopicNotifiersFor(origin, selector, selectedTopics));
        result.addAll(remoteServerNotifiers.missingTopicNotifiersFor(origin, selector));
        return result;
    }

    private ControlRegistry.Binding<MissingTopicRequest, Boolean> localBinding(
            SessionId session, InternalTopicSelector selector) {
        final String path = selector.getPathPrefix();
        return controlPoints.chooseBinding(controlLoadBalancerPool.get(session, controlPoints), path);
    }
}
