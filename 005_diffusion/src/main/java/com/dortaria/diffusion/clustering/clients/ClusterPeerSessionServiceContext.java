/*
 * Answers the inbound command layer's questions about a cluster peer session by delegating to the
 * session. It handles each request by reading the command from the input stream and passing it to
 * the service. The class has no fields, so it carries no per-session state.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.v4.adapters.InboundServiceContext;

import java.io.IOException;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link InboundServiceContext} for cluster peer sessions.
 *
 */
@Immutable
public final class ClusterPeerSessionServiceContext implements InboundServiceContext<ClusterPeerSession> {

    @Override
    public ProtocolVersion getProtocolVersion(ClusterPeerSession session) {
        return session.getProtocolVersion();
    }

    @Override
    public ConversationSet getConversations(ClusterPeerSession session) {
        return session.getServiceWiring().getConversations();
    }

    @Override
    public ClientType getClientType(ClusterPeerSession session) {
        // The session argument is ignored; the client type comes from ConnectionTypeProvider.
        return ConnectionTypeProvider.clientType();
    }

    @Override
    public <C, R> CompletionStage<R> onRequest(
        int serviceId,
        Service<C, R, ? super ClusterPeerSession> service,
        ClusterPeerSession session,
        IBytesInputStream input,
        ReadSerialiser<C> commandSerialiser) throws IOException {
        // The command is read on the caller's thread. An IOException from the serialiser
        // propagates before the service is invoked.
        C command = commandSerialiser.read(input);
        return service.onRequest(session, command);
    }

    @Override
    public String toString() {
        return "Cluster peer session service context";
    }

}
