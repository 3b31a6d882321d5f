/*
 * Builds references that send service commands to the server and pass each reply to a caller's
 * callback. obtainService picks the request and response serialisers for the client type and the
 * session's protocol version, and returns the UNSUPPORTED_SERVICE reference when there is no
 * request serialiser. Each sendCommand opens a conversation in the session's current conversation
 * set and registers a ReferenceResponseHandler for it. It then sends a request message that
 * carries the service ID and the conversation ID, and returns a handle that discards that
 * conversation. The handler decodes the reply with the response serialiser and passes either the
 * value or the failure to the callback.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.timeout.Cancellable;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service locator for v4 services. A request opens a conversation of the
 * session; the response that the server sends in that conversation is read
 * with the response serialiser and passed to the callback.
 *
 */
@ThreadSafe
final class V4ServiceLocator implements ServiceLocator {

    private static final Logger LOG = LoggerFactory.getLogger(V4ServiceLocator.class);

    private final InternalSession session;
    private final SerialisationContext commandSerialisers;
    /**
     * Carries every outgoing request message; replies do not come back here but reach the handler
     * registered in the session's conversation set.
     */
    private final Sender server;

    V4ServiceLocator(
        InternalSession session,
        SerialisationContext commandSerialisers,
        Sender server) {

        this.session = session;
        this.commandSerialisers = commandSerialisers;
        this.server = server;
    }

    @Override
    public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {

        // Serialisers are chosen by the client type and the negotiated protocol version, so the
        // session must have connected before this is called.
        final byte protocol = session.getProtocolVersion().asByte();
        final Serialiser<C> commandSerialiser =
            definition.requestSerialiserFor(commandSerialisers, ConnectionTypeProvider.clientType(), protocol);

        // Null means the definition has no request encoding for this client type and protocol, so
        // the call is logged and the UNSUPPORTED_SERVICE reference is returned; the cast is
        // unchecked because that one reference serves every request and response type.
        if (commandSerialiser == null) {
            LOG.warn("Session {} attempted to obtain unsupported service {}", session, definition);
            @SuppressWarnings("unchecked")
            final ServiceReference<C, R> unsupported = (ServiceReference<C, R>) UNSUPPORTED_SERVICE;
            return unsupported;
        }

        // Looked up with the same client type and protocol byte as the request serialiser, so a
        // request and its reply use the same protocol version.
        final Serialiser<R> responseSerialiser =
            definition.responseSerialiserFor(commandSerialisers, ConnectionTypeProvider.clientType(), protocol);

        return new ServiceReference<C, R>() {
            @Override
            public Cancellable sendCommand(C request, ReferenceCallback<R> callback) {
                // The conversation set is read at each request: the session replaces it when it
                // reconnects with message loss.
                final ConversationSet conversations = session.getConversations();
                final ConversationId cid =
                    conversations.newConversation(new ReferenceResponseHandler<>(responseSerialiser, callback));
                // The conversation is registered before the request is sent, so a reply that
                // arrives at once already finds its handler.
                server.send(ServiceMessage.createRequest(definition.getID(), cid.getId(), commandSerialiser, request));
                // The lambda captures the local set rather than calling session.getConversations()
                // again, so a cancel after a reconnect acts on the set the conversation was opened
                // in; the CancellationException is the reason given for the discard.
                return () -> conversations.discard(cid, new java.util.concurrent.CancellationException());
            }

            @Override
            public String toString() {
                // Names both the definition and the session, so log lines can tell apart
                // references to the same service from different sessions.
                return "ServiceReference<" + definition + ", " + session + ">";
            }
        };
    }

    /**
     * Passes the response of a conversation, or its failure, to a callback.
     */
    private static final class ReferenceResponseHandler<R> implements ResponseHandler {
        /**
         * Decodes the raw reply; it comes from the definition for the protocol version negotiated
         * when the reference was obtained.
         */
        private final Serialiser<R> responseSerialiser;
        private final ReferenceCallback<R> callback;

        ReferenceResponseHandler(Serialiser<R> responseSerialiser, ReferenceCallback<R> callback) {
            this.responseSerialiser = responseSerialiser;
            this.callback = callback;
        }

        @Override
        public void onOpen(ConversationId id) {
        }

        @Override
        public boolean onResponse(ConversationId cid, Object response) {
            final R value;
            try {
                // The raw response is cast to an InputStream, so the conversation must deliver the
                // reply body as a stream.
                value = responseSerialiser.read((InputStream) response);
            }
            catch (IOException e) {
                // A reply that cannot be decoded goes to the callback as a failure instead of a
                // value, and returning true still ends the conversation.
                callback.onFailure(e);
                return true;
            }
            callback.onResponse(value);
            // One response ends the conversation.
            return true;
        }

        @Override
        public boolean onResponse(ConversationId id, Object response1, Object response2) {
            // Only the first response is decoded; the second is ignored.
            return onResponse(id, response1);
        }

        @Override
        public void onDiscard(ConversationId cid, Throwable reason) {
            // The reason can be the CancellationException passed by the handle that sendCommand
            // returns.
            callback.onFailure(reason);
        }
    }

    @Override
    public String toString() {
        return "ServiceLocator<" + session + ">";
    }
}
