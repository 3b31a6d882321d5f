/*
 * Handles a request to remove owned replicated topics that match a selector on this node. The
 * selector expression is parsed first, and a parse failure fails the callback and stops there.
 * Otherwise removal runs under the request's authenticated principal, and the pair it yields is
 * converted into the result type the callback expects.
 */
package com.dortaria.diffusion.replication.topic.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResult;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.topic.ReplicationTopicServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import org.slf4j.Logger;

/**
 * A service for attempting the removal of owned replicated topics matching a
 * selector from this node.
 *
 */
public final class OwnedTopicsRemovalService implements
        CommandService<RemoveOwnedTopicsRequest, OwnedTopicRemovalServiceResult, Object> {

    private static final Logger LOG = I18nLogger.getLogger(OwnedTopicsRemovalService.class);

    private final ReplicationTopicServices topicServices;
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Constructor.
     *
     * @param topicServices ReplicationTopicServices.
     * @param topicSelectorParser parser for parsing the selector supplied in request.
     */
    public OwnedTopicsRemovalService(final ReplicationTopicServices topicServices,
                                     final ServerTopicSelectorParser topicSelectorParser) {
        this.topicServices = topicServices;
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public void onRequest(
        Object session,
        RemoveOwnedTopicsRequest command,
        ServiceCallback<OwnedTopicRemovalServiceResult> callback) {

        // Declared final without a value; because the catch branch returns, the variable is
        // definitely assigned for the code below.
        final InternalTopicSelector topicSelector;

        try {
            topicSelector = topicSelectorParser.parse(command.getSelectorExpression());
        } catch (IllegalArgumentException e) {
            // A malformed selector is reported with the COMMUNICATION_FAILURE reason and the
            // parser's message; returning here means no removal is attempted and bind is never
            // called.
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.getMessage());
            return;
        }

        LOG.trace("Owned Topics Removal Service invoked for {}", command);

        try (CurrentPrincipal.RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(command.getAuthenticatedPrincipal())) {
            // The first and second parts of the removal result become the two constructor
            // arguments of OwnedTopicRemovalServiceResult, in that order; the principal scope
            // closes once bind returns.
            callback.bind(topicServices.removeOwnedReplicatedTopics(topicSelector)
                    .thenApply(result -> new OwnedTopicRemovalServiceResult(result.getFirst(), result.getSecond())));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
