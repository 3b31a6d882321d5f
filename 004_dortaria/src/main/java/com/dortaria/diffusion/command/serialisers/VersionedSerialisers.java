/*
 * Answers, for a numeric service id, which pair of serialiser classes (request first, response
 * second) applies to a peer of a given client type speaking a given protocol version, or that none
 * does. The whole table is one private switch: each supported id returns one of the static Pair
 * constants below, gated on the protocol number and, for ids 42 and 49, also on the client type.
 * Both public methods run that same switch: serialisersFor casts the raw Pair to the generic types
 * of the ServiceDefinition, while hasSerialisersFor only tests the result against null. Instances
 * hold no fields, so every instance gives the same answers.
 */
package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.command.commands.GetTopicDetailsRequestSerialiser;
import com.dortaria.diffusion.command.commands.Protocol4UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.SubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSendResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSubscribeRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSubscribeResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterUnsubscribeRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterUnsubscribeResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionDetailsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ThrottleClientQueueRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.SendRequestSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImplSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.TopicWillParametersSerialiser;
import com.dortaria.diffusion.control.registration.WillRegistrationResultSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.security.common.SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.topics.details.serialisers.TopicDetailsSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceDeltaRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceStateSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceUpdateRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceUpdateResponseSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicDeltaRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceDeregistrationRequestSerialiser;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceRegistrationRequestSerialiser;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceStateRequestSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

import net.jcip.annotations.Immutable;

/**
 * Request and response serialisers for each service, by client type and
 * protocol version.
 */
@Immutable
public class VersionedSerialisers implements SerialiserVersionLookup {

    /**
     * Takes no arguments and sets nothing; the lookup reads only static constants, so one shared
     * instance serves as well as many.
     */
    public VersionedSerialisers() {}

    /**
     * Each constant pairs a request serialiser class (first) with a response serialiser class
     * (second). The fields are raw Pair, which is why serialisersFor needs an unchecked cast.
     * Several constants are returned for more than one id, so editing one changes every id that
     * returns it.
     */
    private static final Pair FETCH_REQUEST =
        Pair.of(FetchRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for both ids 3 and 4 at protocol 4 and above.
     */
    private static final Pair TOPIC_SELECTOR =
        Pair.of(TopicSelectorSerialiser.class, NullSerialiser.class);
    /**
     * Unlike most entries here, the response side is BooleanSerialiser rather than NullSerialiser,
     * so the reply for id 5 is read through BooleanSerialiser.
     */
    private static final Pair CHANGE_PRINCIPAL_REQUEST =
        Pair.of(ChangePrincipalRequestSerialiser.class, BooleanSerialiser.class);
    private static final Pair SEND_REQUEST =
        Pair.of(SendRequestSerialiser.class, NullSerialiser.class);
    /**
     * Shared by ids 10 and 11.
     */
    private static final Pair SUBSCRIPTION_REQUEST =
        Pair.of(SubscriptionRequestSerialiser.class, NullSerialiser.class);
    private static final Pair QUEUE_EVENT_REQUEST =
        Pair.of(QueueEventRequestSerialiser.class, NullSerialiser.class);
    private static final Pair CLOSE_CLIENT_REQUEST =
        Pair.of(CloseClientRequestSerialiser.class, NullSerialiser.class);
    private static final Pair SET_CLIENT_QUEUE_CONFLATION_REQUEST =
        Pair.of(SetClientQueueConflationRequestSerialiser.class, NullSerialiser.class);
    private static final Pair THROTTLE_CLIENT_QUEUE_REQUEST =
        Pair.of(ThrottleClientQueueRequestSerialiser.class, NullSerialiser.class);
    /**
     * The reply for id 17 goes through SessionDetailsSerialiser instead of NullSerialiser.
     */
    private static final Pair GET_SESSION_DETAILS_REQUEST =
        Pair.of(GetSessionDetailsRequestSerialiser.class, SessionDetailsSerialiser.class);
    /**
     * Ids 18 and 19 split control registration into a request entry and a parameters entry, each
     * with NullSerialiser on the response side.
     */
    private static final Pair CONTROL_REGISTRATION_REQUEST_IMPL =
        Pair.of(ControlRegistrationRequestImplSerialiser.class, NullSerialiser.class);
    private static final Pair CONTROL_REGISTRATION_PARAMETERS =
        Pair.of(ControlRegistrationParametersSerialiser.class, NullSerialiser.class);
    private static final Pair TOPIC_CONTROL_REGISTRATION_REQUEST =
        Pair.of(TopicControlRegistrationRequestSerialiser.class, NullSerialiser.class);
    private static final Pair TOPIC_CONTROL_REGISTRATION_PARAMETERS =
        Pair.of(TopicControlRegistrationParametersSerialiser.class, NullSerialiser.class);
    private static final Pair AUTHENTICATION_CONTROL_REGISTRATION_REQUEST =
        Pair.of(AuthenticationControlRegistrationRequestSerialiser.class, NullSerialiser.class);
    private static final Pair AUTHENTICATION_CONTROL_REGISTRATION_PARAMETERS =
        Pair.of(AuthenticationControlRegistrationParametersSerialiser.class, NullSerialiser.class);
    /**
     * Id 24; one of the entries with a dedicated response serialiser,
     * AuthenticationResponseSerialiser.
     */
    private static final Pair AUTHENTICATION_REQUEST =
        Pair.of(AuthenticationRequestSerialiser.class, AuthenticationResponseSerialiser.class);
    private static final Pair SESSION_LISTENER_REGISTRATION_REQUEST =
        Pair.of(SessionListenerRegistrationRequestSerialiser.class, NullSerialiser.class);
    private static final Pair SESSION_DETAILS_EVENT =
        Pair.of(SessionDetailsEventSerialiser.class, NullSerialiser.class);
    private static final Pair CLIENT_SEND_REQUEST =
        Pair.of(ClientSendRequestSerialiser.class, NullSerialiser.class);
    /**
     * Id 29 pairs the filtered send with ClientFilterSendResultSerialiser, while the plain client
     * send (id 28) and the forward send (id 62) have NullSerialiser as their reply.
     */
    private static final Pair CLIENT_FILTER_SEND_REQUEST =
        Pair.of(ClientFilterSendRequestSerialiser.class, ClientFilterSendResultSerialiser.class);
    /**
     * Id 30's reply goes through UpdateSourceStateSerialiser, while deregistration (id 31) and
     * state requests (id 32) use NullSerialiser for the reply.
     */
    private static final Pair UPDATE_SOURCE_REGISTRATION_REQUEST =
        Pair.of(UpdateSourceRegistrationRequestSerialiser.class, UpdateSourceStateSerialiser.class);
    private static final Pair UPDATE_SOURCE_DEREGISTRATION_REQUEST =
        Pair.of(UpdateSourceDeregistrationRequestSerialiser.class, NullSerialiser.class);
    private static final Pair UPDATE_SOURCE_STATE_REQUEST =
        Pair.of(UpdateSourceStateRequestSerialiser.class, NullSerialiser.class);
    private static final Pair UPDATE_SOURCE_UPDATE_REQUEST =
        Pair.of(UpdateSourceUpdateRequestSerialiser.class, UpdateSourceUpdateResponseSerialiser.class);
    private static final Pair SUBSCRIPTION_NOTIFICATION =
        Pair.of(SubscriptionNotificationSerialiser.class, NullSerialiser.class);
    /**
     * Chosen for id 42 only when protocol is 9 or higher and the client type is
     * JAVASCRIPT_BROWSER, JAVA or IOS.
     */
    private static final Pair UNSUBSCRIPTION_NOTIFICATION =
        Pair.of(UnsubscriptionNotificationSerialiser.class, NullSerialiser.class);
    /**
     * Fallback for id 42 at protocol 4 and up whenever the newer entry was not chosen. For
     * example, protocol 8 of any type gets it, and so does protocol 9 with a type outside the
     * three listed.
     */
    private static final Pair PROTOCOL4_UNSUBSCRIPTION_NOTIFICATION =
        Pair.of(Protocol4UnsubscriptionNotificationSerialiser.class, NullSerialiser.class);
    private static final Pair ADD_TOPIC_REQUEST =
        Pair.of(AddTopicRequestSerialiser.class, AddTopicResponseSerialiser.class);
    private static final Pair REMOVE_TOPICS_REQUEST =
        Pair.of(RemoveTopicsRequestSerialiser.class, NullSerialiser.class);
    /**
     * Id 49, and only for JAVA clients; its reply goes through BooleanSerialiser, as does the
     * reply of MISSING_TOPIC_REQUEST (id 50).
     */
    private static final Pair MISSING_TOPIC_PROPAGATION_REQUEST =
        Pair.of(MissingTopicPropagationRequestSerialiser.class, BooleanSerialiser.class);
    private static final Pair MISSING_TOPIC_REQUEST =
        Pair.of(MissingTopicRequestSerialiser.class, BooleanSerialiser.class);
    private static final Pair ROUTING_SUBSCRIPTION_CONTROL_REQUEST =
        Pair.of(RoutingSubscriptionControlRequestSerialiser.class, NullSerialiser.class);
    /**
     * Id 52. The routing control request (id 51) has NullSerialiser on its response side, while
     * this entry carries BooleanSerialiser in its second slot.
     */
    private static final Pair ROUTING_SUBSCRIPTION_RESPONSE =
        Pair.of(RoutingSubscriptionResponseSerialiser.class, BooleanSerialiser.class);
    /**
     * Shares its request serialiser with TOPIC_WILL_PARAMETERS_NULL_RESPONSE. Id 53 reads its
     * reply with WillRegistrationResultSerialiser, while id 54 reads it with NullSerialiser.
     */
    private static final Pair TOPIC_WILL_PARAMETERS =
        Pair.of(TopicWillParametersSerialiser.class, WillRegistrationResultSerialiser.class);
    private static final Pair TOPIC_WILL_PARAMETERS_NULL_RESPONSE =
        Pair.of(TopicWillParametersSerialiser.class, NullSerialiser.class);
    /**
     * Shared by ids 55 and 56, both pairing the ping request with PingResponseSerialiser.
     */
    private static final Pair PING_REQUEST =
        Pair.of(PingRequestSerialiser.class, PingResponseSerialiser.class);
    /**
     * Reversed shape: NullSerialiser sits in the request slot and the configuration serialiser in
     * the response slot, for id 57. NULL_SECURITY_CONFIGURATION has the same shape for id 59.
     */
    private static final Pair NULL_SYSTEM_AUTHENTICATION_CONFIGURATION =
        Pair.of(NullSerialiser.class, SystemAuthenticationConfigurationSerialiser.class);
    /**
     * Shared by ids 58 and 60.
     */
    private static final Pair SECURITY_COMMAND_SCRIPT =
        Pair.of(SecurityCommandScriptSerialiser.class, SecurityCommandScriptResultSerialiser.class);
    private static final Pair NULL_SECURITY_CONFIGURATION =
        Pair.of(NullSerialiser.class, SecurityConfigurationSerialiser.class);
    /**
     * Id 61. UpdateTopicResponseSerialiser is also the response side of UPDATE_TOPIC_SET_REQUEST
     * (id 79) and UPDATE_TOPIC_DELTA_REQUEST (id 80).
     */
    private static final Pair UPDATE_TOPIC_REQUEST =
        Pair.of(UpdateTopicRequestSerialiser.class, UpdateTopicResponseSerialiser.class);
    private static final Pair CLIENT_FORWARD_SEND_REQUEST =
        Pair.of(ClientForwardSendRequestSerialiser.class, NullSerialiser.class);
    private static final Pair MESSAGE_RECEIVER_CONTROL_REGISTRATION_REQUEST =
        Pair.of(MessageReceiverControlRegistrationRequestSerialiser.class, NullSerialiser.class);
    private static final Pair MESSAGE_RECEIVER_CONTROL_REGISTRATION_PARAMETERS =
        Pair.of(MessageReceiverControlRegistrationParametersSerialiser.class, NullSerialiser.class);
    /**
     * Ids 65 and 66 each have their own result serialiser on the response side.
     */
    private static final Pair CLIENT_FILTER_SUBSCRIBE_REQUEST =
        Pair.of(ClientFilterSubscribeRequestSerialiser.class, ClientFilterSubscribeResultSerialiser.class);
    private static final Pair CLIENT_FILTER_UNSUBSCRIBE_REQUEST =
        Pair.of(ClientFilterUnsubscribeRequestSerialiser.class, ClientFilterUnsubscribeResultSerialiser.class);
    /**
     * Id 67 replies through GetSessionPropertiesResultSerialiser.
     */
    private static final Pair GET_SESSION_PROPERTIES_REQUEST =
        Pair.of(GetSessionPropertiesRequestSerialiser.class, GetSessionPropertiesResultSerialiser.class);
    private static final Pair SET_TOPIC_DETAILS_LEVEL_REQUEST =
        Pair.of(SetTopicDetailsLevelRequestSerialiser.class, NullSerialiser.class);
    private static final Pair SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST =
        Pair.of(SessionPropertiesListenerRegistrationRequestSerialiser.class, NullSerialiser.class);
    private static final Pair SESSION_PROPERTIES_EVENT =
        Pair.of(SessionPropertiesEventSerialiser.class, NullSerialiser.class);
    private static final Pair TOPIC_EVENT_REGISTRATION_REQUEST =
        Pair.of(TopicEventRegistrationRequestSerialiser.class, NullSerialiser.class);
    private static final Pair TOPIC_EVENT_REQUEST =
        Pair.of(TopicEventRequestSerialiser.class, NullSerialiser.class);
    private static final Pair CONVERSATION_ID =
        Pair.of(ConversationIdSerialiser.class, NullSerialiser.class);
    /**
     * Id 41; its reply uses TopicDetailsSerialiser.
     */
    private static final Pair GET_TOPIC_DETAILS_REQUEST =
        Pair.of(GetTopicDetailsRequestSerialiser.class, TopicDetailsSerialiser.class);
    private static final Pair PAGED_NOTIFICATION_LISTENER_REGISTRATION_REQUEST =
        Pair.of(PagedNotificationListenerRegistrationRequestSerialiser.class, NullSerialiser.class);
    private static final Pair PAGED_NOTIFICATION_EVENT =
        Pair.of(PagedNotificationEventSerialiser.class, NullSerialiser.class);
    private static final Pair PAGED_NOTIFICATION_REQUEST =
        Pair.of(PagedNotificationRequestSerialiser.class, NullSerialiser.class);
    /**
     * Ids 77 and 78 share UpdateSourceUpdateResponseSerialiser as their response side with
     * UPDATE_SOURCE_UPDATE_REQUEST (id 35).
     */
    private static final Pair UPDATE_SOURCE_SET_REQUEST =
        Pair.of(UpdateSourceSetRequestSerialiser.class, UpdateSourceUpdateResponseSerialiser.class);
    private static final Pair UPDATE_SOURCE_DELTA_REQUEST =
        Pair.of(UpdateSourceDeltaRequestSerialiser.class, UpdateSourceUpdateResponseSerialiser.class);
    private static final Pair UPDATE_TOPIC_SET_REQUEST =
        Pair.of(UpdateTopicSetRequestSerialiser.class, UpdateTopicResponseSerialiser.class);
    private static final Pair UPDATE_TOPIC_DELTA_REQUEST =
        Pair.of(UpdateTopicDeltaRequestSerialiser.class, UpdateTopicResponseSerialiser.class);
    private static final Pair SESSION_PROPERTIES_EVENT_BATCH =
        Pair.of(SessionPropertiesEventBatchSerialiser.class, NullSerialiser.class);

    /**
     * Returns the request and response serialiser classes for a service id,
     * or null if none apply to the client type and protocol version.
     */
    private Pair serialisers(int id, ClientSummary.ClientType type, int protocol) {
        // Dispatch is a flat switch on id. Ids with no case skip every branch and reach the final
        // return of null: for instance 0, 1, 7, 12, 27, 33, 43 or 48, any negative id, and
        // anything above 83. Each case either returns or breaks, so no case falls into the next.
        switch (id) {
            case 2:
                // Every case requires protocol 4 or higher, so a protocol of 3 or below yields
                // null for every id. For example, id 2 with protocol 3 skips the return, breaks,
                // and ends in null.
                if (protocol >= 4) {
                    return FETCH_REQUEST;
                }
            // Leaving the switch here means the lookup ends in null, which hasSerialisersFor
            // reports as false.
            break;
            case 3:
                if (protocol >= 4) {
                    return TOPIC_SELECTOR;
                }
            break;
            case 4:
                if (protocol >= 4) {
                    return TOPIC_SELECTOR;
                }
            break;
            case 5:
                if (protocol >= 4) {
                    return CHANGE_PRINCIPAL_REQUEST;
                }
            break;
            case 6:
                if (protocol >= 4) {
                    return SEND_REQUEST;
                }
            break;
            case 10:
                if (protocol >= 4) {
                    return SUBSCRIPTION_REQUEST;
                }
            break;
            case 11:
                if (protocol >= 4) {
                    return SUBSCRIPTION_REQUEST;
                }
            break;
            case 13:
                if (protocol >= 4) {
                    return QUEUE_EVENT_REQUEST;
                }
            break;
            case 14:
                if (protocol >= 4) {
                    return CLOSE_CLIENT_REQUEST;
                }
            break;
            case 15:
                if (protocol >= 4) {
                    return SET_CLIENT_QUEUE_CONFLATION_REQUEST;
                }
            break;
            case 16:
                if (protocol >= 4) {
                    return THROTTLE_CLIENT_QUEUE_REQUEST;
                }
            break;
            case 17:
                if (protocol >= 4) {
                    return GET_SESSION_DETAILS_REQUEST;
                }
            break;
            case 18:
                if (protocol >= 4) {
                    return CONTROL_REGISTRATION_REQUEST_IMPL;
                }
            break;
            case 19:
                if (protocol >= 4) {
                    return CONTROL_REGISTRATION_PARAMETERS;
                }
            break;
            case 20:
                if (protocol >= 4) {
                    return TOPIC_CONTROL_REGISTRATION_REQUEST;
                }
            break;
            case 21:
                if (protocol >= 4) {
                    return TOPIC_CONTROL_REGISTRATION_PARAMETERS;
                }
            break;
            case 22:
                if (protocol >= 4) {
                    return AUTHENTICATION_CONTROL_REGISTRATION_REQUEST;
                }
            break;
            case 23:
                if (protocol >= 4) {
                    return AUTHENTICATION_CONTROL_REGISTRATION_PARAMETERS;
                }
            break;
            case 24:
                if (protocol >= 4) {
                    return AUTHENTICATION_REQUEST;
                }
            break;
            case 25:
                if (protocol >= 4) {
                    return SESSION_LISTENER_REGISTRATION_REQUEST;
                }
            break;
            case 26:
                if (protocol >= 4) {
                    return SESSION_DETAILS_EVENT;
                }
            break;
            case 28:
                if (protocol >= 4) {
                    return CLIENT_SEND_REQUEST;
                }
            break;
            case 29:
                if (protocol >= 4) {
                    return CLIENT_FILTER_SEND_REQUEST;
                }
            break;
            case 30:
                if (protocol >= 4) {
                    return UPDATE_SOURCE_REGISTRATION_REQUEST;
                }
            break;
            case 31:
                if (protocol >= 4) {
                    return UPDATE_SOURCE_DEREGISTRATION_REQUEST;
                }
            break;
            case 32:
                if (protocol >= 4) {
                    return UPDATE_SOURCE_STATE_REQUEST;
                }
            break;
            case 35:
                if (protocol >= 4) {
                    return UPDATE_SOURCE_UPDATE_REQUEST;
                }
            break;
            case 40:
                if (protocol >= 4) {
                    return SUBSCRIPTION_NOTIFICATION;
                }
            break;
            case 41:
                if (protocol >= 4) {
                    return GET_TOPIC_DETAILS_REQUEST;
                }
            break;
            // Id 42 is the one case with two protocol tiers. The check at 9 is tried first, so
            // newer peers of the listed types get UNSUBSCRIPTION_NOTIFICATION. Only when that does
            // not return does the protocol-4 check below run.
            case 42:
                if (protocol >= 9) {
                    // Switching on the enum throws NullPointerException when type is null, so at
                    // protocol 9 or above a null type fails here rather than returning a pair. The
                    // three listed constants all return the same pair.
                    switch (type) {
                        case JAVASCRIPT_BROWSER:
                            return UNSUBSCRIPTION_NOTIFICATION;
                        case JAVA:
                            return UNSUBSCRIPTION_NOTIFICATION;
                        case IOS:
                            return UNSUBSCRIPTION_NOTIFICATION;
                    }
                }
                // Reached when protocol is 4 to 8, or 9 and above with an unlisted type. For
                // example, protocol 9 with a type other than the three yields
                // PROTOCOL4_UNSUBSCRIPTION_NOTIFICATION, while protocol 3 breaks and yields null.
                if (protocol >= 4) {
                    return PROTOCOL4_UNSUBSCRIPTION_NOTIFICATION;
                }
            break;
            case 46:
                if (protocol >= 4) {
                    return ADD_TOPIC_REQUEST;
                }
            break;
            case 47:
                if (protocol >= 4) {
                    return REMOVE_TOPICS_REQUEST;
                }
            break;
            // Id 49 is gated on client type as well as protocol: only JAVA at protocol 4 or above
            // gets MISSING_TOPIC_PROPAGATION_REQUEST. For example, JAVASCRIPT_BROWSER at protocol
            // 12 leaves the inner switch without a match and ends in null.
            case 49:
                if (protocol >= 4) {
                    // As in case 42, a null type throws NullPointerException here once protocol is
                    // 4 or more.
                    switch (type) {
                        case JAVA:
                            return MISSING_TOPIC_PROPAGATION_REQUEST;
                    }
                }
            break;
            case 50:
                if (protocol >= 4) {
                    return MISSING_TOPIC_REQUEST;
                }
            break;
            case 51:
                if (protocol >= 4) {
                    return ROUTING_SUBSCRIPTION_CONTROL_REQUEST;
                }
            break;
            case 52:
                if (protocol >= 4) {
                    return ROUTING_SUBSCRIPTION_RESPONSE;
                }
            break;
            case 53:
                if (protocol >= 4) {
                    return TOPIC_WILL_PARAMETERS;
                }
            break;
            case 54:
                if (protocol >= 4) {
                    return TOPIC_WILL_PARAMETERS_NULL_RESPONSE;
                }
            break;
            case 55:
                if (protocol >= 4) {
                    return PING_REQUEST;
                }
            break;
            case 56:
                if (protocol >= 4) {
                    return PING_REQUEST;
                }
            break;
            case 57:
                if (protocol >= 4) {
                    return NULL_SYSTEM_AUTHENTICATION_CONFIGURATION;
                }
            break;
            case 58:
                if (protocol >= 4) {
                    return SECURITY_COMMAND_SCRIPT;
                }
            break;
            case 59:
                if (protocol >= 4) {
                    return NULL_SECURITY_CONFIGURATION;
                }
            break;
            case 60:
                if (protocol >= 4) {
                    return SECURITY_COMMAND_SCRIPT;
                }
            break;
            case 61:
                if (protocol >= 4) {
                    return UPDATE_TOPIC_REQUEST;
                }
            break;
            case 62:
                if (protocol >= 4) {
                    return CLIENT_FORWARD_SEND_REQUEST;
                }
            break;
            case 63:
                if (protocol >= 4) {
                    return MESSAGE_RECEIVER_CONTROL_REGISTRATION_REQUEST;
                }
            break;
            case 64:
                if (protocol >= 4) {
                    return MESSAGE_RECEIVER_CONTROL_REGISTRATION_PARAMETERS;
                }
            break;
            case 65:
                if (protocol >= 4) {
                    return CLIENT_FILTER_SUBSCRIBE_REQUEST;
                }
            break;
            case 66:
                if (protocol >= 4) {
                    return CLIENT_FILTER_UNSUBSCRIBE_REQUEST;
                }
            break;
            case 67:
                if (protocol >= 4) {
                    return GET_SESSION_PROPERTIES_REQUEST;
                }
            break;
            case 68:
                if (protocol >= 4) {
                    return SET_TOPIC_DETAILS_LEVEL_REQUEST;
                }
            break;
            case 69:
                if (protocol >= 4) {
                    return SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST;
                }
            break;
            case 70:
                if (protocol >= 4) {
                    return SESSION_PROPERTIES_EVENT;
                }
            break;
            case 71:
                if (protocol >= 4) {
                    return TOPIC_EVENT_REGISTRATION_REQUEST;
                }
            break;
            case 72:
                if (protocol >= 4) {
                    return CONVERSATION_ID;
                }
            break;
            case 73:
                if (protocol >= 4) {
                    return TOPIC_EVENT_REQUEST;
                }
            break;
            case 74:
                if (protocol >= 4) {
                    return PAGED_NOTIFICATION_LISTENER_REGISTRATION_REQUEST;
                }
            break;
            case 75:
                if (protocol >= 4) {
                    return PAGED_NOTIFICATION_REQUEST;
                }
            break;
            case 76:
                if (protocol >= 4) {
                    return PAGED_NOTIFICATION_EVENT;
                }
            break;
            case 77:
                if (protocol >= 4) {
                    return UPDATE_SOURCE_SET_REQUEST;
                }
            break;
            case 78:
                if (protocol >= 4) {
                    return UPDATE_SOURCE_DELTA_REQUEST;
                }
            break;
            case 79:
                if (protocol >= 4) {
                    return UPDATE_TOPIC_SET_REQUEST;
                }
            break;
            case 80:
                if (protocol >= 4) {
                    return UPDATE_TOPIC_DELTA_REQUEST;
                }
            break;
            // Id 81 returns the same SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST pair as id
            // 69, so a change to that constant affects both ids.
            case 81:
                if (protocol >= 4) {
                    return SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST;
                }
            break;
            case 82:
                if (protocol >= 4) {
                    return SESSION_PROPERTIES_EVENT_BATCH;
                }
            break;
            // Id 83 reuses REMOVE_TOPICS_REQUEST, the pair also returned for id 47.
            case 83:
                if (protocol >= 4) {
                    return REMOVE_TOPICS_REQUEST;
                }
            break;
        }
        // Reached for ids with no case, for listed ids below protocol 4, and for id 49 with a type
        // other than JAVA. Callers of serialisersFor receive this null unchanged.
        return null;
    }

    /**
     * The cast is needed because the constants are raw Pair. Because it is unchecked, neither the
     * compiler nor the cast confirms that the classes stored for def.getID() actually serialise C
     * and R; that depends on the table entry matching the definition.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <C,R> Pair<Class<? extends Serialiser<C>>,Class<? extends Serialiser<R>>> serialisersFor(ServiceDefinition<C,R> def, ClientSummary.ClientType type, int protocol) {
        // Looks up by the definition's numeric id alone, ignoring its other contents. It returns
        // null where the switch finds no entry, so callers need hasSerialisersFor first or a null
        // check. A null def throws NullPointerException at getID.
        return (Pair<Class<? extends Serialiser<C>>,Class<? extends Serialiser<R>>>)serialisers(def.getID(), type, protocol);
    }

    /**
     * Runs the same switch as serialisersFor, so the two agree for any id, type and protocol. It
     * returns false rather than throwing for ids with no case, but a null type still throws from
     * the inner switch at id 42 (protocol 9 or more) or id 49 (protocol 4 or more).
     */
    @Override
    public boolean hasSerialisersFor(int id, ClientSummary.ClientType type, int protocol) {
        return serialisers(id, type, protocol) != null;
    }
}
