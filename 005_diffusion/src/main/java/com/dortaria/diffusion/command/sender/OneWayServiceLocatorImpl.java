package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.message.HighPriorityServiceRequestMessage;
import com.dortaria.diffusion.message.InOrderServiceRequestMessage;
import com.dortaria.diffusion.message.LowPriorityServiceRequestMessage;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.message.ServiceMessage;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link OneWayServiceLocator}.
 * <p>
 * This class is immutable.
 */
@Immutable
public final class OneWayServiceLocatorImpl implements OneWayServiceLocator {

    /**
     * The single conversation ID for all one-way service messages.
     */
    private static final long CID = ConversationId.ONEWAY_CID.getId();

    /**
     * The serialisers.
     */
    private final SerialisationContext serialisers;

    /**
     * Constructor.
     *
     * @param serialisers
     *            the serialisers
     */
    public OneWayServiceLocatorImpl(SerialisationContext serialisers) {
        this.serialisers = serialisers;
    }

    /**
     * Create a message for the given command to the given service.
     *
     * @param priority the desired {@link MessagePriority} when routing the
     * message
     * @param serviceId the service ID for the one-way service to send to
     * @param serialiser the serialiser to use for the message
     * @param command the command
     *
     * @return the new service request message
     */
    private static <C> ServiceMessage.ServiceRequestMessage createMessage(
            final MessagePriority priority,
            final int serviceId,
            final WriteSerialiser<C> serialiser,
            C command) {

        // Each named priority has its own request message class. All of them carry the same CID,
        // because every one-way message shares a single conversation ID.
        switch (priority) {
            case HIGH:
                return new HighPriorityServiceRequestMessage(
                        serviceId,
                        CID,
                        serialiser,
                        command);
            case IN_ORDER:
                return new InOrderServiceRequestMessage(
                        serviceId,
                        CID,
                        serialiser,
                        command);
            case LOW:
                return new LowPriorityServiceRequestMessage(
                        serviceId,
                        CID,
                        serialiser,
                        command);
            // Any priority without a dedicated class above, DEFAULT included, gets a plain request
            // message.
            default:
                return ServiceMessage.createRequest(
                        serviceId,
                        CID,
                        serialiser,
                        command);
        }
    }

    @Override
    public <C> OneWayServiceReferenceFactory<C> obtainOneWayService(OneWayServiceDefinition<C> service) {

        // Each call returns a new factory, so two calls for the same service share no references.
        return new ReferenceFactoryImpl<>(service);
    }

    @Override
    public <C> OneWayServiceReferenceFactory<C> obtainOneWayService(
            final OneWayServiceDefinition<C> service,
            final Supplier<MessageCache<C>> messageCache) {

        // Unlike the plain form, this factory holds mutable maps and is not thread-safe, even
        // though this locator is immutable.
        return new CachingReferenceFactoryImpl<>(service, messageCache);
    }

    /**
     * The standard implementation of the service reference factory.
     *
     * @param <C> the command type of the service
     */
    @Immutable
    private class ReferenceFactoryImpl<C> implements OneWayServiceReferenceFactory<C> {

        /**
         * The service to create references for.
         */
        private final OneWayServiceDefinition<C> service;

        /**
         * Constructor.
         *
         * @param service the service
         */
        ReferenceFactoryImpl(OneWayServiceDefinition<C> service) {
            this.service = service;
        }

        @Override
        public final OneWayServiceReference<C> referenceFor(
                final ClientType clientType,
                final ProtocolVersion protocolVersion) {

            final Serialiser<C> versioned =
                    service.requestSerialiserFor(
                            serialisers, clientType, protocolVersion.asByte());

            // With no serialiser for this client type and protocol version, the service has no
            // reference for that connection, and the caller gets null rather than an exception.
            if (versioned == null) {
                return null;
            }

            // The caching subclass overrides this to reuse one reference per serialiser instance.
            return createServiceReference(versioned);
        }

        /**
         * Create the service reference.
         *
         * @param serialiser the serialiser appropriate to the client type and
         * protocol version
         *
         * @return the service reference
         */
        protected OneWayServiceReference<C> createServiceReference(WriteSerialiser<C> serialiser) {
            // The ID is read once when the reference is built, not on every send.
            final int sid = service.getID();
            // A new message is built for every send, and nothing is reused between sends.
            return (sender, command, priority)
                    -> sender.send(createMessage(priority, sid, serialiser, command));
        }

        /**
         * Return the definition of the service this factory creates
         * references for.
         *
         * @return the service definition
         */
        protected final ServiceDefinition<C, Void> getService() {
            return service;
        }
    }

    /**
     * Subclass of {@link ReferenceFactoryImpl} that caches service messages
     * in caches obtained from the supplied {@link #messageCacheFactory}.
     *
     * @param <C> the command type of the service
     */
    @NotThreadSafe
    private final class CachingReferenceFactoryImpl<C> extends ReferenceFactoryImpl<C> {

        /**
         * The message cache factory.
         */
        private final Supplier<MessageCache<C>> messageCacheFactory;

        /**
         * The cache of service references, keyed by serialiser identity.
         */
        private final Map<WriteSerialiser<C>, OneWayServiceReference<C>> referenceCache =
                new IdentityHashMap<>();

        /**
         * Constructor.
         *
         * @param service the one-way service to create references for
         * @param messageCacheFactory the message cache factory
         */
        CachingReferenceFactoryImpl(
                OneWayServiceDefinition<C> service,
                Supplier<MessageCache<C>> messageCacheFactory) {

            super(service);

            this.messageCacheFactory = messageCacheFactory;
        }

        @Override
        protected OneWayServiceReference<C> createServiceReference(WriteSerialiser<C> serialiser) {

            // References are keyed by serialiser identity. The same reference comes back only when
            // the service returns the same serialiser instance. An equal but distinct instance
            // gets a new reference, with its own empty message caches.
            return getOrCreate(referenceCache, serialiser);
        }

        /**
         * Get the service reference from the cache if there is already one for
         * the given serialiser, or create and cache a new one otherwise.
         * <p>
         * The returned reference sends service messages by priority using the
         * given serialiser and consulting (creating if necessary) the {@link
         * MessageCache} returned by {@link #messageCacheFactory}.
         *
         * @param cache the cache of service references
         * @param serialiser the serialiser the service reference uses
         *
         * @return the service reference
         */
        private OneWayServiceReference<C> getOrCreate(
                Map<WriteSerialiser<C>, OneWayServiceReference<C>> cache, WriteSerialiser<C> serialiser) {

            // The reference map is an unsynchronised IdentityHashMap, so one factory must not have
            // referenceFor called on it from several threads at once.
            return cache.computeIfAbsent(serialiser, st -> {

                final int sid = getService().getID();
                // There is one message cache per priority, created on the first send at that
                // priority. For example, the same command sent at HIGH and then at LOW produces
                // two distinct cached messages.
                final EnumMap<MessagePriority, MessageCache<C>> messageCaches =
                        new EnumMap<>(MessagePriority.class);

                // The message supplier runs only on a cache miss. On a hit, the stored message is
                // sent again as it is, so a command mutated after caching still sends the old
                // contents if it remains equal to the key.
                return (sender, command, priority)
                        -> sender.send(messageCaches
                                .computeIfAbsent(priority, p -> messageCacheFactory.get())
                                .getOrCreate(command, () -> createMessage(priority, sid, serialiser, command)));
            });
        }
    }
}
