/*
 * Wraps a CommandService so that an AccessDeniedException thrown by the delegate's onRequest is
 * turned into a failure on the callback instead of escaping. The exception is logged at trace
 * level, and the callback fails with ErrorReason.ACCESS_DENIED and the exception message. Other
 * exceptions pass through unchanged. Instances come only from create, and a null delegate is
 * rejected.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A delegating service implementation that translates {@link AccessDeniedException} into an appropriate command error.
 * @param <C> the service command type
 * @param <R> the service response type
 * @param <S> security session type
 */
final class HandleAccessDenied<C, R, S extends AuthenticatedPrincipal> implements CommandService<C, R, S> {

    private static final Logger LOG = LoggerFactory.getLogger(HandleAccessDenied.class);

    private final CommandService<C, R, S> delegate;

    /* package */ static <C, R, S extends AuthenticatedPrincipal> HandleAccessDenied<C, R, S> create(
            final CommandService<C, R, S> delegate) {
        return new HandleAccessDenied<>(delegate);
    }

    private HandleAccessDenied(final CommandService<C, R, S> delegate) {
        this.delegate = Objects.requireNonNull(delegate, "Delegate service cannot be null");
    }

    @Override
    public void onRequest(S session, C command, ServiceCallback<R> callback) {
        // Only exceptions thrown during this call are caught. A delegate that reports a failure
        // later through the callback is not affected.
        try {
            delegate.onRequest(session, command, callback);
        } catch (AccessDeniedException e) {
            LOG.trace("Access denied to {} {}", session, command, e);
            callback.fail(ErrorReason.ACCESS_DENIED, e.getMessage());
        }
    }

    @Override
    public String toString() {
        // Delegating toString lets log output name the wrapped service rather than the wrapper.
        return delegate.toString();
    }
}
