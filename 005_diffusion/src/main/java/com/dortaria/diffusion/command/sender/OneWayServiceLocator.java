package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.function.Supplier;

/**
 * The service that provides one-way service references.
 */
public interface OneWayServiceLocator {

    /**
     * Obtain a factory for service references for the provided service.
     *
     * @param service
     *            the service for which the service references should be
     *            created
     * @param <C> the command type of the request
     *
     * @return the new service reference factory
     */
    <C> OneWayServiceReferenceFactory<C> obtainOneWayService(OneWayServiceDefinition<C> service);

    /**
     * Obtain a factory for service references for the provided service, caching
     * created service messages for re-use.
     * <p>
     * Each service reference maintains a message cache per message priority,
     * created on demand from {@code messageCache}. A command that is
     * {@link Object#equals(Object) equal to} a command of an earlier
     * invocation may be sent using a message retrieved from the cache instead
     * of a newly created one.
     * <p>
     * <em>Important</em>: the command type must provide correct equality and
     * hash code implementations. If the command type is mutable, changing a
     * field does not update the contents of messages stored in the message
     * cache.
     *
     * @param service
     *            the service for which the service references should be
     *            created
     * @param messageCache
     *            a factory for a cache for service messages keyed by
     *            command, to be created per message priority on demand
     * @param <C> the command type of the request
     *
     * @return the new service reference factory
     */
    <C> OneWayServiceReferenceFactory<C> obtainOneWayService(
            OneWayServiceDefinition<C> service, Supplier<MessageCache<C>> messageCache);

    /**
     * A factory for a {@link OneWayServiceReference}.
     *
     * @param <C> the command type of the request
     */
    interface OneWayServiceReferenceFactory<C> {

        /**
         * Return the service reference for the given parameters.
         *
         * @param clientType the client type of the connection for which the
         * service reference should be returned
         * @param protocolVersion the protocol version of the connection for
         * which the service reference should be returned
         *
         * @return the service reference, or {@code null} if there isn't one
         */
        OneWayServiceReference<C> referenceFor(ClientType clientType, ProtocolVersion protocolVersion);
    }

    /**
     * A reference to a one-way service, used to send commands to it.
     *
     * @param <C> the command type of the request
     */
    @FunctionalInterface
    interface OneWayServiceReference<C> {

        /**
         * Send a one-way message for the command of the originating service,
         * using the {@link MessagePriority#DEFAULT default} message
         * prioritisation.
         *
         * @param sender the message sender
         * @param command the command
         *
         * @see #sendOneWay(Sender, Object, MessagePriority)
         */
        default void sendOneWay(Sender sender, C command) {
            // This delegates to the three-argument form with DEFAULT priority. Implementations
            // therefore supply only that one abstract method, which is also what lets a lambda
            // implement this interface.
            sendOneWay(sender, command, MessagePriority.DEFAULT);
        }

        /**
         * Send a one-way message for the command of the originating service,
         * using the message prioritisation corresponding to the given topic
         * priority.
         *
         * @param sender the message sender
         * @param command the command
         * @param topicPriority the desired {@link
         * InternalTopicSpecification.TopicPriority} for the message to send
         *
         * @see #sendOneWay(Sender, Object, MessagePriority)
         */
        default void sendOneWay(
                Sender sender, C command, InternalTopicSpecification.TopicPriority topicPriority) {
            // The topic priority is converted to a message priority before delegating. Every
            // overload ends at the same abstract method, so an implementation only ever deals with
            // MessagePriority values and never with topic priorities.
            sendOneWay(sender, command, MessagePriority.toMessagePriority(topicPriority));
        }

        /**
         * Send a one-way message for the command of the originating service.
         *
         * @param sender the message sender
         * @param command the command
         * @param priority the desired {@link MessagePriority} for the message
         * to send
         */
        void sendOneWay(Sender sender, C command, MessagePriority priority);
    }

    /**
     * A cache of service request messages, keyed by command object.
     *
     * @param <C> the command type of the request
     */
    @FunctionalInterface
    interface MessageCache<C> {

        /**
         * Get or create the service message for a command.
         *
         * @param command the command
         * @param messageSupplier the supplier to create the message if it
         * isn't in the cache
         *
         * @return the service message for the command
         */
        ServiceMessage getOrCreate(C command, Supplier<ServiceMessage> messageSupplier);
    }
}
