package com.dortaria.diffusion.v4.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.sender.CancelledServiceRequestException;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.timeout.Cancellable;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service reference that sends requests to a remote peer through a
 * {@link Sender}.
 * <p>
 * Each request opens a conversation in the conversation set of the
 * {@link ServiceWiring}; the request message carries the conversation id. The
 * service adapter of the connection completes the conversation with the
 * response input stream, or discards it with an {@link ErrorReasonException}.
 * Subclasses may observe requests, responses and errors.
 *
 * @param <C> the request type
 * @param <R> the response type
 * @param <S> the type of the sender
 */
@Immutable
public class ServiceReferenceImpl<C, R, S extends Sender> implements ServiceReference<C, R> {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceReferenceImpl.class);

    private final ServiceDefinition<C, R> service;
    private final WriteSerialiser<C> commandSerialiser;
    private final ReadSerialiser<R> responseSerialiser;
    private final ServiceWiring serviceWiring;
    private final S sender;

    /**
     * Constructor.
     *
     * @param service the service definition
     * @param commandSerialiser the serialiser of requests
     * @param responseSerialiser the serialiser of responses
     * @param serviceWiring provides the conversation set
     * @param sender the sender of request messages
     */
    public ServiceReferenceImpl(
            ServiceDefinition<C, R> service,
            WriteSerialiser<C> commandSerialiser,
            ReadSerialiser<R> responseSerialiser,
            ServiceWiring serviceWiring,
            S sender) {
        this.service = service;
        this.commandSerialiser = commandSerialiser;
        this.responseSerialiser = responseSerialiser;
        this.serviceWiring = serviceWiring;
        this.sender = sender;
    }

    @Override
    public Cancellable sendCommand(C request, ReferenceCallback<R> callback) {
        LOG.trace("{}.sendCommand({})", this, request);
        // Nothing is sent here. Opening the conversation calls the handler's onOpen, which sends
        // the request with the conversation id.
        final ConversationSet conversations = serviceWiring.getConversations();
        final Handler handler = new Handler(request, callback);
        final ConversationId cid = conversations.newConversation(handler::onOpen, handler);
        return () -> conversations.discard(cid, new CancelledServiceRequestException());
    }

    /**
     * Called when a request is sent.
     *
     * @param requestSender the sender of the request
     */
    protected void onRequest(S requestSender) {
    }

    /**
     * Called when a response is received.
     */
    protected void onResponse() {
    }

    /**
     * Called when the peer answers a request with an error.
     *
     * @param reason the reason
     * @param requestSender the sender of the request
     */
    protected void onError(ErrorReason reason, S requestSender) {
    }

    @Override
    public String toString() {
        return String.format("ServiceReference <%s> %s", service, sender);
    }

    /**
     * Sends the request when the conversation opens and reads the response.
     */
    private final class Handler implements ResponseHandler {
        private final C request;
        private final ReferenceCallback<R> callback;

        private Handler(C request, ReferenceCallback<R> callback) {
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void onOpen(ConversationId id) {
            onRequest(sender);
            sender.send(ServiceMessage.createRequest(service.getID(), id.getId(), commandSerialiser, request));
        }

        @Override
        public boolean onResponse(ConversationId cid, Object response) {
            ServiceReferenceImpl.this.onResponse();
            // A response that cannot be read fails the callback; either way the conversation
            // is complete.
            try {
                callback.onResponse(responseSerialiser.read((InputStream) response));
            }
            catch (IOException e) {
                LOG.debug("Failed to deserialise response from {}", service, e);
                callback.onFailure(e);
            }
            return true;
        }

        @Override
        public boolean onResponse(ConversationId id, Object response1, Object response2) {
            // A service response is a single input stream.
            return onResponse(id, response1);
        }

        @Override
        public void onDiscard(ConversationId cid, Throwable reason) {
            if (reason instanceof ErrorReasonException) {
                onError(((ErrorReasonException) reason).getErrorReason(), sender);
            }
            callback.onFailure(reason);
        }
    }
}
