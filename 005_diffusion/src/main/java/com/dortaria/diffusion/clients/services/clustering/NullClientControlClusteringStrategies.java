/*
 * Supplies fixed, already-settled answers for each control-client clustering request, so callers
 * get an outcome without contacting any peer. Every future is built once in a static field and
 * returned to each caller, so no call creates a new one. Session-id requests either complete with
 * false, complete with a no-such-session result, or fail with NoSuchSessionException;
 * session-filter counts complete with zero and session fetch with an empty result.
 */
package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.java8.CompletableFutures;

import java.util.concurrent.CompletableFuture;

/**
 * Null {@link ControlClientClusteringStrategies}, provided as an efficient
 * NO-OP implementation to be used when clustered services are not available.
 *
 */
public final class NullClientControlClusteringStrategies
    implements ControlClientClusteringStrategies {

    /**
     * Shared by every call to the generic session-id invokeOnPeer.
     */
    private static final CompletableFuture<Boolean> FALSE =
        CompletableFuture.completedFuture(false);

    /**
     * Get session properties reports a missing session as a normal result value rather than as a
     * failure, unlike set session properties.
     */
    private static final CompletableFuture<GetSessionPropertiesResult>
        NO_SUCH_SESSION_FUTURE =
            CompletableFuture.completedFuture(GetSessionPropertiesResult.NO_SUCH_SESSION);

    /**
     * A single failed future reused by the subscription, selector and set-properties methods, each
     * of which reports the same NoSuchSessionException.
     */
    private static final CompletableFuture<Void> SESSION_ID_NOT_FOUND_FUTURE =
        CompletableFutures.failedFuture(new NoSuchSessionException("No such session."));

    /**
     * The session-filter count, as if no peer matched any session.
     */
    private static final CompletableFuture<Integer> ZERO =
        CompletableFuture.completedFuture(Integer.valueOf(0));

    private static final CompletableFuture<SessionFetchQueryResult>
        NO_MATCHING_SESSIONS =
            CompletableFuture.completedFuture(SessionFetchQueryResult.EMPTY_SESSION_FETCH_RESULT);

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
    public <C extends AbstractSessionIdRequest> CompletableFuture<Boolean> invokeOnPeer(
        final ServiceDefinition<C, Void> service,
        final C command) {
        // Completes normally with false instead of failing, so callers of this method see no
        // NoSuchSessionException.
        return FALSE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> invokeSubscribeById(final SubscriptionRequest command) {
        // The return type is already Void, so the shared future is returned directly without the
        // cast helper.
        return SESSION_ID_NOT_FOUND_FUTURE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> invokeUnsubscribeById(final SubscriptionRequest command) {
        return SESSION_ID_NOT_FOUND_FUTURE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> invokeUnsubscribeAllById(final UnsubscribeAllControlRequest command) {
        return SESSION_ID_NOT_FOUND_FUTURE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<GetSelectorsResult> invokeGetTopicSelections(final GetSelectorsRequest command) {
        // The result type is GetSelectorsResult rather than Void, so the shared failure is reached
        // through the cast helper.
        return sessionIdNotFoundFuture();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<GetSessionPropertiesResult> invokeOnPeer(final GetSessionPropertiesRequest command) {
        return NO_SUCH_SESSION_FUTURE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<SetSessionPropertiesResult> invokeOnPeer(final SetSessionPropertiesRequest command) {
        // Fails with NoSuchSessionException, whereas the get-properties counterpart completes with
        // NO_SUCH_SESSION.
        return sessionIdNotFoundFuture();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
    public <C> CompletableFuture<Integer> invokeSessionFilterService(
        final ServiceDefinition<C, CountOrParserErrors> service,
        final C command) {
        // No peers are queried, so the total is zero.
        return ZERO;
    }

    /**
     * {@inheritDoc}
     *
     * @param command payload
     * @param merger result merger
     * @return future result of invocation across multiple peers
     */
    @SuppressWarnings("unused")
    @Override
    public CompletableFuture<SessionFetchQueryResult> invokeOnPeers(
        final SessionFetchQuery command,
        final SessionFetchQueryResult.Merger merger) {
        // The merger is never applied because there are no peer results to combine.
        return NO_MATCHING_SESSIONS;
    }

    /**
     * Lets one failed future serve any result type, avoiding a separate failed future for each
     * type.
     */
    @SuppressWarnings("unchecked")
    private static <T> CompletableFuture<T> sessionIdNotFoundFuture() {
        // The future is created failed and never holds a Void value, so callers of any type only
        // see the exception.
        return (CompletableFuture<T>) SESSION_ID_NOT_FOUND_FUTURE;
    }

}
