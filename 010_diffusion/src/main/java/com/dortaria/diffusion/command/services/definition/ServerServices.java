/*
 * Defines the services that cluster servers call on each other and indexes them by ID in
 * BY_SERVICE_ID, which the static initialiser fills from the definitions above it. Each definition
 * pairs an ID, a name and a minimum protocol with request and response serialiser classes. When
 * asked for a serialiser, a definition returns an instance from the supplied SerialisationContext
 * only for a Java client type at or above its minimum protocol, and null otherwise. One-way
 * definitions reuse the same check, with NullSerialiser as their response serialiser.
 */
package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEventSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEvent;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEventSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResult;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResultSerialiser;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequest;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEventSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValue;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValueSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.replication.topic.streams.TopicRemovedSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotification;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotificationSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResult;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResultSerialiser;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequest;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequestSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.Protocol27AddAndSetTopicRequestSerialiser;

/**
 * The services that the servers of a cluster call on each other. Clients
 * cannot call them: every definition offers its serialisers only to Java
 * peers, from the protocol at which the service was introduced.
 * <p>
 * The IDs share one range with {@link CommonServices}, so that an ID names
 * one service whichever of the two classes defines it.
 */
public final class ServerServices {
    /**
     * An array that maps service IDs to service definitions.
     */
    public static final ServiceDefinition<?, ?>[] BY_SERVICE_ID = new ServiceDefinition<?, ?>[195];

    /**
     * Forwards a command to another server; the response comes back as raw IBytes rather than as a
     * decoded type. Available from protocol 12, like most of the older entries.
     */
    public static final ServiceDefinition<ForwardedCommandRequest, IBytes> FORWARDING_COMMAND_SERVICE =
        new PeerService<>(96, "FORWARDING_COMMAND_SERVICE", 12,
            ForwardedCommandRequestSerialiser.class, IBytesSerialiser.class);

    /**
     * One-way: carries a PartitionEvent and gets no response, from protocol 12.
     */
    public static final OneWayServiceDefinition<PartitionEvent> PARTITION_EVENT =
        new OneWayPeerService<>(104, "PARTITION_EVENT", 12, PartitionEventSerialiser.class);

    /**
     * Protocol 14 one-way announcement of an added topic, carrying only its
     * TopicSpecificationInfo; the later entry with ID 193 carries a TopicAddedWithValue from
     * protocol 29.
     */
    public static final OneWayServiceDefinition<TopicSpecificationInfo> REPLICATION_STREAM_TOPIC_ADDED =
        new OneWayPeerService<>(107, "REPLICATION_STREAM_TOPIC_ADDED", 14,
            Protocol14TopicSpecificationInfoSerialiser.class);

    /**
     * One-way notice of a removed topic, from protocol 12.
     */
    public static final OneWayServiceDefinition<TopicRemoved> REPLICATION_STREAM_TOPIC_REMOVED =
        new OneWayPeerService<>(108, "REPLICATION_STREAM_TOPIC_REMOVED", 12, TopicRemovedSerialiser.class);

    /**
     * Shares its request serialiser with OWNED_TOPIC_REMOVAL further down, whose name differs by
     * one letter; this one, ID 110 from protocol 12, answers with an
     * OwnedTopicRemovalServiceResult, while that one answers with a Boolean.
     */
    public static final ServiceDefinition<RemoveOwnedTopicsRequest, OwnedTopicRemovalServiceResult>
        OWNED_TOPICS_REMOVAL =
        new PeerService<>(110, "OWNED_TOPICS_REMOVAL", 12,
            RemoveOwnedTopicsRequestSerialiser.class, OwnedTopicRemovalServiceResultSerialiser.class);

    /**
     * Sends a whole SerialisedObject one way; paired with the next entry, which removes one by
     * sending only its SerialisedKey. Both start at protocol 16.
     */
    public static final OneWayServiceDefinition<SerialisedObject> SEND_SERIALISED_OBJECT =
        new OneWayPeerService<>(134, "SEND_SERIALISED_OBJECT", 16, SerialisedObjectSerialiser.class);

    public static final OneWayServiceDefinition<SerialisedKey> REMOVE_SERIALISED_OBJECT =
        new OneWayPeerService<>(140, "REMOVE_SERIALISED_OBJECT", 16, SerialisedKeySerialiser.class);

    /**
     * From protocol 17, a Java peer can exchange a PeerAuthenticatorRequest for a
     * PeerAuthenticatorResponse.
     */
    public static final ServiceDefinition<PeerAuthenticatorRequest, PeerAuthenticatorResponse> PEER_AUTHENTICATOR =
        new PeerService<>(150, "PEER_AUTHENTICATOR", 17,
            PeerAuthenticatorRequestSerialiser.class, PeerAuthenticatorResponseSerialiser.class);

    /**
     * Two-way despite the Void response: it is declared as a PeerService with NullSerialiser for
     * the reply rather than as a OneWayPeerService. Its minimum protocol of 23 is higher than that
     * of its neighbours, which start at 17.
     */
    public static final ServiceDefinition<MissingTopicEvent, Void> PEER_HANDLE_MISSING_TOPIC =
        new PeerService<>(152, "PEER_HANDLE_MISSING_TOPIC", 23,
            MissingTopicEventSerialiser.class, NullSerialiser.class);

    /**
     * Same shape as the previous entry: a request with a Void response handled by NullSerialiser,
     * here from protocol 17.
     */
    public static final ServiceDefinition<TopicRemovalStateChangeEvent, Void> NOTIFY_TOPIC_REMOVAL_STATE_CHANGE =
        new PeerService<>(153, "NOTIFY_TOPIC_REMOVAL_STATE_CHANGE", 17,
            TopicRemovalStateChangeEventSerialiser.class, NullSerialiser.class);

    /**
     * This and the next entry share TopicRemovalStateResponseSerialiser for the reply; they differ
     * only in the request, a TopicRemovalStateRequest here and a TopicRemovalClusterStateRequest
     * there.
     */
    public static final ServiceDefinition<TopicRemovalStateRequest, TopicRemovalStateResponse>
        QUERY_TOPIC_REMOVAL_STATE =
        new PeerService<>(154, "QUERY_TOPIC_REMOVAL_STATE", 17,
            TopicRemovalStateRequestSerialiser.class, TopicRemovalStateResponseSerialiser.class);

    public static final ServiceDefinition<TopicRemovalClusterStateRequest, TopicRemovalStateResponse>
        QUERY_CLUSTER_TOPIC_REMOVAL_STATE =
        new PeerService<>(155, "QUERY_CLUSTER_TOPIC_REMOVAL_STATE", 17,
            TopicRemovalClusterStateRequestSerialiser.class, TopicRemovalStateResponseSerialiser.class);

    /**
     * First of three messaging services from protocol 18; this one and PEER_MESSAGING_SEND_CLIENT
     * both reply with a MessagingResponse.
     */
    public static final ServiceDefinition<PeerMessagingSendRequest, MessagingResponse> PEER_MESSAGING_SEND =
        new PeerService<>(156, "PEER_MESSAGING_SEND", 18,
            PeerMessagingSendRequestSerialiser.class, MessagingResponseSerialiser.class);

    /**
     * The filtered variant replies with an Integer rather than a MessagingResponse.
     */
    public static final ServiceDefinition<MessagingClientFilterSendRequest, Integer> PEER_MESSAGING_SEND_FILTER =
        new PeerService<>(160, "PEER_MESSAGING_SEND_FILTER", 18,
            MessagingClientFilterSendRequestSerialiser.class, IntegerSerialiser.class);

    public static final ServiceDefinition<MessagingClientSendRequest, MessagingResponse> PEER_MESSAGING_SEND_CLIENT =
        new PeerService<>(161, "PEER_MESSAGING_SEND_CLIENT", 18,
            MessagingClientSendRequestSerialiser.class, MessagingResponseSerialiser.class);

    /**
     * Forwards an MQTT publish to a peer with a Void response, from protocol 20.
     */
    public static final ServiceDefinition<MQTTPublishRequest, Void> FORWARD_MQTT_PUBLISH =
        new PeerService<>(167, "FORWARD_MQTT_PUBLISH", 20,
            MQTTPublishRequestSerialiser.class, NullSerialiser.class);

    /**
     * Two-way, from protocol 20: the reply is an MQTTSessionTakeOverResult.
     */
    public static final ServiceDefinition<MQTTSessionNotification, MQTTSessionTakeOverResult> MQTT_SESSION_TAKE_OVER =
        new PeerService<>(169, "MQTT_SESSION_TAKE_OVER", 20,
            MQTTSessionNotificationSerialiser.class, MQTTSessionTakeOverResultSerialiser.class);

    /**
     * ID 192 from protocol 29; see OWNED_TOPICS_REMOVAL for the older service with the same
     * request serialiser but a richer response.
     */
    public static final ServiceDefinition<RemoveOwnedTopicsRequest, Boolean> OWNED_TOPIC_REMOVAL =
        new PeerService<>(192, "OWNED_TOPIC_REMOVAL", 29,
            RemoveOwnedTopicsRequestSerialiser.class, BooleanSerialiser.class);

    public static final OneWayServiceDefinition<TopicAddedWithValue> REPLICATION_STREAM_TOPIC_ADDED_WITH_VALUE =
        new OneWayPeerService<>(193, "REPLICATION_STREAM_TOPIC_ADDED_WITH_VALUE", 29,
            TopicAddedWithValueSerialiser.class);

    /**
     * One-way batch of session property events, from protocol 29.
     */
    public static final OneWayServiceDefinition<SessionPropertiesEventBatch> PEER_SESSION_EVENT =
        new OneWayPeerService<>(194, "PEER_SESSION_EVENT", 29, SessionPropertiesEventBatchSerialiser.class);

    /** A metric alert's sample, appended to its alert topic by the owner of the topic's partition. */
    public static final ServiceDefinition<AddAndSetTopicRequest, Void> METRIC_ALERT_APPEND =
        new PeerService<>(113, "METRIC_ALERT_APPEND", 29,
            Protocol27AddAndSetTopicRequestSerialiser.class, NullSerialiser.class);

    static {
        // Static initialisers run in textual order, so every definition above is already assigned
        // when this loop reads it. Listing order does not matter, since each definition is placed
        // by its own ID: METRIC_ALERT_APPEND, at ID 113, is listed last yet lands between 110 and
        // 134.
        for (ServiceDefinition<?, ?> definition : new ServiceDefinition<?, ?>[] {
            FORWARDING_COMMAND_SERVICE,
            PARTITION_EVENT,
            REPLICATION_STREAM_TOPIC_ADDED,
            REPLICATION_STREAM_TOPIC_REMOVED,
            OWNED_TOPICS_REMOVAL,
            SEND_SERIALISED_OBJECT,
            REMOVE_SERIALISED_OBJECT,
            PEER_AUTHENTICATOR,
            PEER_HANDLE_MISSING_TOPIC,
            NOTIFY_TOPIC_REMOVAL_STATE_CHANGE,
            QUERY_TOPIC_REMOVAL_STATE,
            QUERY_CLUSTER_TOPIC_REMOVAL_STATE,
            PEER_MESSAGING_SEND,
            PEER_MESSAGING_SEND_FILTER,
            PEER_MESSAGING_SEND_CLIENT,
            FORWARD_MQTT_PUBLISH,
            MQTT_SESSION_TAKE_OVER,
            OWNED_TOPIC_REMOVAL,
            REPLICATION_STREAM_TOPIC_ADDED_WITH_VALUE,
            PEER_SESSION_EVENT,
            METRIC_ALERT_APPEND }) {
            // Each definition goes to the index its getID reports. The array has 195 slots, so IDs
            // run from 0 to 194; the highest here is 194, and a larger ID would throw
            // ArrayIndexOutOfBoundsException while the class initialises. A repeated ID would
            // leave the later definition in this list in the slot.
            BY_SERVICE_ID[definition.getID()] = definition;
        }
    }

    /**
     * Holds only static definitions, so no instances are made.
     */
    private ServerServices() {
    }

    /**
     * A service offered to Java peers from a minimum protocol.
     */
    private static class PeerService<C, R> extends ServiceDefinitionImpl<C, R> {

        /**
         * Lowest client protocol for which the serialiser lookups below return anything other than
         * null.
         */
        private final int theMinimumProtocol;
        /**
         * Kept as classes; getInstance is called with them on every lookup that passes the
         * protocol and client type check.
         */
        private final Class<? extends Serialiser<C>> theRequestSerialiser;
        private final Class<? extends Serialiser<R>> theResponseSerialiser;

        PeerService(
            int id,
            String name,
            int minimumProtocol,
            Class<? extends Serialiser<C>> requestSerialiser,
            Class<? extends Serialiser<R>> responseSerialiser) {
            // The superclass gets the ID and name; the two remaining arguments are the same for
            // every peer service.
            super(id, name, null, "false");
            theMinimumProtocol = minimumProtocol;
            theRequestSerialiser = requestSerialiser;
            theResponseSerialiser = responseSerialiser;
        }

        @Override
        public Serialiser<C> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int clientProtocol) {
            // Both conditions must hold. For FORWARDING_COMMAND_SERVICE, minimum 12: a JAVA client
            // at protocol 12 or higher gets the serialiser, while protocol 11, or any other client
            // type at any protocol, gets null.
            if (clientProtocol >= theMinimumProtocol && clientType == ClientType.JAVA) {
                return serialisers.getInstance(theRequestSerialiser);
            }
            return null;
        }

        @Override
        public Serialiser<R> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int clientProtocol) {
            // Same check as for the request, so a definition offers both serialisers or neither to
            // a given client type and protocol.
            if (clientProtocol >= theMinimumProtocol && clientType == ClientType.JAVA) {
                return serialisers.getInstance(theResponseSerialiser);
            }
            return null;
        }
    }

    /**
     * A one-way service offered to Java peers from a minimum protocol.
     */
    private static final class OneWayPeerService<C>
        extends PeerService<C, Void>
        implements OneWayServiceDefinition<C> {

        OneWayPeerService(
            int id,
            String name,
            int minimumProtocol,
            Class<? extends Serialiser<C>> requestSerialiser) {
            // The response slot is filled with NullSerialiser, so a qualifying Java peer gets a
            // NullSerialiser for the response rather than null; requestSerialiserFor and
            // responseSerialiserFor are inherited unchanged.
            super(id, name, minimumProtocol, requestSerialiser, NullSerialiser.class);
        }
    }
}
