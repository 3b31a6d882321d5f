/*
 * Stands in for the forwarding service of a peer that is not connected: every send fails at once
 * with one shared ClusterRoutingException and nothing is sent anywhere. The exception, and a
 * future already failed with it, are built once in the static block. Callers of the plain future
 * form therefore all receive the same completed future. The translating form builds a new future
 * on each call, because the translated throwable can differ per caller.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeout.Cancellable;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * The disconnected forwarding service reference, referenced when the service is not available.
 *
 */
@Immutable
final class DisconnectedForwardingServiceReference implements ServiceReference<ForwardedCommandRequest, IBytes> {

    /**
     * Shared by every call and every instance, so no exception is allocated per send.
     */
    private static final ClusterRoutingException EXCEPTION =
        new ClusterRoutingException("Failed to route request to disconnected peer. " +
            "Check cluster health if this problem persists.");
    private static final CompletableFuture<IBytes> FUTURE = new CompletableFuture<>();

    static {
        // Replaces the trace captured during class initialisation with a single synthetic frame
        // naming sendCommand, so logged failures point at the send rather than at static setup.
        EXCEPTION.setStackTrace(new StackTraceElement[] {
            new StackTraceElement("DisconnectedForwardingServiceReference", "sendCommand", null, -1)
        });
        // Completed here, so FUTURE is already failed before any caller can obtain it.
        FUTURE.completeExceptionally(EXCEPTION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cancellable sendCommand(ForwardedCommandRequest request, ReferenceCallback<IBytes> callback) {
        // Failure is reported synchronously on the caller's thread; no work was started, so there
        // is nothing to cancel.
        callback.onFailure(EXCEPTION);
        return Cancellable.NONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<IBytes> sendCommand(ForwardedCommandRequest request) {
        return FUTURE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<IBytes> sendCommand(ForwardedCommandRequest request,
        UnaryOperator<Throwable> exceptionTranslation) {
        CompletableFuture<IBytes> future = new CompletableFuture<>();
        // The translator runs on every call, letting each caller map the routing exception to its
        // own type.
        future.completeExceptionally(exceptionTranslation.apply(EXCEPTION));
        return future;
    }
}
