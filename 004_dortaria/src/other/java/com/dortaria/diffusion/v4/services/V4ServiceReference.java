/*
 * Sends commands from the local peer to one service on a remote peer, fixed at construction by
 * recipient, protocol version and service definition. sendCommand does not send anything itself:
 * it registers a V4ResponseHandler as a new conversation in the peer session, and the request is
 * written only when the handler's onOpen runs with the conversation id. Replies for that
 * conversation are decoded in onTypedResponse and passed to the caller's callback, while a
 * discarded conversation becomes a failure. sendCommandOneWay skips conversations and sends the
 * request directly.
 */
package com.dortaria.diffusion.v4.services;

import com.dortaria.diffusion.command.CommandHeader;
import com.dortaria.diffusion.command.sender.CancelledServiceRequestException;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service reference that connects to a command service initiated from the local peer to a remote peer.
 *
 * @param <C> - the request type
 * @param <R> - the response type
 */
@Immutable
public final class V4ServiceReference<C, R> implements ServiceReference<C, R> {

    private static final Logger LOG = LoggerFactory.getLogger(V4ServiceReference.class);
    private final Sender recipient;
    private final ProtocolVersion protocolVersion;
    private final ServiceAdapter<?, ?> serviceAdapter;
    private final ServiceDefinition<C, R> service;
    private final Serialiser<R> responseSerialiser;
    private final PeerSession peerSession;
    private final Serialiser<C> commandSerialiser;

    public V4ServiceReference(
            ServiceAdapter<?, ?> serviceAdapter,
            ServiceDefinition<C, R> service,
            Serialiser<C> commandSerialiser,
            Serialiser<R> responseSerialiser,
            PeerSession peerSession,
            Sender recipient,
            ProtocolVersion protocolVersion) {
        this.peerSession = peerSession;
        this.recipient = recipient;
        this.protocolVersion = protocolVersion;
        this.service = service;
        this.serviceAdapter = serviceAdapter;
        this.commandSerialiser = commandSerialiser;
        this.responseSerialiser = responseSerialiser;
    }

    @Override
    public Cancellable sendCommand(C request, final ReferenceCallback<R> callback) {
        LOG.trace("{}.sendCommand({})", this, request);
        // The handler holds the request because it is sent later from onOpen, not here.
        V4ResponseHandler handler = new V4ResponseHandler(callback, request);
        // The conversation id is kept so the returned Cancellable can discard exactly this
        // conversation.
        final ConversationId cid = peerSession.getConversations().newConversation(handler);
        return new Cancellable() {
            @Override
            public void cancel() {
                // The CancelledServiceRequestException becomes the discard reason; if onDiscard is
                // called, it reaches callback.onFailure.
                peerSession.getConversations().discard(cid, new CancelledServiceRequestException());
            }
        };
    }

    @Override
    public void sendCommandOneWay(C request) {
        LOG.trace("{}.sendCommandOneWay({})", this, request);
        // INVALID_CID means no conversation is created and no handler is registered, so the caller
        // gets neither a response nor a failure for this request.
        CommandHeader header = new CommandHeader(this.service.getID(), ConversationId.INVALID_CID);
        serviceAdapter.sendRequest(recipient, protocolVersion, header, commandSerialiser, request);
    }

    @Override
    public String toString() {
        return String.format("ServiceReference <%s> %s", service, recipient);
    }

    /**
     * Handler for messages related to conversations.
     *
     */
    private final class V4ResponseHandler extends AbstractResponseHandler<InputStream> {
        private final ReferenceCallback<R> callback;
        private final C request;

        private V4ResponseHandler(ReferenceCallback<R> callback, C request) {
            super(InputStream.class);
            this.callback = callback;
            this.request = request;
        }

        @Override
        public void onOpen(ConversationId id) {
            // The header carries the conversation id given to onOpen, so the peer's reply can be
            // routed back to this handler.
            CommandHeader header = CommandHeader.createHeader(V4ServiceReference.this.service.getID(), id);
            V4ServiceReference.this.serviceAdapter.sendRequest(
                V4ServiceReference.this.recipient,
                V4ServiceReference.this.protocolVersion,
                header,
                V4ServiceReference.this.commandSerialiser,
                request);
        }

        @Override
        public boolean onTypedResponse(ConversationId id, InputStream input) {
            try {
                // A decode failure is reported to the callback through onFailure rather than
                // thrown to the conversation layer; in both cases the method returns true.
                R response = V4ServiceReference.this.responseSerialiser.read(input);
                callback.onResponse(response);
            } catch (IOException e) {
                LOG.debug("Failed to deserialise response from {}", V4ServiceReference.this.service, e);
                callback.onFailure(e);
            }
            return true;
        }

        @Override
        public void onDiscard(ConversationId id, Throwable reason) {
            // Every discard, including one from cancel, ends the request as a failure with the
            // discard reason.
            callback.onFailure(reason);
        }
    }
}
