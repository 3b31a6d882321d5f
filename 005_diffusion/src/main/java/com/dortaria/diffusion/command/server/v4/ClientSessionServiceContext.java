package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.clients.ClientSession;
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
 * An implementation of {@link InboundServiceContext} for client sessions.
 *
 */
@Immutable
public final class ClientSessionServiceContext implements InboundServiceContext<ClientSession> {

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
        C command = commandSerialiser.read(input);
        return service.onRequest(session, command);
    }

    @Override
    public String toString() {
        return "Client session service context";
    }

}
