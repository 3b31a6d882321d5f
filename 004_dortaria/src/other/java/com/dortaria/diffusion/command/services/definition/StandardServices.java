/*
 * Defines a fixed table of typed service definitions and answers lookups of that table by number.
 * Each definition pairs a number and a name with the class of its request value and the class of
 * its response value. Each public constant is built once while the class initializes, and the
 * static block then stores every constant in one private map under the number its constructor
 * received. getService reads that map and nothing else. Callers either use a constant directly
 * when they know the service at compile time, or resolve a number at run time and get back a
 * wildcard-typed definition. No per-instance state exists, so all instances share the one static
 * table.
 */
package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.command.commands.GetTopicDetailsRequest;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.SubscriptionNotification;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationResponse;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSendResult;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSubscribeRequest;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSubscribeResult;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterUnsubscribeRequest;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterUnsubscribeResult;
import com.dortaria.diffusion.command.commands.control.client.ClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionDetailsRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptResult;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.ThrottleClientQueueRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResponse;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRequest;
import com.dortaria.diffusion.command.commands.fetch.FetchRequest;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationEvent;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.send.SendRequest;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicWillParameters;
import com.dortaria.diffusion.control.registration.WillRegistrationResult;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.update.UpdateSourceDeltaRequest;
import com.dortaria.diffusion.topics.update.UpdateSourceSetRequest;
import com.dortaria.diffusion.topics.update.UpdateSourceState;
import com.dortaria.diffusion.topics.update.UpdateSourceUpdateRequest;
import com.dortaria.diffusion.topics.update.UpdateSourceUpdateResponse;
import com.dortaria.diffusion.topics.update.UpdateTopicDeltaRequest;
import com.dortaria.diffusion.topics.update.UpdateTopicRequest;
import com.dortaria.diffusion.topics.update.UpdateTopicResponse;
import com.dortaria.diffusion.topics.update.UpdateTopicSetRequest;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceDeregistrationRequest;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceRegistrationRequest;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceStateRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances carry no fields of their own, so any number of instances give the same getService
 * answers from the shared static map; final stops a subclass from overriding the lookup.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /**
     * Keyed by boxed service number. This declaration must stay above the constants and the static
     * block: static initializers run in text order, so if it came later the block's put calls
     * would hit a null map. The map is written only during class initialization and only read
     * afterwards. The JVM's class initialization rules make those writes visible to any thread
     * that later uses the class, so getService reads it without further locking.
     */
    private final static Map<Integer, ServiceDefinition<?, ?>> DEFINITIONS =
            new HashMap<Integer, ServiceDefinition<?, ?>>();
    
    /**
     * Each constant passes its number, a name equal to its field name, the request class and the
     * response class to ServiceDefinitionImpl. A type parameter of Void means the only value that
     * fits it is null. Numbers are not contiguous: for example, 1 and 7 to 9 have no definition
     * here.
     */
    public final static ServiceDefinition<FetchRequest, Void> FETCH =
            new ServiceDefinitionImpl<FetchRequest, Void>(2, "FETCH", FetchRequest.class, Void.class);

    /**
     * SUBSCRIBE (3) and UNSUBSCRIBE (4) share the request class InternalTopicSelector and the
     * response class Void. The class pair alone cannot tell them apart; only the numbers do, which
     * is why lookups go by number.
     */
    public final static ServiceDefinition<InternalTopicSelector, Void> SUBSCRIBE =
            new ServiceDefinitionImpl<InternalTopicSelector, Void>(3, "SUBSCRIBE", InternalTopicSelector.class, Void.class);

    public final static ServiceDefinition<InternalTopicSelector, Void> UNSUBSCRIBE =
            new ServiceDefinitionImpl<InternalTopicSelector, Void>(4, "UNSUBSCRIBE", InternalTopicSelector.class, Void.class);

    /**
     * Unlike most definitions here, this one declares Boolean as its response class, so its
     * response can carry a value rather than only null. MISSING_TOPIC_PROPAGATION, MISSING_TOPIC
     * and ROUTING_SUBSCRIBE_CALLBACK do the same.
     */
    public final static ServiceDefinition<ChangePrincipalRequest, Boolean> CHANGE_PRINCIPAL =
            new ServiceDefinitionImpl<ChangePrincipalRequest, Boolean>(5, "CHANGE_PRINCIPAL", ChangePrincipalRequest.class, Boolean.class);

    public final static ServiceDefinition<SendRequest, Void> SEND =
            new ServiceDefinitionImpl<SendRequest, Void>(6, "SEND", SendRequest.class, Void.class);

    /**
     * SUBSCRIBE_CONTROL (10) and UNSUBSCRIBE_CONTROL (11) both take SubscriptionRequest, so, as
     * with 3 and 4, the number is the only thing separating them.
     */
    public final static ServiceDefinition<SubscriptionRequest, Void> SUBSCRIBE_CONTROL =
            new ServiceDefinitionImpl<SubscriptionRequest, Void>(10, "SUBSCRIBE_CONTROL", SubscriptionRequest.class, Void.class);

    public final static ServiceDefinition<SubscriptionRequest, Void> UNSUBSCRIBE_CONTROL =
            new ServiceDefinitionImpl<SubscriptionRequest, Void>(11, "UNSUBSCRIBE_CONTROL", SubscriptionRequest.class, Void.class);

    /**
     * Numbers 13 to 16 cover four services whose request classes come from the client control
     * package; all four declare Void responses.
     */
    public final static ServiceDefinition<QueueEventRequest, Void> QUEUE_EVENT_HANDLER =
            new ServiceDefinitionImpl<QueueEventRequest, Void>(13, "QUEUE_EVENT_HANDLER", QueueEventRequest.class, Void.class);

    public final static ServiceDefinition<CloseClientRequest, Void> CLOSE_CLIENT =
            new ServiceDefinitionImpl<CloseClientRequest, Void>(14, "CLOSE_CLIENT", CloseClientRequest.class, Void.class);

    public final static ServiceDefinition<SetClientQueueConflationRequest, Void> SET_CLIENT_CONFLATION =
            new ServiceDefinitionImpl<SetClientQueueConflationRequest, Void>(15, "SET_CLIENT_CONFLATION", SetClientQueueConflationRequest.class, Void.class);

    public final static ServiceDefinition<ThrottleClientQueueRequest, Void> THROTTLE_CLIENT =
            new ServiceDefinitionImpl<ThrottleClientQueueRequest, Void>(16, "THROTTLE_CLIENT", ThrottleClientQueueRequest.class, Void.class);

    /**
     * Returns a SessionDetails object for a GetSessionDetailsRequest, one of the minority of
     * definitions whose response type is not Void.
     */
    public final static ServiceDefinition<GetSessionDetailsRequest, SessionDetails> GET_SESSION_DETAILS =
            new ServiceDefinitionImpl<GetSessionDetailsRequest, SessionDetails>(17, "GET_SESSION_DETAILS", GetSessionDetailsRequest.class, SessionDetails.class);

    /**
     * Registration and deregistration come in pairs on consecutive numbers: 18/19, 20/21, 22/23
     * and 63/64. In each pair the registration takes a request class and the deregistration takes
     * the matching parameters class, so the two halves of a pair never share a request type.
     */
    public final static ServiceDefinition<ControlRegistrationRequestImpl, Void> SERVER_CONTROL_REGISTRATION =
            new ServiceDefinitionImpl<ControlRegistrationRequestImpl, Void>(18, "SERVER_CONTROL_REGISTRATION", ControlRegistrationRequestImpl.class, Void.class);

    public final static ServiceDefinition<ControlRegistrationParameters, Void> SERVER_CONTROL_DEREGISTRATION =
            new ServiceDefinitionImpl<ControlRegistrationParameters, Void>(19, "SERVER_CONTROL_DEREGISTRATION", ControlRegistrationParameters.class, Void.class);

    public final static ServiceDefinition<TopicControlRegistrationRequest, Void> TOPIC_CONTROL_REGISTRATION =
            new ServiceDefinitionImpl<TopicControlRegistrationRequest, Void>(20, "TOPIC_CONTROL_REGISTRATION", TopicControlRegistrationRequest.class, Void.class);

    public final static ServiceDefinition<TopicControlRegistrationParameters, Void> TOPIC_CONTROL_DEREGISTRATION =
            new ServiceDefinitionImpl<TopicControlRegistrationParameters, Void>(21, "TOPIC_CONTROL_DEREGISTRATION", TopicControlRegistrationParameters.class, Void.class);

    public final static ServiceDefinition<AuthenticationControlRegistrationRequest, Void> AUTHENTICATION_CONTROL_REGISTRATION =
            new ServiceDefinitionImpl<AuthenticationControlRegistrationRequest, Void>(22, "AUTHENTICATION_CONTROL_REGISTRATION", AuthenticationControlRegistrationRequest.class, Void.class);

    public final static ServiceDefinition<AuthenticationControlRegistrationParameters, Void> AUTHENTICATION_CONTROL_DEREGISTRATION =
            new ServiceDefinitionImpl<AuthenticationControlRegistrationParameters, Void>(23, "AUTHENTICATION_CONTROL_DEREGISTRATION", AuthenticationControlRegistrationParameters.class, Void.class);

    public final static ServiceDefinition<AuthenticationRequest, AuthenticationResponse> AUTHENTICATION =
            new ServiceDefinitionImpl<AuthenticationRequest, AuthenticationResponse>(24, "AUTHENTICATION", AuthenticationRequest.class, AuthenticationResponse.class);

    public final static ServiceDefinition<SessionListenerRegistrationRequest, Void> SESSION_DETAILS_REGISTRATION =
            new ServiceDefinitionImpl<SessionListenerRegistrationRequest, Void>(25, "SESSION_DETAILS_REGISTRATION", SessionListenerRegistrationRequest.class, Void.class);

    /**
     * An event class serves as the request type, with a Void response. SESSION_PROPERTIES_EVENT
     * (70), PAGED_NOTIFICATION_EVENT (76) and SESSION_PROPERTIES_EVENT_2 (82) follow the same
     * shape.
     */
    public final static ServiceDefinition<SessionDetailsEvent, Void> SESSION_DETAILS_EVENT =
            new ServiceDefinitionImpl<SessionDetailsEvent, Void>(26, "SESSION_DETAILS_EVENT", SessionDetailsEvent.class, Void.class);

    /**
     * SEND_RECEIVER_SERVER (28) takes ClientSendRequest, while SEND_RECEIVER_CLIENT (62) takes
     * ClientForwardSendRequest; both declare Void responses. Lookup is by exact key, so the
     * distance between their numbers has no effect.
     */
    public final static ServiceDefinition<ClientSendRequest, Void> SEND_RECEIVER_SERVER =
            new ServiceDefinitionImpl<ClientSendRequest, Void>(28, "SEND_RECEIVER_SERVER", ClientSendRequest.class, Void.class);

    /**
     * The three filter services, 29, 65 and 66, each pair their request class with a dedicated
     * result class rather than Void.
     */
    public final static ServiceDefinition<ClientFilterSendRequest, ClientFilterSendResult> FILTER_SENDER =
            new ServiceDefinitionImpl<ClientFilterSendRequest, ClientFilterSendResult>(
                    29, "FILTER_SENDER", ClientFilterSendRequest.class, ClientFilterSendResult.class);

    /**
     * Registration returns an UpdateSourceState, whereas the deregistration (31) and state (32)
     * services return Void.
     */
    public final static ServiceDefinition<UpdateSourceRegistrationRequest, UpdateSourceState> UPDATE_SOURCE_REGISTRATION =
            new ServiceDefinitionImpl<UpdateSourceRegistrationRequest, UpdateSourceState>(30, "UPDATE_SOURCE_REGISTRATION", UpdateSourceRegistrationRequest.class, UpdateSourceState.class);

    public final static ServiceDefinition<UpdateSourceDeregistrationRequest, Void> UPDATE_SOURCE_DEREGISTRATION =
            new ServiceDefinitionImpl<UpdateSourceDeregistrationRequest, Void>(31, "UPDATE_SOURCE_DEREGISTRATION", UpdateSourceDeregistrationRequest.class, Void.class);

    public final static ServiceDefinition<UpdateSourceStateRequest, Void> UPDATE_SOURCE_STATE =
            new ServiceDefinitionImpl<UpdateSourceStateRequest, Void>(32, "UPDATE_SOURCE_STATE", UpdateSourceStateRequest.class, Void.class);

    /**
     * UPDATE_SOURCE_UPDATE (35), UPDATE_SOURCE_SET (77) and UPDATE_SOURCE_DELTA (78) take three
     * different request classes but all declare UpdateSourceUpdateResponse. Only the number and
     * request class tell them apart; the response type does not.
     */
    public final static ServiceDefinition<UpdateSourceUpdateRequest, UpdateSourceUpdateResponse> UPDATE_SOURCE_UPDATE =
            new ServiceDefinitionImpl<UpdateSourceUpdateRequest, UpdateSourceUpdateResponse>(35, "UPDATE_SOURCE_UPDATE", UpdateSourceUpdateRequest.class, UpdateSourceUpdateResponse.class);

    public final static ServiceDefinition<SubscriptionNotification, Void> NOTIFY_SUBSCRIPTION =
            new ServiceDefinitionImpl<SubscriptionNotification, Void>(40, "NOTIFY_SUBSCRIPTION", SubscriptionNotification.class, Void.class);

    /**
     * GET_TOPIC_DETAILS (41) sits between NOTIFY_SUBSCRIPTION (40) and NOTIFY_UNSUBSCRIPTION (42)
     * by number. Its response type, InternalTopicDetails, is the only one in this table drawn from
     * the topic details package.
     */
    public final static ServiceDefinition<GetTopicDetailsRequest, InternalTopicDetails> GET_TOPIC_DETAILS =
            new ServiceDefinitionImpl<GetTopicDetailsRequest, InternalTopicDetails>(41, "GET_TOPIC_DETAILS", GetTopicDetailsRequest.class, InternalTopicDetails.class);

    public final static ServiceDefinition<UnsubscriptionNotification, Void> NOTIFY_UNSUBSCRIPTION =
            new ServiceDefinitionImpl<UnsubscriptionNotification, Void>(42, "NOTIFY_UNSUBSCRIPTION", UnsubscriptionNotification.class, Void.class);

    /**
     * ADD_TOPIC returns an AddTopicResponse. REMOVE_TOPICS (47) declares Void, and its request
     * class RemoveTopicsRequest is also used by TOPIC_REMOVAL (83).
     */
    public final static ServiceDefinition<AddTopicRequest, AddTopicResponse> ADD_TOPIC =
            new ServiceDefinitionImpl<AddTopicRequest, AddTopicResponse>(46, "ADD_TOPIC", AddTopicRequest.class, AddTopicResponse.class);

    public final static ServiceDefinition<RemoveTopicsRequest, Void> REMOVE_TOPICS =
            new ServiceDefinitionImpl<RemoveTopicsRequest, Void>(47, "REMOVE_TOPICS", RemoveTopicsRequest.class, Void.class);

    public final static ServiceDefinition<MissingTopicPropagationRequest, Boolean> MISSING_TOPIC_PROPAGATION =
            new ServiceDefinitionImpl<MissingTopicPropagationRequest, Boolean>(49, "MISSING_TOPIC_PROPAGATION", MissingTopicPropagationRequest.class, Boolean.class);

    public final static ServiceDefinition<MissingTopicRequest, Boolean> MISSING_TOPIC =
            new ServiceDefinitionImpl<MissingTopicRequest, Boolean>(50, "MISSING_TOPIC", MissingTopicRequest.class, Boolean.class);

    /**
     * ROUTING_SUBSCRIBE_CONTROL (51) takes a RoutingSubscriptionControlRequest with a Void
     * response. ROUTING_SUBSCRIBE_CALLBACK (52) takes a RoutingSubscriptionResponse as its request
     * and declares Boolean as its response.
     */
    public final static ServiceDefinition<RoutingSubscriptionControlRequest, Void> ROUTING_SUBSCRIBE_CONTROL =
            new ServiceDefinitionImpl<RoutingSubscriptionControlRequest, Void>(51, "ROUTING_SUBSCRIBE_CONTROL", RoutingSubscriptionControlRequest.class, Void.class);

    public final static ServiceDefinition<RoutingSubscriptionResponse, Boolean> ROUTING_SUBSCRIBE_CALLBACK =
            new ServiceDefinitionImpl<RoutingSubscriptionResponse, Boolean>(52, "ROUTING_SUBSCRIBE_CALLBACK", RoutingSubscriptionResponse.class, Boolean.class);

    /**
     * Registration (53) and deregistration (54) share the request class TopicWillParameters and
     * differ only in response: WillRegistrationResult for 53 and Void for 54.
     */
    public final static ServiceDefinition<TopicWillParameters, WillRegistrationResult> TOPIC_SCOPED_WILL_REGISTRATION =
            new ServiceDefinitionImpl<TopicWillParameters, WillRegistrationResult>(53, "TOPIC_SCOPED_WILL_REGISTRATION", TopicWillParameters.class, WillRegistrationResult.class);

    public final static ServiceDefinition<TopicWillParameters, Void> TOPIC_SCOPED_WILL_DEREGISTRATION =
            new ServiceDefinitionImpl<TopicWillParameters, Void>(54, "TOPIC_SCOPED_WILL_DEREGISTRATION", TopicWillParameters.class, Void.class);

    /**
     * SYSTEM_PING (55) and USER_PING (56) have identical request and response classes, and only
     * their number and name differ. Swapping the two numbers would silently swap which definition
     * a lookup returns, with nothing in the types to catch it.
     */
    public final static ServiceDefinition<PingRequest, PingResponse> SYSTEM_PING =
            new ServiceDefinitionImpl<PingRequest, PingResponse>(55, "SYSTEM_PING", PingRequest.class, PingResponse.class);

    public final static ServiceDefinition<PingRequest, PingResponse> USER_PING =
            new ServiceDefinitionImpl<PingRequest, PingResponse>(56, "USER_PING", PingRequest.class, PingResponse.class);

    /**
     * GET_SYSTEM_AUTHENTICATION (57) and GET_SECURITY (59) declare Void as the request type, so
     * null is the only request value that fits. Their responses are nested configuration types
     * from SystemAuthenticationControl and SecurityControl.
     */
    public final static ServiceDefinition<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration> GET_SYSTEM_AUTHENTICATION =
            new ServiceDefinitionImpl<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration>(57, "GET_SYSTEM_AUTHENTICATION", Void.class, SystemAuthenticationControl.SystemAuthenticationConfiguration.class);

    /**
     * UPDATE_SYSTEM_AUTHENTICATION (58) and UPDATE_SECURITY (60) both take a SecurityCommandScript
     * and declare a SecurityCommandScriptResult, so again only the number separates them.
     */
    public final static ServiceDefinition<SecurityCommandScript, SecurityCommandScriptResult> UPDATE_SYSTEM_AUTHENTICATION =
            new ServiceDefinitionImpl<SecurityCommandScript, SecurityCommandScriptResult>(58, "UPDATE_SYSTEM_AUTHENTICATION", SecurityCommandScript.class, SecurityCommandScriptResult.class);

    public final static ServiceDefinition<Void, SecurityControl.SecurityConfiguration> GET_SECURITY =
            new ServiceDefinitionImpl<Void, SecurityControl.SecurityConfiguration>(59, "GET_SECURITY", Void.class, SecurityControl.SecurityConfiguration.class);

    public final static ServiceDefinition<SecurityCommandScript, SecurityCommandScriptResult> UPDATE_SECURITY =
            new ServiceDefinitionImpl<SecurityCommandScript, SecurityCommandScriptResult>(60, "UPDATE_SECURITY", SecurityCommandScript.class, SecurityCommandScriptResult.class);

    /**
     * UPDATE_TOPIC (61), UPDATE_TOPIC_SET (79) and UPDATE_TOPIC_DELTA (80) all declare
     * UpdateTopicResponse as their response class, while each has its own request class.
     */
    public final static ServiceDefinition<UpdateTopicRequest, UpdateTopicResponse> UPDATE_TOPIC =
            new ServiceDefinitionImpl<UpdateTopicRequest, UpdateTopicResponse>(
                    61, "UPDATE_TOPIC", UpdateTopicRequest.class, UpdateTopicResponse.class);

    public final static ServiceDefinition<ClientForwardSendRequest, Void> SEND_RECEIVER_CLIENT =
            new ServiceDefinitionImpl<ClientForwardSendRequest, Void>(62, "SEND_RECEIVER_CLIENT", ClientForwardSendRequest.class, Void.class);

    public final static ServiceDefinition<MessageReceiverControlRegistrationRequest, Void> MESSAGE_RECEIVER_CONTROL_REGISTRATION =
            new ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void>(63, "MESSAGE_RECEIVER_CONTROL_REGISTRATION", MessageReceiverControlRegistrationRequest.class, Void.class);

    public final static ServiceDefinition<MessageReceiverControlRegistrationParameters, Void> MESSAGE_RECEIVER_CONTROL_DEREGISTRATION =
            new ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void>(64, "MESSAGE_RECEIVER_CONTROL_DEREGISTRATION", MessageReceiverControlRegistrationParameters.class, Void.class);

    public final static ServiceDefinition<ClientFilterSubscribeRequest, ClientFilterSubscribeResult> FILTER_SUBSCRIBE =
            new ServiceDefinitionImpl<ClientFilterSubscribeRequest, ClientFilterSubscribeResult>(
                    65, "FILTER_SUBSCRIBE", ClientFilterSubscribeRequest.class, ClientFilterSubscribeResult.class);

    public final static ServiceDefinition<ClientFilterUnsubscribeRequest, ClientFilterUnsubscribeResult> FILTER_UNSUBSCRIBE =
            new ServiceDefinitionImpl<ClientFilterUnsubscribeRequest, ClientFilterUnsubscribeResult>(
                    66, "FILTER_UNSUBSCRIBE", ClientFilterUnsubscribeRequest.class, ClientFilterUnsubscribeResult.class);

    /**
     * Returns a GetSessionPropertiesResult. The session properties listener registration appears
     * under two numbers, 69 and 81, both taking SessionPropertiesListenerRegistrationRequest.
     */
    public final static ServiceDefinition<GetSessionPropertiesRequest, GetSessionPropertiesResult> GET_SESSION_PROPERTIES =
            new ServiceDefinitionImpl<GetSessionPropertiesRequest, GetSessionPropertiesResult>(
                    67, "GET_SESSION_PROPERTIES", GetSessionPropertiesRequest.class, GetSessionPropertiesResult.class);

    /**
     * SET_TOPIC_DETAILS_LEVEL (68) takes a request class from the top-level commands package, as
     * the services at 40 to 42 do.
     */
    public final static ServiceDefinition<SetTopicDetailsLevelRequest, Void> SET_TOPIC_DETAILS_LEVEL =
            new ServiceDefinitionImpl<SetTopicDetailsLevelRequest, Void>(68, "SET_TOPIC_DETAILS_LEVEL", SetTopicDetailsLevelRequest.class, Void.class);

    public final static ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void> SESSION_PROPERTIES_REGISTRATION =
            new ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void>(69, "SESSION_PROPERTIES_REGISTRATION", SessionPropertiesListenerRegistrationRequest.class, Void.class);

    public final static ServiceDefinition<SessionPropertiesEvent, Void> SESSION_PROPERTIES_EVENT =
            new ServiceDefinitionImpl<SessionPropertiesEvent, Void>(70, "SESSION_PROPERTIES_EVENT", SessionPropertiesEvent.class, Void.class);

    public final static ServiceDefinition<TopicEventRegistrationRequest, Void> TOPIC_EVENT_REGISTRATION =
            new ServiceDefinitionImpl<TopicEventRegistrationRequest, Void>(71, "TOPIC_EVENT_REGISTRATION", TopicEventRegistrationRequest.class, Void.class);

    /**
     * Unlike TOPIC_EVENT_REGISTRATION (71), which takes a dedicated request class, this
     * deregistration takes a bare ConversationId as its whole request. TOPIC_EVENTS (73) then uses
     * TopicEventRequest.
     */
    public final static ServiceDefinition<ConversationId, Void> TOPIC_EVENT_DEREGISTRATION =
            new ServiceDefinitionImpl<ConversationId, Void>(72, "TOPIC_EVENT_DEREGISTRATION", ConversationId.class, Void.class);

    public final static ServiceDefinition<TopicEventRequest, Void> TOPIC_EVENTS =
            new ServiceDefinitionImpl<TopicEventRequest, Void>(73, "TOPIC_EVENTS", TopicEventRequest.class, Void.class);

    /**
     * Numbers 74 to 76 hold the registration, request and event definitions for the paged
     * notification classes, all with Void responses.
     */
    public final static ServiceDefinition<PagedNotificationListenerRegistrationRequest, Void> PAGED_NOTIFICATION_REGISTRATION =
            new ServiceDefinitionImpl<PagedNotificationListenerRegistrationRequest, Void>(74, "PAGED_NOTIFICATION_REGISTRATION", PagedNotificationListenerRegistrationRequest.class, Void.class);

    public final static ServiceDefinition<PagedNotificationRequest, Void> PAGED_NOTIFICATION_REQUEST =
            new ServiceDefinitionImpl<PagedNotificationRequest, Void>(75, "PAGED_NOTIFICATION_REQUEST", PagedNotificationRequest.class, Void.class);

    public final static ServiceDefinition<PagedNotificationEvent, Void> PAGED_NOTIFICATION_EVENT =
            new ServiceDefinitionImpl<PagedNotificationEvent, Void>(76, "PAGED_NOTIFICATION_EVENT", PagedNotificationEvent.class, Void.class);

    public final static ServiceDefinition<UpdateSourceSetRequest, UpdateSourceUpdateResponse> UPDATE_SOURCE_SET =
            new ServiceDefinitionImpl<UpdateSourceSetRequest, UpdateSourceUpdateResponse>(
                    77, "UPDATE_SOURCE_SET", UpdateSourceSetRequest.class, UpdateSourceUpdateResponse.class);

    public final static ServiceDefinition<UpdateSourceDeltaRequest, UpdateSourceUpdateResponse> UPDATE_SOURCE_DELTA =
            new ServiceDefinitionImpl<UpdateSourceDeltaRequest, UpdateSourceUpdateResponse>(
                    78, "UPDATE_SOURCE_DELTA", UpdateSourceDeltaRequest.class, UpdateSourceUpdateResponse.class);

    public final static ServiceDefinition<UpdateTopicSetRequest, UpdateTopicResponse> UPDATE_TOPIC_SET =
            new ServiceDefinitionImpl<UpdateTopicSetRequest, UpdateTopicResponse>(
                    79, "UPDATE_TOPIC_SET", UpdateTopicSetRequest.class, UpdateTopicResponse.class);

    public final static ServiceDefinition<UpdateTopicDeltaRequest, UpdateTopicResponse> UPDATE_TOPIC_DELTA =
            new ServiceDefinitionImpl<UpdateTopicDeltaRequest, UpdateTopicResponse>(
                    80, "UPDATE_TOPIC_DELTA", UpdateTopicDeltaRequest.class, UpdateTopicResponse.class);

    /**
     * SESSION_PROPERTIES_REGISTRATION_2 (81) uses the same request class as
     * SESSION_PROPERTIES_REGISTRATION (69). SESSION_PROPERTIES_EVENT_2 (82) takes a
     * SessionPropertiesEventBatch instead of the single SessionPropertiesEvent used by 70. Both
     * pairs are registered, so a lookup of 69 or 81 each returns its own definition.
     */
    public final static ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void> SESSION_PROPERTIES_REGISTRATION_2 =
            new ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void>(
                    81, "SESSION_PROPERTIES_REGISTRATION_2", SessionPropertiesListenerRegistrationRequest.class, Void.class);

    public final static ServiceDefinition<SessionPropertiesEventBatch, Void> SESSION_PROPERTIES_EVENT_2 =
            new ServiceDefinitionImpl<SessionPropertiesEventBatch, Void>(
                    82, "SESSION_PROPERTIES_EVENT_2", SessionPropertiesEventBatch.class, Void.class);

    /**
     * TOPIC_REMOVAL (83) has the highest number in the table. getService returns null for anything
     * above it, for 0, for negative numbers and for the unused numbers below it.
     */
    public final static ServiceDefinition<RemoveTopicsRequest, Void> TOPIC_REMOVAL =
            new ServiceDefinitionImpl<RemoveTopicsRequest, Void>(83, "TOPIC_REMOVAL", RemoveTopicsRequest.class, Void.class);

    static {
        // Every constant declared above is stored under the same number its constructor received,
        // and no number appears twice, so no put replaces another. A HashMap put with a repeated
        // key would overwrite the earlier entry without any error. These calls run in a different
        // order from the declarations, which has no effect on lookups. To add a service, declare
        // the constant above this block and add a put with the identical number. A constant with
        // no put is reachable only through its field, never through getService.
        DEFINITIONS.put(17, GET_SESSION_DETAILS);
        DEFINITIONS.put(24, AUTHENTICATION);
        DEFINITIONS.put(25, SESSION_DETAILS_REGISTRATION);
        DEFINITIONS.put(26, SESSION_DETAILS_EVENT);
        DEFINITIONS.put(2, FETCH);
        DEFINITIONS.put(3, SUBSCRIBE);
        DEFINITIONS.put(4, UNSUBSCRIBE);
        DEFINITIONS.put(6, SEND);
        DEFINITIONS.put(5, CHANGE_PRINCIPAL);
        DEFINITIONS.put(28, SEND_RECEIVER_SERVER);
        DEFINITIONS.put(62, SEND_RECEIVER_CLIENT);
        DEFINITIONS.put(29, FILTER_SENDER);
        DEFINITIONS.put(65, FILTER_SUBSCRIBE);
        DEFINITIONS.put(66, FILTER_UNSUBSCRIBE);
        DEFINITIONS.put(10, SUBSCRIBE_CONTROL);
        DEFINITIONS.put(11, UNSUBSCRIBE_CONTROL);
        DEFINITIONS.put(40, NOTIFY_SUBSCRIPTION);
        DEFINITIONS.put(42, NOTIFY_UNSUBSCRIPTION);
        DEFINITIONS.put(41, GET_TOPIC_DETAILS);
        DEFINITIONS.put(13, QUEUE_EVENT_HANDLER);
        DEFINITIONS.put(14, CLOSE_CLIENT);
        DEFINITIONS.put(15, SET_CLIENT_CONFLATION);
        DEFINITIONS.put(16, THROTTLE_CLIENT);
        DEFINITIONS.put(18, SERVER_CONTROL_REGISTRATION);
        DEFINITIONS.put(19, SERVER_CONTROL_DEREGISTRATION);
        DEFINITIONS.put(20, TOPIC_CONTROL_REGISTRATION);
        DEFINITIONS.put(21, TOPIC_CONTROL_DEREGISTRATION);
        DEFINITIONS.put(46, ADD_TOPIC);
        DEFINITIONS.put(47, REMOVE_TOPICS);
        // Here 50 is stored before 49; because each key is distinct, the order does not change
        // what either lookup returns.
        DEFINITIONS.put(50, MISSING_TOPIC);
        DEFINITIONS.put(49, MISSING_TOPIC_PROPAGATION);
        DEFINITIONS.put(51, ROUTING_SUBSCRIBE_CONTROL);
        DEFINITIONS.put(52, ROUTING_SUBSCRIBE_CALLBACK);
        DEFINITIONS.put(53, TOPIC_SCOPED_WILL_REGISTRATION);
        DEFINITIONS.put(54, TOPIC_SCOPED_WILL_DEREGISTRATION);
        DEFINITIONS.put(22, AUTHENTICATION_CONTROL_REGISTRATION);
        DEFINITIONS.put(23, AUTHENTICATION_CONTROL_DEREGISTRATION);
        DEFINITIONS.put(55, SYSTEM_PING);
        DEFINITIONS.put(56, USER_PING);
        DEFINITIONS.put(30, UPDATE_SOURCE_REGISTRATION);
        DEFINITIONS.put(31, UPDATE_SOURCE_DEREGISTRATION);
        DEFINITIONS.put(32, UPDATE_SOURCE_STATE);
        DEFINITIONS.put(35, UPDATE_SOURCE_UPDATE);
        DEFINITIONS.put(57, GET_SYSTEM_AUTHENTICATION);
        DEFINITIONS.put(58, UPDATE_SYSTEM_AUTHENTICATION);
        DEFINITIONS.put(59, GET_SECURITY);
        DEFINITIONS.put(60, UPDATE_SECURITY);
        DEFINITIONS.put(61, UPDATE_TOPIC);
        DEFINITIONS.put(63, MESSAGE_RECEIVER_CONTROL_REGISTRATION);
        DEFINITIONS.put(64, MESSAGE_RECEIVER_CONTROL_DEREGISTRATION);
        DEFINITIONS.put(67, GET_SESSION_PROPERTIES);
        DEFINITIONS.put(68, SET_TOPIC_DETAILS_LEVEL);
        DEFINITIONS.put(69, SESSION_PROPERTIES_REGISTRATION);
        DEFINITIONS.put(70, SESSION_PROPERTIES_EVENT);
        DEFINITIONS.put(71, TOPIC_EVENT_REGISTRATION);
        DEFINITIONS.put(72, TOPIC_EVENT_DEREGISTRATION);
        DEFINITIONS.put(73, TOPIC_EVENTS);
        DEFINITIONS.put(74, PAGED_NOTIFICATION_REGISTRATION);
        DEFINITIONS.put(75, PAGED_NOTIFICATION_REQUEST);
        DEFINITIONS.put(76, PAGED_NOTIFICATION_EVENT);
        DEFINITIONS.put(77, UPDATE_SOURCE_SET);
        DEFINITIONS.put(78, UPDATE_SOURCE_DELTA);
        DEFINITIONS.put(79, UPDATE_TOPIC_SET);
        DEFINITIONS.put(80, UPDATE_TOPIC_DELTA);
        DEFINITIONS.put(81, SESSION_PROPERTIES_REGISTRATION_2);
        DEFINITIONS.put(82, SESSION_PROPERTIES_EVENT_2);
        // Last entry; the table holds nothing beyond 83.
        DEFINITIONS.put(83, TOPIC_REMOVAL);
    }

    /**
     * Resolves a number to its definition with one map read, boxing the int to an Integer for the
     * lookup. For example, getService(24) returns AUTHENTICATION, while getService(27) returns
     * null because no constant uses 27. Callers receive a wildcard-typed definition and must
     * handle a null result themselves.
     */
    @Override
    public ServiceDefinition<?, ?> getService(int serviceId) {
        // No code changes the map after class initialization, so repeated calls with the same
        // number return the same definition instance.
        return DEFINITIONS.get(serviceId);
    }
}
