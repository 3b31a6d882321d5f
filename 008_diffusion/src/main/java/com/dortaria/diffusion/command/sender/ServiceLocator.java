package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.timeout.Cancellable;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

/**
 * Locates references to command services for sending.
 */
public interface ServiceLocator {

    /**
     * A reference to a service that completes every attempt to send a command exceptionally with an
     * {@link UnsupportedServiceRequestException}.
     */
    ServiceReference<?, ?> UNSUPPORTED_SERVICE = new ServiceReference<Object, Object>() {

        @Override
        public Cancellable sendCommand(Object request, ReferenceCallback<Object> callback) {
            callback.onFailure(new UnsupportedServiceRequestException());
            return Cancellable.NONE;
        }

        // The future is returned already failed, so callers see the failure through the future and
        // never as a thrown exception. The exceptionTranslation operator is not applied to it.
        @Override
        public CompletableFuture<Object> sendCommand(Object request, UnaryOperator<Throwable> exceptionTranslation) {
            CompletableFuture<Object> result = new CompletableFuture<>();
            result.completeExceptionally(new UnsupportedServiceRequestException());
            return result;
        }
    };

    /**
     * Locate a {@link ServiceReference} for sending requests to the given service.
     *
     * @param serviceDefinition
     *            identifies a service
     * @param <C>
     *            the type of command requests for the service
     * @param <R>
     *            the type of command responses from the service
     * @return the reference to the service, which may be {@link #UNSUPPORTED_SERVICE} if the service cannot be
     *         located.
     */
    <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> serviceDefinition);
}
