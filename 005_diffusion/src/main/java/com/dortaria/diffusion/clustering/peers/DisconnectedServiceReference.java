/*
 * Provides a single shared reference that fails every command of any type with one
 * ErrorReasonException carrying CLUSTER_ROUTING. It uses raw types so that
 * disconnectedServiceReference can cast the one instance to any command and response pair. No
 * method reads the request or produces a response, so the unchecked cast never hands out a wrongly
 * typed value. The failed future is prepared once in the static block and reused.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.timeout.Cancellable;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * The disconnected service reference, referenced when the service is not available.
 *
 */
@Immutable
final class DisconnectedServiceReference implements ServiceReference {

    /**
     * Created before REASON is assigned, which works because the constructor reads no static
     * state.
     */
    private static final ServiceReference DISCONNECTED_SERVICE_REFERENCE = new DisconnectedServiceReference();
    private static final ErrorReasonException REASON = new ErrorReasonException(ErrorReason.CLUSTER_ROUTING);
    private static final CompletableFuture<Object> FUTURE = new CompletableFuture<>();

    static {
        FUTURE.completeExceptionally(REASON);
    }

    /**
     * Returns the same instance for every type pair.
     */
    public static <C, R> ServiceReference<C, R> disconnectedServiceReference() {
        return (ServiceReference<C, R>) DISCONNECTED_SERVICE_REFERENCE;
    }

    private DisconnectedServiceReference() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cancellable sendCommand(Object request, ReferenceCallback callback) {
        // Fails synchronously; Cancellable.NONE is returned since no work is pending.
        callback.onFailure(REASON);
        return Cancellable.NONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture sendCommand(Object request) {
        return FUTURE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture sendCommand(Object request, UnaryOperator exceptionTranslation) {
        final CompletableFuture future = new CompletableFuture<>();
        // The cast is needed because the raw UnaryOperator returns Object; a translator that
        // returns a non-Throwable makes this throw ClassCastException.
        future.completeExceptionally((Throwable) exceptionTranslation.apply(REASON));
        return future;
    }
}
