package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;
import java.util.concurrent.CompletionStage;

/**
 * Context for v4 service requests.
 *
 */
public interface InboundServiceContext<E> {
    /**
     * @return the {@link ProtocolVersion} of the connection
     */
    ProtocolVersion getProtocolVersion(E session);

    /**
     * @return the {@link ConversationSet} of the connection
     */
    ConversationSet getConversations(E session);

    /**
     * @return the {@link ClientType} of the client
     */
    ClientType getClientType(E session);

    /**
     * Handler for incoming requests.
     *
     * @param serviceId of the requested service
     * @param service to dispatch
     * @param session itself
     * @param data for the request
     * @param serialiser for the request
     *
     * @return a completion stage that will contain the response when complete
     *
     * @throws IOException when the request data cannot be deserialised
     */
    <C, R> CompletionStage<?> onRequest(
        int serviceId,
        Service<C, R, ? super E> service,
        E session,
        IBytesInputStream data,
        ReadSerialiser<C> serialiser)
        throws IOException;

    /**
     * A callback for after a response has been sent to a client.
     *
     * @param serviceId that the response is sent to
     */
    default void onResponse(int serviceId) {
    }

    /**
     * A callback to signal that an error response has been sent to a client.
     *
     * @param serviceId that the error was sent to
     */
    default void onError(int serviceId) {
    }

}
