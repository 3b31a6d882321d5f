/*
 * Handles a request to remove owned replicated topics on this node by passing the request's
 * selector expression straight to the replication topic services, under the principal carried in
 * the request, and binding the outcome to the callback. The service holds no state besides that
 * collaborator.
 */
package com.dortaria.diffusion.replication.topic.services;

import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.topic.ReplicationTopicServices;

import org.slf4j.Logger;

/**
 * A service for attempting the removal of owned replicated topics from this
 * node.
 *
 */
public final class OwnedTopicRemovalService implements
        CommandService<RemoveOwnedTopicsRequest, Boolean, Object> {

    private static final Logger LOG = I18nLogger.getLogger(OwnedTopicRemovalService.class);

    private final ReplicationTopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicServices ReplicationTopicServices
     */
    public OwnedTopicRemovalService(ReplicationTopicServices topicServices) {
        this.topicServices = topicServices;
    }

    @Override
    public void onRequest(
        Object session,
        RemoveOwnedTopicsRequest command,
        ServiceCallback<Boolean> callback) {

        LOG.trace("Owned Topic Removal Service invoked for {}", command);

        // The request's authenticated principal is installed only for this block, and the resource
        // closes as soon as bind returns, so the removal call must be made inside it.
        try (CurrentPrincipal.RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(command.getAuthenticatedPrincipal())) {
            callback.bind(topicServices.removeOwnedReplicatedTopic(command.getSelectorExpression()));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
