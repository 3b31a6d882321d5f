/*
 * Command service run when a peer server forwards a missing-topic event. Each request is parsed
 * into a selector, checked for the SELECT_TOPIC permission, and refused if this server's instance
 * ID already appears in the event's list of server IDs. Otherwise, when no topic in the local tree
 * matches, the event is handed on through a local notifier, with this server's name and instance
 * ID appended, so every hop extends the trail used for loop detection. The callback gets a failure
 * only for a loop and an empty success in every other path.
 */
package com.dortaria.diffusion.replication.missingtopics;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.selectors.TreeFilter;
import com.dortaria.diffusion.topics.tree.TreeRange;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Service that handles missing topic notifications from a peer.
 */
@Immutable
public final class PeerHandleMissingTopicService
        implements CommandService<MissingTopicEvent, Void, Object> {

    private static final Logger LOG;

    static {
        LOG = I18nLogger.getLogger(PeerHandleMissingTopicService.class);
    }

    /**
     * The permission set passed to the access check, holding only SELECT_TOPIC.
     */
    private static final ImmutableEnumSet SELECT_TOPIC_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);

    private final MissingTopicNotifierFactory notifierFactory;
    private final TopicTree topicTree;
    private final ServerTopicSelectorParser topicSelectorParser;
    private final String serverName;
    /**
     * Taken from the session ID generator and compared against the IDs in each incoming event to
     * spot an event that has already visited this server.
     */
    private final long serverInstance;

    /**
     * Constructor.
     *
     * @param topicTree the topic tree
     * @param missingTopicNotifierFactory a missing-topic notifier factory
     * @param topicSelectorParser a selector parser
     * @param serverConfig the server config
     * @param sessionIdGenerator the server session ID generator
     */
    public PeerHandleMissingTopicService(
            TopicTree topicTree,
            MissingTopicNotifierFactory missingTopicNotifierFactory,
            ServerTopicSelectorParser topicSelectorParser,
            ServerConfig serverConfig,
            SessionIdGenerator sessionIdGenerator) {
        this.topicTree = topicTree;
        notifierFactory = missingTopicNotifierFactory;
        this.topicSelectorParser = topicSelectorParser;
        serverName = serverConfig.getServerName();
        serverInstance = sessionIdGenerator.getServerInstance();
    }

    @Override
    public void onRequest(Object clientSession,
            MissingTopicEvent event,
            ServiceCallback<Void> callback) {

        // Parsing and the permission check run first, before the loop check and before any topic
        // lookup.
        final InternalTopicSelector selector = checkAccess(topicSelectorParser.parse(event.getSelector()));

        final List<Long> eventServerIds = event.getServerIds();
        // For example, if server 1 forwarded an event that then passed through server 2 and came
        // back to server 1, the ids are [1, 2]. Server 1 finds its own ID, fails the callback and
        // stops, so the event does not circle forever.
        if (eventServerIds.contains(serverInstance)) {
            // The event has already passed through this server
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, "Missing topic event circularity detected");
            LOG.error("Missing topic notification event circularity in server '" + serverName +
                    "' from server(s) " + event.getServers());
            return;
        }
        // Extract the session ID from the properties.
        final InternalSessionId origin =
                SessionIdImpl.parseString(event.getSessionProperties().get("$SessionId"));

        // A notifier is wanted only when the selector matches no topic here; if a topic exists,
        // the event is answered without passing it on.
        if (noTopicsMatch(selector)) {
            // The session ID parsed from the "$SessionId" property is given to the factory, which
            // may return null when there is nowhere to send the notification.
            MissingTopicNotifier notifier = notifierFactory.createLocalNotifier(origin, selector);
            if (notifier != null) {
                // The event's lists are copied before appending, so the received event's own lists
                // are left as they were. The name and ID are then added at matching positions.
                List<String> servers = new ArrayList<>(event.getServers());
                List<Long> serverIds = new ArrayList<>(eventServerIds);
                servers.add(serverName);
                serverIds.add(serverInstance);
                notifier.notify(selector, event.getSessionProperties(), servers, serverIds);
            }
        }

        // Reached both when a notifier was used and when none was needed or available, so the peer
        // always gets an empty success unless a loop was found.
        callback.respond(null);
    }

    private boolean noTopicsMatch(InternalTopicSelector selector) {
        // A one-element array lets the callback below change the flag, because a lambda cannot
        // assign a local variable.
        final boolean[] result = {true};
        // Searches the whole tree, keeps only Topic instances and adds a count filter of 1. Any
        // topic that reaches the callback clears the flag.
        selector.selectFrom(topicTree, TreeRange.TREE,
                TreeFilter.predicateFilter(Topic.class::isInstance).and(TreeFilter.countFilter(1)),
                topic -> result[0] = false);
        return result[0];
    }

    /**
     * Checks that the caller has permission to select topics matching the selector.
     */
    private static InternalTopicSelector checkAccess(
            @PathPermissions(PathPermission.SELECT_TOPIC) InternalTopicSelector selector) {
        // Checks the SELECT_TOPIC permission set against the selector and returns the same
        // selector, so the check can sit inline in the parse expression.
        AccessControl.check(SELECT_TOPIC_PERMISSIONS, selector);
        return selector;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
