/*
 * Sends commands to a remote service through a ServiceAdapter and turns each reply into a
 * ReferenceCallback call. doSendCommand opens a conversation on the peer session with a handler
 * made for that request. When the conversation opens, the handler records its id and sends the
 * serialised request under a request header carrying the service id and the conversation id. A
 * response or a discard completes the callback and drops the id from the pending set, and closing
 * the reference discards every conversation still pending.
 */
package com.dortaria.diffusion.v4.services;

import com.dortaria.diffusion.command.CommandHeader;
import com.dortaria.diffusion.command.sender.AbstractServiceReference;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V4ServiceReference<C,R> extends AbstractServiceReference<C, R> {
    private static final Logger LOG = LoggerFactory.getLogger(V4ServiceReference.class);
    private final ServiceAdapter.Recipient recipient;
    private final ServiceAdapter<?> serviceAdapter;
    private final ServiceDefinition<C,R> service;
    private final Serialiser<R> responseSerialiser;
    /**
     * Ids of conversations opened but not yet answered or discarded; the set is backed by a
     * ConcurrentHashMap, so adds, removes and the iteration in onClose can overlap without a
     * ConcurrentModificationException.
     */
    private final Set<ConversationId> pending;
    private final PeerSession  peerSession;
    private final Serialiser<C> commandSerialiser;

    public V4ServiceReference(ServiceAdapter<?> serviceAdapter, SerialisationContext serialisers, ServiceDefinition<C, R> service, PeerSession peerSession, ServiceAdapter.Recipient recipient) {
        super();
        this.peerSession = peerSession;
        this.recipient = recipient;
        this.service = service;
        this.serviceAdapter = serviceAdapter;
        this.commandSerialiser = service.commandSerialiser(serialisers);
        this.responseSerialiser = service.responseSerialiser(serialisers);
        this.pending = Collections.newSetFromMap(new ConcurrentHashMap<ConversationId, Boolean>());
    }

    @Override
    protected Cancellable doSendCommand(C request, ReferenceCallback<R> callback) {
        LOG.trace("{}.doSendCommand({})", this, request);
        V4ResponseHandler handler = new V4ResponseHandler(callback, request);
        // The request is not sent here: the handler carries it and sends it from onOpen once the
        // conversation id exists, and the returned Cancellable is tied to that id.
        final ConversationId cid = peerSession.getConversations().newConversation(handler);
        return peerSession.getConversations().createCancellable(cid);
    }


    @Override
    public void makeUnavailable() {
        close();
    }

    @Override
    protected void onClose() {
        ConversationSet conversations = peerSession.getConversations();
        // Each conversation still pending is discarded in the peer session's conversation set, and
        // then the local record is cleared.
        for(ConversationId id : pending) {
            conversations.discard(id);
        }
        pending.clear();
    }


    @Override
    public String toString() {
        return String.format("ServiceReference <%s> (%s) %s", service, getState(), recipient);
    }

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
            // The id is recorded before the request is sent, so onClose can still discard this
            // conversation if no response has arrived yet.
            pending.add(id);
            CommandHeader header= CommandHeader.createRequestHeader(service.getID(), id);
            serviceAdapter.sendTopicMessage(recipient,
                    header, commandSerialiser, request);
        }

        /**
         * Returns true both after a successful decode and after a decode failure; the finally
         * block removes the id from pending in either case, even if the callback throws.
         */
        @Override
        public boolean onTypedResponse(ConversationId id, InputStream input) {
            try {
                R response = responseSerialiser.read(input);
                this.callback.onResponse(response);
            } catch (IOException e) {
                LOG.debug("Failed to deserialise response from {}", service, e);
                this.callback.onFailure();
                return true;
            } finally {
                pending.remove(id);
            }
            return true;
        }

        @Override
        public void onDiscard(ConversationId id) {
            // A discarded conversation, including one discarded by onClose, is reported to the
            // caller as a failure, and the id is removed even if the callback throws.
            try {
                callback.onFailure();
            }  finally {
                pending.remove(id);
            }
        }
    }
}
