/*
 * Turns inbound command bytes from a source into a call on a command service, and routes that
 * service's answer back to the same source. onMessage decodes the request with the command
 * serialiser, then builds a V4ServiceCallback that captures the recipient and protocol version
 * resolved by the service context, along with the request header. The service later completes the
 * callback, and its onRespond or onFail overrides send the result or error through the shared
 * adapter. The serialisers, adapter and context are fixed at construction and shared by every
 * callback this listener creates.
 */
package com.dortaria.diffusion.v4.services;

import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.CommandHeader;
import com.dortaria.diffusion.command.receiver.AbstractServiceCallback;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * V4 command context listener that deserialises commands, dispatches them to the responder service, and passes the
 * generated responses onto the response handler.
 *
 */
public final class V4CommandServiceListener<C, R, S, T extends S> implements ServiceAdapter.Listener<T> {
    private final CommandService<C, R, S> service;
    private final ServiceAdapter<?, S> adapter;
    private final V4ServiceContext<T> serviceContext;
    private final Serialiser<C> commandSerialiser;
    private final Serialiser<R> responseSerialiser;

    public V4CommandServiceListener(
            CommandService<C, R, S> service,
            Serialiser<C> commandSerialiser,
            Serialiser<R> responseSerialiser,
            ServiceAdapter<?, S> adapter,
            V4ServiceContext<T> serviceContext) {
        this.service = service;
        this.adapter = adapter;
        this.commandSerialiser = commandSerialiser;
        this.responseSerialiser = responseSerialiser;
        this.serviceContext = serviceContext;
    }

    @Override
    public void onMessage(T source, CommandHeader reqHeader, InputStream input) throws IOException {
        // The request is decoded before any callback exists, so if read throws an IOException it
        // leaves this method and the service is never called.
        final C message = commandSerialiser.read(input);
        // Recipient and protocol version are looked up once, when the request arrives, and are
        // frozen into the callback for its later reply.
        final CommandService.ServiceCallback<R> callback =
            new V4ServiceCallback(
                serviceContext.getRecipient(source),
                serviceContext.getProtocolVersion(source),
                reqHeader);
        // The source is passed on as received; T extends S, so it fits the service's source type.
        service.onRequest(source, message, callback);
    }

//-------------------------------------------------------------------------
// Inner classes
//-------------------------------------------------------------------------

    /**
     * V4ServiceCallback Immutable. Sends a response or error for the given request related to the given conversation
     * identifier.
     *
     */
    @Immutable
    private final class V4ServiceCallback extends AbstractServiceCallback<R> {
        /**
         * Kept so the response or error can be tied to the request that caused it.
         */
        private final Sender recipient;
        private final ProtocolVersion protocolVersion;
        private final CommandHeader requestHeader;

        V4ServiceCallback(
                Sender recipient,
                ProtocolVersion protocolVersion,
                CommandHeader requestHeader) {
            this.recipient = recipient;
            this.protocolVersion = protocolVersion;
            this.requestHeader = requestHeader;
        }

        @Override
        public void onRespond(R response) {
            // The response is encoded with the enclosing listener's responseSerialiser and sent
            // through its adapter, which this inner class reaches as an outer instance.
            adapter.sendResponse(
                recipient,
                protocolVersion,
                requestHeader,
                responseSerialiser,
                response);
        }

        @Override
        public void onFail(CommandError error) {
            // Errors go out without the response serialiser, carrying only the CommandError.
            adapter.sendError(recipient, protocolVersion, requestHeader, error);
        }
    }
}
