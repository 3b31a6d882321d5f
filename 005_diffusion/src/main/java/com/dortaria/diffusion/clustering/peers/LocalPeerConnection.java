/*
 * Represents this member's connection to itself, so commands run in-process against local services
 * instead of travelling over a session. onRequest hands the already decoded command straight to
 * the command service and turns the service's callback into a future. The service locator wraps
 * the given registry. No session exists, so asking for one throws.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * A peer connection that executes commands locally.
 *
 */
@Immutable
final class LocalPeerConnection implements ClusterPeerConnection {

    private final ServiceLocator serviceLocator;
    private final ClusterMember localMember;

    LocalPeerConnection(ClusterMember localMember, ServiceRegistry<?> serviceRegistry) {
        this.localMember = localMember;
        serviceLocator = new LocalServiceLocator(serviceRegistry);
    }

    @Override
    public <C, R, S extends SessionDescription> CompletableFuture<R> onRequest(
        int serviceId,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super S> service,
        S session,
        C command,
        IBytes commandBytes
    ) {
        // Completed by whichever callback method the service calls, possibly before onRequest
        // returns.
        final CompletableFuture<R> result = new CompletableFuture<>();

        CommandService.ServiceCallback<R> callback = new CommandService.ServiceCallback<R>() {
            @Override
            public void respond(R response) {
                result.complete(response);
            }

            @Override
            public void fail(ErrorReason errorReason, String description) {
                // The error reason and description become the API exception that the caller's
                // future fails with.
                result.completeExceptionally(ErrorReasonException.toApiException(errorReason, description));
            }
        };
        // Only session, command and callback are used; the service ID, response serialiser and raw
        // bytes are ignored because the command is already decoded and the response is never
        // serialised.
        service.onRequest(session, command, callback);
        return result;
    }

    @Override
    public ServiceLocator getServiceLocator() {
        return serviceLocator;
    }

    @Override
    public ClusterPeerSession getCurrentSession() {
        // Always throws, so callers must not ask a local connection for its session.
        throw new UnsupportedOperationException("Cannot provide session of local connection.");
    }

    @Override
    public ClusterMember getPeerClusterMember() {
        return localMember;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
