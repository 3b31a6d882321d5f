/*
 * Adapts client sessions to inbound command handling, reading each session's protocol version,
 * conversations and client type. Each request is counted, given the response serialiser for the
 * session's client type and protocol, and passed to the router, which either runs the local
 * service or sends the command to another server. The returned future is completed through a
 * callback built from it. onResponse and onError count replies by service id.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.metrics.ServiceMetrics;
import com.dortaria.diffusion.v4.adapters.InboundServiceContext;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link InboundServiceContext} for client sessions.
 *
 */
@Immutable
public final class ClientSessionServiceContext implements InboundServiceContext<ClientSession> {

    private final ServiceRouter theRouter;
    private final ServiceDefinitionRegistry theDefinitions;
    private final SerialisationContext theSerialisers;
    private final ServiceMetrics<InternalClient> theMetrics;

    /**
     * Constructor.
     *
     * @param router routes each command to the server of the cluster that
     *        handles it, or to the service here
     * @param definitions the definitions of the services, which give the
     *        serialisers of the responses from other servers
     * @param serialisers the serialisation context
     * @param metrics counts the requests of the sessions, and the responses and errors sent
     */
    public ClientSessionServiceContext(
        ServiceRouter router,
        ServiceDefinitionRegistry definitions,
        SerialisationContext serialisers,
        ServiceMetrics<InternalClient> metrics) {
        theRouter = router;
        theDefinitions = definitions;
        theSerialisers = serialisers;
        theMetrics = metrics;
    }

    @Override
    public ProtocolVersion getProtocolVersion(ClientSession session) {
        return session.getProtocolVersion();
    }

    @Override
    public ConversationSet getConversations(ClientSession session) {
        return session.getServiceWiring().getConversations();
    }

    @Override
    public ClientType getClientType(ClientSession session) {
        return session.getConnectionType().getClientType();
    }

    @Override
    public <C, R> CompletionStage<R> onRequest(
        int serviceId,
        Service<C, R, ? super ClientSession> service,
        ClientSession session,
        IBytesInputStream input,
        ReadSerialiser<C> commandSerialiser) throws IOException {
        // The session is cast to InternalClient because the metrics are keyed on that type; a
        // ClientSession that is not an InternalClient would throw ClassCastException here.
        theMetrics.inboundCountersFor(serviceId).incrementRequests((InternalClient) session);
        // The registry finds the definition only by its id, so the response type cannot be checked
        // and is cast to R. The serialiser is picked for this session's client type and protocol
        // byte, so responses from other servers are read in the session's form.
        @SuppressWarnings("unchecked")
        final ReadSerialiser<R> responseSerialiser = (ReadSerialiser<R>) theDefinitions.getService(serviceId)
            .responseSerialiserFor(theSerialisers, getClientType(session), getProtocolVersion(session).asByte());
        final CompletableFuture<R> result = new CompletableFuture<>();
        // The lambda is the local path: it casts the router's session back to ClientSession for
        // the service and binds the service's result to the router's callback.
        theRouter.routeRequest(
            serviceId,
            commandSerialiser,
            responseSerialiser,
            (from, command, callback) -> callback.bind(service.onRequest((ClientSession) from, command)),
            session,
            input,
            ServiceImplementations.completing(result));
        // The future is returned as it stands and completes only when the callback from
        // ServiceImplementations.completing is invoked, which may happen after this method
        // returns.
        return result;
    }

    @Override
    public void onResponse(int serviceId) {
        theMetrics.inboundCountersFor(serviceId).incrementResponses();
    }

    @Override
    public void onError(int serviceId) {
        theMetrics.inboundCountersFor(serviceId).incrementErrors();
    }

    @Override
    public String toString() {
        return "Client session service context";
    }

}
