/*
 * Rejects a subscription unless the client may read the topic, checking two sources in turn: first
 * the topic's own principal authorisation, then, only if that fails, the injected authorisation
 * service's path permissions for the topic path. The permission set that is asked for is built
 * once and shared by every call.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.SubscriberMultiplexerState;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.selections.SelectionCache;

import net.jcip.annotations.Immutable;

/**
 * A {@link SubscriptionFilter} that rejects subscribers who are not authorised
 * to READ_TOPIC for the topic of a subscription request.
 *
 */
@Immutable
@MultiplexerOnly
final class AuthorisationSubscriptionFilter implements SubscriptionFilter {

    /**
     * Held as one static immutable set so each check passes the same READ_TOPIC-only set without
     * building a new one.
     */
    private static final ImmutableEnumSet<PathPermission>
            READ_TOPIC_PERMISSIONS = ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final Authorisation authorisation;

    /**
     * Constructor.
     *
     * @param authorisation the authorisation service
     */
    AuthorisationSubscriptionFilter(
            final Authorisation authorisation) {

        this.authorisation = authorisation;
    }

    @Override
    public boolean subscribe(
            ServerMultiplexerState state,
            SubscriberMultiplexerState clientState,
            MultiplexerTopic mt,
            SelectionCache selectionCache) {

        InternalClient client = clientState.getInternalClient();

        // True (reject) only when both checks fail; the && short-circuits, so a client the topic
        // itself authorises gets false without the service being queried, and the path lookup runs
        // only for the rest.
        return
                !mt.getTopic().isPrincipalAuthorised(client)
                && !authorisation.hasPathAccess(
                        client,
                        READ_TOPIC_PERMISSIONS,
                        mt.getPath());
    }
}
