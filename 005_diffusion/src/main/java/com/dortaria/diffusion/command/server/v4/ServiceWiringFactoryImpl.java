/*
 * Creates, for each client session, a server-side wiring that owns the session's conversation set
 * and hands out service references whose serialisers match the client's connection type and
 * protocol version. The factory registers a close listener with the session manager at
 * construction, so closing a session fails the conversations still open on it with
 * SessionClosedException. Every conversation set the factory creates, including replacements, is
 * built with one shared id generator. References returned by the locator record request, response
 * and error counts per service in the supplied metrics, and errors are also logged as warnings.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.service.wiring.ServiceWiringFactory;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.metrics.ServiceMetrics;
import com.dortaria.diffusion.v4.services.ServiceReferenceImpl;

import org.slf4j.Logger;

/**
 * {@link ServiceWiringFactory} implementation.
 *
 */
public class ServiceWiringFactoryImpl implements ServiceWiringFactory {

    private final SerialisationContext serialisers;
    private final ConversationSetFactory factory;
    /**
     * One generator is passed to every factory.create call, for first sets and replacements alike,
     * so all wirings from this factory share the same id source.
     */
    private final ConversationIdGenerator idGenerator = new ConversationIdGenerator();
    private final ServiceMetrics<InternalClient> serviceMetrics;

    /**
     * Construction.
     *  @param serialisers
     *            the serialisation context
     * @param factory
     *            the conversation set factory
     * @param sessions
     * @param serviceMetrics
     */
    public ServiceWiringFactoryImpl(
        SerialisationContext serialisers,
        ConversationSetFactory factory,
        ClientSessions sessions,
        ServiceMetrics<InternalClient> serviceMetrics) {
        this.serialisers = serialisers;
        this.factory = factory;
        this.serviceMetrics = serviceMetrics;
        // The listener is a static method reference; it finds the conversations through the
        // closing client's own wiring, so the factory holds no per-client state.
        sessions.addCloseListener(ServiceWiringFactoryImpl::sessionClosed);
    }

    @Override
    public ServiceWiring createServiceWiring(InternalClient client) {
        final ConversationSet conversations = factory.create(idGenerator);
        return new ServiceWiringImpl(client, conversations);
    }

    /**
     * Discards every conversation still open on the closed client, completing each with a
     * SessionClosedException; a wiring with no conversation set is skipped by the null check.
     */
    private static void sessionClosed(InternalClient client) {
        ConversationSet conversationSet = client.getServiceWiring().getConversations();
        if (conversationSet != null) {
            conversationSet.discardAll(new SessionClosedException());
        }
    }

    private final class ServiceWiringImpl implements ServiceWiring, ServiceLocator {

        private final InternalClient client;
        /**
         * Volatile because replaceConversationSet swaps in a new set, and callers of
         * getConversations on other threads must see the replacement rather than the discarded
         * one.
         */
        private volatile ConversationSet conversations;

        /**
         * Constructor.
         *
         * @param client
         * @param conversations
         */
        ServiceWiringImpl(InternalClient client, ConversationSet conversations) {
            this.client = client;
            this.conversations = conversations;
        }

        @Override
        public void replaceConversationSet(Throwable throwable) {
            // The old set is discarded first, failing its pending conversations with the given
            // cause, and only then replaced, so conversations begun afterwards go into the fresh
            // set.
            conversations.discardAll(throwable);
            conversations = factory.create(idGenerator);
        }

        @Override
        public ServiceLocator getServiceLocator() {
            // The wiring acts as its own locator, so every reference it creates shares this client
            // and conversation set.
            return this;
        }

        @Override
        public ConversationSet getConversations() {
            return conversations;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
            // Serialisers are chosen by client type and protocol version byte; a null request
            // serialiser means the definition has no encoding for this client, and the shared
            // unsupported reference is returned through a raw cast.
            ClientType clientType = client.getConnectionType().getClientType();
            byte protocolByte = client.getProtocolVersion().asByte();
            Serialiser<C> requestSerialiser =
                definition.requestSerialiserFor(serialisers, clientType, protocolByte);
            if (requestSerialiser == null) {
                return (ServiceReference)UNSUPPORTED_SERVICE;
            }
            Serialiser<R> responseSerialiser =
                definition.responseSerialiserFor(serialisers, clientType, protocolByte);
            // Counters are looked up by the definition's id, so all references to one service
            // share the same request, response and error counts.
            return new ServerServiceReference<>(
                    definition,
                    requestSerialiser,
                    responseSerialiser,
                    this,
                    client,
                    serviceMetrics.outboundCountersFor(definition.getID()));
        }

        @Override
        public String toString() {
            return "Peer session for " + client.getSessionId();
        }
    }

    private static class ServerServiceReference<C, R> extends ServiceReferenceImpl<C, R, InternalClient> {

        private static final Logger LOG = I18nLogger.getLogger(ServerServiceReference.class);
        private final ServiceMetrics.ServiceCounters<InternalClient> counters;

        /**
         * Constructor.
         *
         * @param service
         * @param commandSerialiser
         * @param responseSerialiser
         * @param serviceWiring
         * @param sender
         * @param counters
         */
        ServerServiceReference(
                ServiceDefinition<C, R> service,
                WriteSerialiser<C> commandSerialiser,
                ReadSerialiser<R> responseSerialiser,
                ServiceWiring serviceWiring,
                InternalClient sender,
                ServiceMetrics.ServiceCounters<InternalClient> counters) {

            super(service, commandSerialiser, responseSerialiser, serviceWiring, sender);
            this.counters = counters;
        }

        @Override
        protected void onRequest(InternalClient client) {
            // Requests are counted against the target client; responses and errors are counted
            // without one.
            counters.incrementRequests(client);
        }

        @Override
        protected void onResponse() {
            counters.incrementResponses();
        }

        @Override
        protected void onError(ErrorReason reason, InternalClient client) {
            counters.incrementErrors();
            // Besides counting, a received error is logged as a warning naming the client and the
            // reason.
            LOG.warn("COMMAND_ERROR_RECEIVED_BY_SERVER", client, reason);
        }
    }
}
