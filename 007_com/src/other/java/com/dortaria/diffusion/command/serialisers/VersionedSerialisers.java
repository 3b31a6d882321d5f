/*
 * Maps a numeric service ID, a client type and a protocol number to a fixed pair of serialiser
 * classes, or to null when the table has no entry for that combination. The first class in each
 * pair serialises the request type Q and the second serialises the response type A, matching the
 * generic signature of the public lookups. All three public methods feed into one private switch;
 * the ServiceDefinition overload first reads the ID from the definition. Within an ID, protocol
 * tiers are tested from the highest threshold down and the first tier whose threshold is met and
 * whose type list holds the caller's type wins, so a type left out of a newer tier drops to an
 * older serialiser. Every pair is a static final constant built once at class load and handed out
 * by reference, so lookups keep no per-call state.
 */
package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellationSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestSerialiser;
import com.dortaria.diffusion.command.commands.GetTopicDetailsRequestSerialiser;
import com.dortaria.diffusion.command.commands.Protocol14UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol5UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol9UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.FilterResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionDetailsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol15SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol16SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol5CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelectorSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ThrottleClientQueueRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12AddTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12AddTopicResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14AddTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol5AddTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol5AddTopicResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelectionSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol15FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol16FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.log.EntriesFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.log.EntriesFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.CheckTopicRemovalStatusRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.CheckTopicRemovalStatusResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisableKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisableObjectSerialiser;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.ListGlobalPermissionsResultSerialiser;
import com.dortaria.diffusion.command.commands.security.ListPathPermissionsResultSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.SendRequestSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequestSerialiser;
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
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEventSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicRemovedSerialiser;
import com.dortaria.diffusion.security.common.Protocol14SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol16SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol9SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsSerialiser;
import com.dortaria.diffusion.statistics.ServerMetricsSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequestSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;
import com.dortaria.diffusion.topics.details.serialisers.Protocol12TopicDetailsSerialiser;
import com.dortaria.diffusion.topics.details.serialisers.Protocol14TopicDetailsSerialiser;
import com.dortaria.diffusion.topics.details.serialisers.Protocol5TopicDetailsSerialiser;
import com.dortaria.diffusion.topics.info.Protocol12TopicDetailsInfoSerialiser;
import com.dortaria.diffusion.topics.info.Protocol12TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicDetailsInfoSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.Protocol5TopicDetailsInfoSerialiser;
import com.dortaria.diffusion.topics.update.Protocol12UpdateSourceUpdateResponseSerialiser;
import com.dortaria.diffusion.topics.update.Protocol12UpdateTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.Protocol13UpdateSourceUpdateResponseSerialiser;
import com.dortaria.diffusion.topics.update.Protocol13UpdateTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.Protocol5UpdateSourceUpdateResponseSerialiser;
import com.dortaria.diffusion.topics.update.Protocol5UpdateTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceDeltaRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceDeltaRequestWithPartitionContextSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceStateSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceUpdateRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicDeltaRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceDeregistrationRequestSerialiser;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceRegistrationRequestSerialiser;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceStateRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamIdSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.views.CreateTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.ListTopicViewsResultSerialiser;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecificationSerialiser;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

import net.jcip.annotations.Immutable;

/**
 * {@link SerialiserVersionLookup} that looks up serialisers based on
 * ID, client type and protocol.
 */
@Immutable
public class VersionedSerialisers implements SerialiserVersionLookup {

    /**
     * Returned for ID 111 at protocol 12 for JAVA, JAVASCRIPT_BROWSER or IOS. From protocol 13 up,
     * ID 111 returns the Protocol13 pair for every type, so this one is reached at exactly one
     * protocol number.
     */
    private static final Pair<Class<UpdateSourceDeltaRequestWithPartitionContextSerialiser>, Class<Protocol12UpdateSourceUpdateResponseSerialiser>>
        UPDATE_SOURCE_DELTA_REQUEST_WITH_PARTITION_CONTEXT_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE
            = Pair.<Class<UpdateSourceDeltaRequestWithPartitionContextSerialiser>, Class<Protocol12UpdateSourceUpdateResponseSerialiser>>of(UpdateSourceDeltaRequestWithPartitionContextSerialiser.class, Protocol12UpdateSourceUpdateResponseSerialiser.class);
    /**
     * Used by the lower tiers of ID 59: JAVA at 13, JAVASCRIPT_BROWSER from 12 to 15, DOTNET from
     * 11 to 13 and C from 9 to 13. Each type leaves this pair at the protocol where its higher
     * tier starts, and IOS never reaches it.
     */
    private static final Pair<Class<NullSerialiser>, Class<Protocol9SecurityConfigurationSerialiser>>
        NULL_TO_PROTOCOL9_SECURITY_CONFIGURATION
            = Pair.<Class<NullSerialiser>, Class<Protocol9SecurityConfigurationSerialiser>>of(NullSerialiser.class, Protocol9SecurityConfigurationSerialiser.class);
    /**
     * Returned for ID 46 from protocol 14 for JAVA, DOTNET, C or IOS, and for ID 109 from 14 for
     * JAVA, DOTNET or IOS. JAVASCRIPT_BROWSER never gets it and stays on the Protocol12 request
     * pair.
     */
    private static final Pair<Class<Protocol14AddTopicRequestSerialiser>, Class<AddTopicResponseSerialiser>>
        PROTOCOL14_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE
            = Pair.<Class<Protocol14AddTopicRequestSerialiser>, Class<AddTopicResponseSerialiser>>of(Protocol14AddTopicRequestSerialiser.class, AddTopicResponseSerialiser.class);
    /**
     * Returned for ID 29 at protocol 4 and above for any client type. Its response side is the
     * first CountOrParserErrorsSerialiser, the same class ID 124 uses, and not the
     * CountOrParserErrorsSerialiser2 that IDs 65, 66 and 102 use.
     */
    private static final Pair<Class<ClientFilterSendRequestSerialiser>, Class<CountOrParserErrorsSerialiser>>
        CLIENT_FILTER_SEND_REQUEST_TO_COUNT_OR_PARSER_ERRORS
            = Pair.<Class<ClientFilterSendRequestSerialiser>, Class<CountOrParserErrorsSerialiser>>of(ClientFilterSendRequestSerialiser.class, CountOrParserErrorsSerialiser.class);
    /**
     * Returned for ID 40 from protocol 14 for JAVA, DOTNET or C. JAVASCRIPT_BROWSER and IOS at 14
     * and above fall to the Protocol12 details-info pair instead.
     */
    private static final Pair<Class<Protocol14TopicDetailsInfoSerialiser>, Class<NullSerialiser>>
        PROTOCOL14_TOPIC_DETAILS_INFO_TO_NULL
            = Pair.<Class<Protocol14TopicDetailsInfoSerialiser>, Class<NullSerialiser>>of(Protocol14TopicDetailsInfoSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 96 from protocol 12 when the type is JAVA. Every other type gets null for
     * that ID. This is the one entry whose response side is IBytesSerialiser.
     */
    private static final Pair<Class<ForwardedCommandRequestSerialiser>, Class<IBytesSerialiser>>
        FORWARDED_COMMAND_REQUEST_TO_IBYTES
            = Pair.<Class<ForwardedCommandRequestSerialiser>, Class<IBytesSerialiser>>of(ForwardedCommandRequestSerialiser.class, IBytesSerialiser.class);
    /**
     * Lowest tier of ID 42, returned at protocol 4 and above for any combination the higher tiers
     * miss. Example: DOTNET at 12 is below the 13 tier that lists DOTNET and is absent from the 9
     * tier, so it lands here.
     */
    private static final Pair<Class<Protocol5UnsubscriptionNotificationSerialiser>, Class<NullSerialiser>>
        PROTOCOL5_UNSUBSCRIPTION_NOTIFICATION_TO_NULL
            = Pair.<Class<Protocol5UnsubscriptionNotificationSerialiser>, Class<NullSerialiser>>of(Protocol5UnsubscriptionNotificationSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 19 from protocol 4 for JAVA, DOTNET or JAVASCRIPT_BROWSER. C and IOS get
     * null for that ID.
     */
    private static final Pair<Class<ControlRegistrationParametersSerialiser>, Class<NullSerialiser>>
        CONTROL_REGISTRATION_PARAMETERS_TO_NULL
            = Pair.<Class<ControlRegistrationParametersSerialiser>, Class<NullSerialiser>>of(ControlRegistrationParametersSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 117 from protocol 16 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C. IOS at 16 is
     * not in that list and drops to the Protocol15 fetch pair.
     */
    private static final Pair<Class<Protocol16FetchQuerySerialiser>, Class<FetchQueryResultSerialiser>>
        PROTOCOL16_FETCH_QUERY_TO_FETCH_QUERY_RESULT
            = Pair.<Class<Protocol16FetchQuerySerialiser>, Class<FetchQueryResultSerialiser>>of(Protocol16FetchQuerySerialiser.class, FetchQueryResultSerialiser.class);
    /**
     * Shared by IDs 58 and 60, both from protocol 4 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C.
     * Both IDs therefore get the same Pair instance.
     */
    private static final Pair<Class<SecurityCommandScriptSerialiser>, Class<ErrorReportListSerialiser>>
        SECURITY_COMMAND_SCRIPT_TO_ERROR_REPORT_LIST
            = Pair.<Class<SecurityCommandScriptSerialiser>, Class<ErrorReportListSerialiser>>of(SecurityCommandScriptSerialiser.class, ErrorReportListSerialiser.class);
    /**
     * Returned for ID 67 from protocol 4 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C. IOS gets null.
     */
    private static final Pair<Class<GetSessionPropertiesRequestSerialiser>, Class<GetSessionPropertiesResultSerialiser>>
        GET_SESSION_PROPERTIES_REQUEST_TO_GET_SESSION_PROPERTIES_RESULT
            = Pair.<Class<GetSessionPropertiesRequestSerialiser>, Class<GetSessionPropertiesResultSerialiser>>of(GetSessionPropertiesRequestSerialiser.class, GetSessionPropertiesResultSerialiser.class);
    /**
     * Used twice. ID 72 returns it from protocol 4 for JAVA, DOTNET or IOS. ID 91 returns it from
     * protocol 12 with no type check, so it reaches JAVASCRIPT_BROWSER and C there too.
     */
    private static final Pair<Class<ConversationIdSerialiser>, Class<NullSerialiser>>
        CONVERSATION_ID_TO_NULL
            = Pair.<Class<ConversationIdSerialiser>, Class<NullSerialiser>>of(ConversationIdSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 126, from protocol 15 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C and from 16
     * for IOS. Its response class, UpdateStreamIdSerialiser, is also the response side of ID 125
     * and the request side of ID 127.
     */
    private static final Pair<Class<CreateUpdateStreamAndSetRequestSerialiser>, Class<UpdateStreamIdSerialiser>>
        CREATE_UPDATE_STREAM_AND_SET_REQUEST_TO_UPDATE_STREAM_ID
            = Pair.<Class<CreateUpdateStreamAndSetRequestSerialiser>, Class<UpdateStreamIdSerialiser>>of(CreateUpdateStreamAndSetRequestSerialiser.class, UpdateStreamIdSerialiser.class);
    /**
     * Returned for ID 145 from protocol 16 for JAVA or JAVASCRIPT_BROWSER. The request side is the
     * plain StringSerialiser that several other entries also use.
     */
    private static final Pair<Class<StringSerialiser>, Class<MeasuredEntityClassMetricsSerialiser>>
        STRING_TO_MEASURED_ENTITY_CLASS_METRICS
            = Pair.<Class<StringSerialiser>, Class<MeasuredEntityClassMetricsSerialiser>>of(StringSerialiser.class, MeasuredEntityClassMetricsSerialiser.class);
    /**
     * Returned for ID 15 from protocol 4 for JAVA or DOTNET. Other types get null.
     */
    private static final Pair<Class<SetClientQueueConflationRequestSerialiser>, Class<NullSerialiser>>
        SET_CLIENT_QUEUE_CONFLATION_REQUEST_TO_NULL
            = Pair.<Class<SetClientQueueConflationRequestSerialiser>, Class<NullSerialiser>>of(SetClientQueueConflationRequestSerialiser.class, NullSerialiser.class);
    /**
     * Shared by IDs 10 and 11 under the same threshold of 4 with no type check, so both IDs
     * resolve to the identical instance for any type.
     */
    private static final Pair<Class<SubscriptionRequestSerialiser>, Class<NullSerialiser>>
        SUBSCRIPTION_REQUEST_TO_NULL
            = Pair.<Class<SubscriptionRequestSerialiser>, Class<NullSerialiser>>of(SubscriptionRequestSerialiser.class, NullSerialiser.class);
    /**
     * Shared by IDs 65 and 66 from protocol 4 for any type. Its response side is
     * CountOrParserErrorsSerialiser2, the same response class ID 102 uses.
     */
    private static final Pair<Class<SessionFilterAndTopicSelectorSerialiser>, Class<CountOrParserErrorsSerialiser2>>
        SESSION_FILTER_AND_TOPIC_SELECTOR_TO_COUNT_OR_PARSER_ERRORS2
            = Pair.<Class<SessionFilterAndTopicSelectorSerialiser>, Class<CountOrParserErrorsSerialiser2>>of(SessionFilterAndTopicSelectorSerialiser.class, CountOrParserErrorsSerialiser2.class);
    /**
     * Returned for ID 5 from protocol 4 for any client type.
     */
    private static final Pair<Class<ChangePrincipalRequestSerialiser>, Class<BooleanSerialiser>>
        CHANGE_PRINCIPAL_REQUEST_TO_BOOLEAN
            = Pair.<Class<ChangePrincipalRequestSerialiser>, Class<BooleanSerialiser>>of(ChangePrincipalRequestSerialiser.class, BooleanSerialiser.class);
    /**
     * Returned for ID 120, from protocol 15 for JAVA, DOTNET or C and from 16 for
     * JAVASCRIPT_BROWSER. IOS never gets it.
     */
    private static final Pair<Class<AuthenticatorRequestSerialiser>, Class<AuthenticatorResponseSerialiser>>
        AUTHENTICATOR_REQUEST_TO_AUTHENTICATOR_RESPONSE
            = Pair.<Class<AuthenticatorRequestSerialiser>, Class<AuthenticatorResponseSerialiser>>of(AuthenticatorRequestSerialiser.class, AuthenticatorResponseSerialiser.class);
    /**
     * Returned for ID 112 at protocol 13 for JAVA, DOTNET, JAVASCRIPT_BROWSER, C or IOS.
     * JAVASCRIPT_BROWSER also gets it at 14 and 15, and C also gets it at 11 and 12 through the
     * separate C-only tier.
     */
    private static final Pair<Class<Protocol12TopicAddRequestSerialiser>, Class<AddTopicResultSerialiser>>
        PROTOCOL12_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT
            = Pair.<Class<Protocol12TopicAddRequestSerialiser>, Class<AddTopicResultSerialiser>>of(Protocol12TopicAddRequestSerialiser.class, AddTopicResultSerialiser.class);
    /**
     * Returned for ID 110 from protocol 12 when the type is JAVA. It is the one entry whose
     * response side is IntegerSerialiser.
     */
    private static final Pair<Class<RemoveOwnedTopicsRequestSerialiser>, Class<IntegerSerialiser>>
        REMOVE_OWNED_TOPICS_REQUEST_TO_INTEGER
            = Pair.<Class<RemoveOwnedTopicsRequestSerialiser>, Class<IntegerSerialiser>>of(RemoveOwnedTopicsRequestSerialiser.class, IntegerSerialiser.class);
    /**
     * Returned for ID 82 from protocol 16 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C. The same four
     * types get the Protocol15 batch pair below 16.
     */
    private static final Pair<Class<Protocol16SessionPropertiesEventBatchSerialiser>, Class<NullSerialiser>>
        PROTOCOL16_SESSION_PROPERTIES_EVENT_BATCH_TO_NULL
            = Pair.<Class<Protocol16SessionPropertiesEventBatchSerialiser>, Class<NullSerialiser>>of(Protocol16SessionPropertiesEventBatchSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 42 from protocol 14 for JAVA, DOTNET, C or IOS. JAVASCRIPT_BROWSER is not
     * listed and keeps the Protocol9 pair at any protocol from 9 up.
     */
    private static final Pair<Class<Protocol14UnsubscriptionNotificationSerialiser>, Class<NullSerialiser>>
        PROTOCOL14_UNSUBSCRIPTION_NOTIFICATION_TO_NULL
            = Pair.<Class<Protocol14UnsubscriptionNotificationSerialiser>, Class<NullSerialiser>>of(Protocol14UnsubscriptionNotificationSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 59 at protocol 14 or 15 for JAVA, DOTNET or C. At 16 those three move to the
     * Protocol16 configuration pair.
     */
    private static final Pair<Class<NullSerialiser>, Class<Protocol14SecurityConfigurationSerialiser>>
        NULL_TO_PROTOCOL14_SECURITY_CONFIGURATION
            = Pair.<Class<NullSerialiser>, Class<Protocol14SecurityConfigurationSerialiser>>of(NullSerialiser.class, Protocol14SecurityConfigurationSerialiser.class);
    /**
     * Returned for ID 61 at protocol 12 for JAVA or IOS. JAVASCRIPT_BROWSER gets it at every
     * protocol from 12 up because it is absent from the 13 tier.
     */
    private static final Pair<Class<UpdateTopicRequestSerialiser>, Class<Protocol12UpdateTopicResponseSerialiser>>
        UPDATE_TOPIC_REQUEST_TO_PROTOCOL12_UPDATE_TOPIC_RESPONSE
            = Pair.<Class<UpdateTopicRequestSerialiser>, Class<Protocol12UpdateTopicResponseSerialiser>>of(UpdateTopicRequestSerialiser.class, Protocol12UpdateTopicResponseSerialiser.class);
    /**
     * Shared by IDs 128 and 129, from protocol 15 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C and
     * from 16 for IOS.
     */
    private static final Pair<Class<UpdateStreamRequestSerialiser>, Class<NullSerialiser>>
        UPDATE_STREAM_REQUEST_TO_NULL
            = Pair.<Class<UpdateStreamRequestSerialiser>, Class<NullSerialiser>>of(UpdateStreamRequestSerialiser.class, NullSerialiser.class);
    /**
     * Lower tier of ID 14. It covers JAVA, DOTNET and JAVASCRIPT_BROWSER at protocols 4 to 11, and
     * C at every protocol from 4 because C is absent from the 12 tier.
     */
    private static final Pair<Class<Protocol5CloseClientRequestSerialiser>, Class<NullSerialiser>>
        PROTOCOL5_CLOSE_CLIENT_REQUEST_TO_NULL
            = Pair.<Class<Protocol5CloseClientRequestSerialiser>, Class<NullSerialiser>>of(Protocol5CloseClientRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 93 from protocol 12 for any client type.
     */
    private static final Pair<Class<TopicDescendantEventSerialiser>, Class<NullSerialiser>>
        TOPIC_DESCENDANT_EVENT_TO_NULL
            = Pair.<Class<TopicDescendantEventSerialiser>, Class<NullSerialiser>>of(TopicDescendantEventSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 86 from protocol 12 for any client type. It uses the same
     * MessagingResponseSerialiser response as IDs 85 and 88.
     */
    private static final Pair<Class<MessagingClientSendRequestSerialiser>, Class<MessagingResponseSerialiser>>
        MESSAGING_CLIENT_SEND_REQUEST_TO_MESSAGING_RESPONSE
            = Pair.<Class<MessagingClientSendRequestSerialiser>, Class<MessagingResponseSerialiser>>of(MessagingClientSendRequestSerialiser.class, MessagingResponseSerialiser.class);
    /**
     * Returned for ID 108 from protocol 12 when the type is JAVA.
     */
    private static final Pair<Class<TopicRemovedSerialiser>, Class<NullSerialiser>>
        TOPIC_REMOVED_TO_NULL
            = Pair.<Class<TopicRemovedSerialiser>, Class<NullSerialiser>>of(TopicRemovedSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 13 from protocol 4 for JAVA or DOTNET.
     */
    private static final Pair<Class<QueueEventRequestSerialiser>, Class<NullSerialiser>>
        QUEUE_EVENT_REQUEST_TO_NULL
            = Pair.<Class<QueueEventRequestSerialiser>, Class<NullSerialiser>>of(QueueEventRequestSerialiser.class, NullSerialiser.class);
    /**
     * Fallback of ID 78 from protocol 4. It catches every type at protocols 4 to 11, DOTNET and C
     * at 12, and any type not listed in the upper tiers.
     */
    private static final Pair<Class<UpdateSourceDeltaRequestSerialiser>, Class<Protocol5UpdateSourceUpdateResponseSerialiser>>
        UPDATE_SOURCE_DELTA_REQUEST_TO_PROTOCOL5_UPDATE_SOURCE_UPDATE_RESPONSE
            = Pair.<Class<UpdateSourceDeltaRequestSerialiser>, Class<Protocol5UpdateSourceUpdateResponseSerialiser>>of(UpdateSourceDeltaRequestSerialiser.class, Protocol5UpdateSourceUpdateResponseSerialiser.class);
    /**
     * Returned for ID 87 from protocol 12 for any type the 14 tier does not catch. Examples are
     * JAVASCRIPT_BROWSER at 12 or above, and the listed types at 12 or 13. C also gets it at
     * protocol 11.
     */
    private static final Pair<Class<Protocol12TopicSpecificationInfoSerialiser>, Class<NullSerialiser>>
        PROTOCOL12_TOPIC_SPECIFICATION_INFO_TO_NULL
            = Pair.<Class<Protocol12TopicSpecificationInfoSerialiser>, Class<NullSerialiser>>of(Protocol12TopicSpecificationInfoSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 111 at protocol 13 and above with no type check. This is why ID 111 never
     * reaches its 12 tier once the protocol is 13 or more.
     */
    private static final Pair<Class<UpdateSourceDeltaRequestWithPartitionContextSerialiser>, Class<Protocol13UpdateSourceUpdateResponseSerialiser>>
        UPDATE_SOURCE_DELTA_REQUEST_WITH_PARTITION_CONTEXT_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE
            = Pair.<Class<UpdateSourceDeltaRequestWithPartitionContextSerialiser>, Class<Protocol13UpdateSourceUpdateResponseSerialiser>>of(UpdateSourceDeltaRequestWithPartitionContextSerialiser.class, Protocol13UpdateSourceUpdateResponseSerialiser.class);
    /**
     * Returned for ID 143 from protocol 16 for JAVA, DOTNET, JAVASCRIPT_BROWSER, C or IOS.
     */
    private static final Pair<Class<NullSerialiser>, Class<ListGlobalPermissionsResultSerialiser>>
        NULL_TO_LIST_GLOBAL_PERMISSIONS_RESULT
            = Pair.<Class<NullSerialiser>, Class<ListGlobalPermissionsResultSerialiser>>of(NullSerialiser.class, ListGlobalPermissionsResultSerialiser.class);
    /**
     * Fallback of ID 61 from protocol 4 with no type check. C lands here at every protocol, and
     * DOTNET lands here at 12.
     */
    private static final Pair<Class<UpdateTopicRequestSerialiser>, Class<Protocol5UpdateTopicResponseSerialiser>>
        UPDATE_TOPIC_REQUEST_TO_PROTOCOL5_UPDATE_TOPIC_RESPONSE
            = Pair.<Class<UpdateTopicRequestSerialiser>, Class<Protocol5UpdateTopicResponseSerialiser>>of(UpdateTopicRequestSerialiser.class, Protocol5UpdateTopicResponseSerialiser.class);
    /**
     * Returned for ID 92 from protocol 14 for any type. No type switch guards it, so a null type
     * does not fail here.
     */
    private static final Pair<Class<Protocol14TopicNotificationEventSerialiser>, Class<NullSerialiser>>
        PROTOCOL14_TOPIC_NOTIFICATION_EVENT_TO_NULL
            = Pair.<Class<Protocol14TopicNotificationEventSerialiser>, Class<NullSerialiser>>of(Protocol14TopicNotificationEventSerialiser.class, NullSerialiser.class);
    /**
     * Fallback of ID 77 from protocol 4. It covers any type below 12, plus DOTNET and C at 12.
     */
    private static final Pair<Class<UpdateSourceSetRequestSerialiser>, Class<Protocol5UpdateSourceUpdateResponseSerialiser>>
        UPDATE_SOURCE_SET_REQUEST_TO_PROTOCOL5_UPDATE_SOURCE_UPDATE_RESPONSE
            = Pair.<Class<UpdateSourceSetRequestSerialiser>, Class<Protocol5UpdateSourceUpdateResponseSerialiser>>of(UpdateSourceSetRequestSerialiser.class, Protocol5UpdateSourceUpdateResponseSerialiser.class);
    /**
     * Upper tier of ID 14, returned from protocol 12 for JAVA, DOTNET or JAVASCRIPT_BROWSER.
     */
    private static final Pair<Class<CloseClientRequestSerialiser>, Class<NullSerialiser>>
        CLOSE_CLIENT_REQUEST_TO_NULL
            = Pair.<Class<CloseClientRequestSerialiser>, Class<NullSerialiser>>of(CloseClientRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 73 from protocol 4 for JAVA, DOTNET or IOS.
     */
    private static final Pair<Class<TopicEventRequestSerialiser>, Class<NullSerialiser>>
        TOPIC_EVENT_REQUEST_TO_NULL
            = Pair.<Class<TopicEventRequestSerialiser>, Class<NullSerialiser>>of(TopicEventRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 113 from protocol 14 when the type is JAVA.
     */
    private static final Pair<Class<CheckTopicRemovalStatusRequestSerialiser>, Class<CheckTopicRemovalStatusResponseSerialiser>>
        CHECK_TOPIC_REMOVAL_STATUS_REQUEST_TO_CHECK_TOPIC_REMOVAL_STATUS_RESPONSE
            = Pair.<Class<CheckTopicRemovalStatusRequestSerialiser>, Class<CheckTopicRemovalStatusResponseSerialiser>>of(CheckTopicRemovalStatusRequestSerialiser.class, CheckTopicRemovalStatusResponseSerialiser.class);
    /**
     * Returned for ID 140 from protocol 16 when the type is JAVA.
     */
    private static final Pair<Class<SerialisableKeySerialiser>, Class<NullSerialiser>>
        SERIALISABLE_KEY_TO_NULL
            = Pair.<Class<SerialisableKeySerialiser>, Class<NullSerialiser>>of(SerialisableKeySerialiser.class, NullSerialiser.class);
    /**
     * Lowest tier of ID 41, returned at protocols 4 to 11 for any type. From 12 up, the
     * unconditional 12 tier always returns first.
     */
    private static final Pair<Class<GetTopicDetailsRequestSerialiser>, Class<Protocol5TopicDetailsSerialiser>>
        GET_TOPIC_DETAILS_REQUEST_TO_PROTOCOL5_TOPIC_DETAILS
            = Pair.<Class<GetTopicDetailsRequestSerialiser>, Class<Protocol5TopicDetailsSerialiser>>of(GetTopicDetailsRequestSerialiser.class, Protocol5TopicDetailsSerialiser.class);
    /**
     * Returned for ID 92 at protocols 12 and 13 for any type.
     */
    private static final Pair<Class<Protocol12TopicNotificationEventSerialiser>, Class<NullSerialiser>>
        PROTOCOL12_TOPIC_NOTIFICATION_EVENT_TO_NULL
            = Pair.<Class<Protocol12TopicNotificationEventSerialiser>, Class<NullSerialiser>>of(Protocol12TopicNotificationEventSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 18 from protocol 4 for JAVA, DOTNET or JAVASCRIPT_BROWSER.
     */
    private static final Pair<Class<ControlRegistrationRequestImplSerialiser>, Class<NullSerialiser>>
        CONTROL_REGISTRATION_REQUEST_IMPL_TO_NULL
            = Pair.<Class<ControlRegistrationRequestImplSerialiser>, Class<NullSerialiser>>of(ControlRegistrationRequestImplSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 112 from protocol 14 for JAVA, DOTNET, C or IOS, and from 16 for
     * JAVASCRIPT_BROWSER.
     */
    private static final Pair<Class<Protocol14TopicAddRequestSerialiser>, Class<AddTopicResultSerialiser>>
        PROTOCOL14_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT
            = Pair.<Class<Protocol14TopicAddRequestSerialiser>, Class<AddTopicResultSerialiser>>of(Protocol14TopicAddRequestSerialiser.class, AddTopicResultSerialiser.class);
    /**
     * Returned for ID 130, from 15 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C and from 16 for IOS.
     */
    private static final Pair<Class<UpdateStreamAddTopicRequestSerialiser>, Class<UpdateStreamAddTopicResponseSerialiser>>
        UPDATE_STREAM_ADD_TOPIC_REQUEST_TO_UPDATE_STREAM_ADD_TOPIC_RESPONSE
            = Pair.<Class<UpdateStreamAddTopicRequestSerialiser>, Class<UpdateStreamAddTopicResponseSerialiser>>of(UpdateStreamAddTopicRequestSerialiser.class, UpdateStreamAddTopicResponseSerialiser.class);
    /**
     * Returned for ID 62 from protocol 4 for any type.
     */
    private static final Pair<Class<ClientForwardSendRequestSerialiser>, Class<NullSerialiser>>
        CLIENT_FORWARD_SEND_REQUEST_TO_NULL
            = Pair.<Class<ClientForwardSendRequestSerialiser>, Class<NullSerialiser>>of(ClientForwardSendRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 79 from protocol 13 for JAVA, DOTNET or IOS.
     */
    private static final Pair<Class<UpdateTopicSetRequestSerialiser>, Class<Protocol13UpdateTopicResponseSerialiser>>
        UPDATE_TOPIC_SET_REQUEST_TO_PROTOCOL13_UPDATE_TOPIC_RESPONSE
            = Pair.<Class<UpdateTopicSetRequestSerialiser>, Class<Protocol13UpdateTopicResponseSerialiser>>of(UpdateTopicSetRequestSerialiser.class, Protocol13UpdateTopicResponseSerialiser.class);
    /**
     * Returned for ID 53 from protocol 4 for any type. ID 54 uses the same
     * TopicWillParametersSerialiser request class, but pairs it with NullSerialiser through a
     * separate constant.
     */
    private static final Pair<Class<TopicWillParametersSerialiser>, Class<WillRegistrationResultSerialiser>>
        TOPIC_WILL_PARAMETERS_TO_WILL_REGISTRATION_RESULT
            = Pair.<Class<TopicWillParametersSerialiser>, Class<WillRegistrationResultSerialiser>>of(TopicWillParametersSerialiser.class, WillRegistrationResultSerialiser.class);
    /**
     * Lowest tier of ID 80. Unlike most fallbacks it keeps a type list of JAVA, DOTNET,
     * JAVASCRIPT_BROWSER and C, so IOS gets null for ID 80 at every protocol.
     */
    private static final Pair<Class<UpdateTopicDeltaRequestSerialiser>, Class<Protocol5UpdateTopicResponseSerialiser>>
        UPDATE_TOPIC_DELTA_REQUEST_TO_PROTOCOL5_UPDATE_TOPIC_RESPONSE
            = Pair.<Class<UpdateTopicDeltaRequestSerialiser>, Class<Protocol5UpdateTopicResponseSerialiser>>of(UpdateTopicDeltaRequestSerialiser.class, Protocol5UpdateTopicResponseSerialiser.class);
    /**
     * Returned for ID 102: C from protocol 15, DOTNET and IOS from 13, JAVA and JAVASCRIPT_BROWSER
     * from 12.
     */
    private static final Pair<Class<MessagingClientFilterSendRequestSerialiser>, Class<CountOrParserErrorsSerialiser2>>
        MESSAGING_CLIENT_FILTER_SEND_REQUEST_TO_COUNT_OR_PARSER_ERRORS2
            = Pair.<Class<MessagingClientFilterSendRequestSerialiser>, Class<CountOrParserErrorsSerialiser2>>of(MessagingClientFilterSendRequestSerialiser.class, CountOrParserErrorsSerialiser2.class);
    /**
     * Returned for ID 24 from protocol 4 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C.
     */
    private static final Pair<Class<AuthenticationRequestSerialiser>, Class<AuthenticationResponseSerialiser>>
        AUTHENTICATION_REQUEST_TO_AUTHENTICATION_RESPONSE
            = Pair.<Class<AuthenticationRequestSerialiser>, Class<AuthenticationResponseSerialiser>>of(AuthenticationRequestSerialiser.class, AuthenticationResponseSerialiser.class);
    /**
     * Returned for ID 25 from protocol 4 for JAVA, DOTNET or C.
     */
    private static final Pair<Class<SessionListenerRegistrationRequestSerialiser>, Class<NullSerialiser>>
        SESSION_LISTENER_REGISTRATION_REQUEST_TO_NULL
            = Pair.<Class<SessionListenerRegistrationRequestSerialiser>, Class<NullSerialiser>>of(SessionListenerRegistrationRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 141 from protocol 16 for JAVA, DOTNET, JAVASCRIPT_BROWSER, C or IOS. The
     * request side is NullSerialiser.
     */
    private static final Pair<Class<NullSerialiser>, Class<ListTopicViewsResultSerialiser>>
        NULL_TO_LIST_TOPIC_VIEWS_RESULT
            = Pair.<Class<NullSerialiser>, Class<ListTopicViewsResultSerialiser>>of(NullSerialiser.class, ListTopicViewsResultSerialiser.class);
    /**
     * Returned for ID 2 from protocol 4 for any type.
     */
    private static final Pair<Class<FetchRequestSerialiser>, Class<NullSerialiser>>
        FETCH_REQUEST_TO_NULL
            = Pair.<Class<FetchRequestSerialiser>, Class<NullSerialiser>>of(FetchRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 131 from 15 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C, and from 16 for IOS.
     * ID 122 pairs the same AddAndSetTopicRequestSerialiser with AddTopicResultSerialiser instead.
     */
    private static final Pair<Class<AddAndSetTopicRequestSerialiser>, Class<UpdateStreamAddTopicResponseSerialiser>>
        ADD_AND_SET_TOPIC_REQUEST_TO_UPDATE_STREAM_ADD_TOPIC_RESPONSE
            = Pair.<Class<AddAndSetTopicRequestSerialiser>, Class<UpdateStreamAddTopicResponseSerialiser>>of(AddAndSetTopicRequestSerialiser.class, UpdateStreamAddTopicResponseSerialiser.class);
    /**
     * Returned for ID 80 at protocol 12 for JAVA, and from 12 up for JAVASCRIPT_BROWSER, which is
     * missing from the 13 tier.
     */
    private static final Pair<Class<UpdateTopicDeltaRequestSerialiser>, Class<Protocol12UpdateTopicResponseSerialiser>>
        UPDATE_TOPIC_DELTA_REQUEST_TO_PROTOCOL12_UPDATE_TOPIC_RESPONSE
            = Pair.<Class<UpdateTopicDeltaRequestSerialiser>, Class<Protocol12UpdateTopicResponseSerialiser>>of(UpdateTopicDeltaRequestSerialiser.class, Protocol12UpdateTopicResponseSerialiser.class);
    /**
     * Returned for ID 116: JAVA from 14, DOTNET, JAVASCRIPT_BROWSER and C from 15, IOS from 16.
     * Its request class is the response class of ID 114.
     */
    private static final Pair<Class<SessionLockAcquisitionSerialiser>, Class<BooleanSerialiser>>
        SESSION_LOCK_ACQUISITION_TO_BOOLEAN
            = Pair.<Class<SessionLockAcquisitionSerialiser>, Class<BooleanSerialiser>>of(SessionLockAcquisitionSerialiser.class, BooleanSerialiser.class);
    /**
     * Returned for ID 26 from protocol 4 for JAVA, DOTNET or C.
     */
    private static final Pair<Class<SessionDetailsEventSerialiser>, Class<NullSerialiser>>
        SESSION_DETAILS_EVENT_TO_NULL
            = Pair.<Class<SessionDetailsEventSerialiser>, Class<NullSerialiser>>of(SessionDetailsEventSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 59 from protocol 16 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C.
     */
    private static final Pair<Class<NullSerialiser>, Class<Protocol16SecurityConfigurationSerialiser>>
        NULL_TO_PROTOCOL16_SECURITY_CONFIGURATION
            = Pair.<Class<NullSerialiser>, Class<Protocol16SecurityConfigurationSerialiser>>of(NullSerialiser.class, Protocol16SecurityConfigurationSerialiser.class);
    /**
     * Returned for ID 54 from protocol 4 for any type.
     */
    private static final Pair<Class<TopicWillParametersSerialiser>, Class<NullSerialiser>>
        TOPIC_WILL_PARAMETERS_TO_NULL
            = Pair.<Class<TopicWillParametersSerialiser>, Class<NullSerialiser>>of(TopicWillParametersSerialiser.class, NullSerialiser.class);
    /**
     * Shared by IDs 69 and 81, both from protocol 4 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C.
     */
    private static final Pair<Class<SessionPropertiesListenerRegistrationRequestSerialiser>, Class<NullSerialiser>>
        SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST_TO_NULL
            = Pair.<Class<SessionPropertiesListenerRegistrationRequestSerialiser>, Class<NullSerialiser>>of(SessionPropertiesListenerRegistrationRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 35 at protocol 12 for JAVA, JAVASCRIPT_BROWSER or IOS. At 13 and above those
     * three are all caught by the 13 tier.
     */
    private static final Pair<Class<UpdateSourceUpdateRequestSerialiser>, Class<Protocol12UpdateSourceUpdateResponseSerialiser>>
        UPDATE_SOURCE_UPDATE_REQUEST_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE
            = Pair.<Class<UpdateSourceUpdateRequestSerialiser>, Class<Protocol12UpdateSourceUpdateResponseSerialiser>>of(UpdateSourceUpdateRequestSerialiser.class, Protocol12UpdateSourceUpdateResponseSerialiser.class);
    /**
     * Returned for ID 133 from protocol 15 when the type is JAVA.
     */
    private static final Pair<Class<IntegerSerialiser>, Class<NullSerialiser>>
        INTEGER_TO_NULL
            = Pair.<Class<IntegerSerialiser>, Class<NullSerialiser>>of(IntegerSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 138 from protocol 16 for JAVA, DOTNET, JAVASCRIPT_BROWSER, C or IOS.
     */
    private static final Pair<Class<NamedTopicViewSpecificationSerialiser>, Class<CreateTopicViewResultSerialiser>>
        NAMED_TOPIC_VIEW_SPECIFICATION_TO_CREATE_TOPIC_VIEW_RESULT
            = Pair.<Class<NamedTopicViewSpecificationSerialiser>, Class<CreateTopicViewResultSerialiser>>of(NamedTopicViewSpecificationSerialiser.class, CreateTopicViewResultSerialiser.class);
    /**
     * Returned for ID 132 from protocol 15 for JAVA or JAVASCRIPT_BROWSER.
     */
    private static final Pair<Class<EntriesFetchRequestSerialiser>, Class<EntriesFetchResponseSerialiser>>
        ENTRIES_FETCH_REQUEST_TO_ENTRIES_FETCH_RESPONSE
            = Pair.<Class<EntriesFetchRequestSerialiser>, Class<EntriesFetchResponseSerialiser>>of(EntriesFetchRequestSerialiser.class, EntriesFetchResponseSerialiser.class);
    /**
     * Returned for ID 71 from protocol 4 for JAVA, DOTNET or IOS.
     */
    private static final Pair<Class<TopicEventRegistrationRequestSerialiser>, Class<NullSerialiser>>
        TOPIC_EVENT_REGISTRATION_REQUEST_TO_NULL
            = Pair.<Class<TopicEventRegistrationRequestSerialiser>, Class<NullSerialiser>>of(TopicEventRegistrationRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 31 from protocol 4 for any type.
     */
    private static final Pair<Class<UpdateSourceDeregistrationRequestSerialiser>, Class<NullSerialiser>>
        UPDATE_SOURCE_DEREGISTRATION_REQUEST_TO_NULL
            = Pair.<Class<UpdateSourceDeregistrationRequestSerialiser>, Class<NullSerialiser>>of(UpdateSourceDeregistrationRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 80 from protocol 13 for JAVA or DOTNET.
     */
    private static final Pair<Class<UpdateTopicDeltaRequestSerialiser>, Class<Protocol13UpdateTopicResponseSerialiser>>
        UPDATE_TOPIC_DELTA_REQUEST_TO_PROTOCOL13_UPDATE_TOPIC_RESPONSE
            = Pair.<Class<UpdateTopicDeltaRequestSerialiser>, Class<Protocol13UpdateTopicResponseSerialiser>>of(UpdateTopicDeltaRequestSerialiser.class, Protocol13UpdateTopicResponseSerialiser.class);
    /**
     * Returned for ID 51 from protocol 4 for JAVA, DOTNET, C or IOS.
     */
    private static final Pair<Class<RoutingSubscriptionControlRequestSerialiser>, Class<NullSerialiser>>
        ROUTING_SUBSCRIPTION_CONTROL_REQUEST_TO_NULL
            = Pair.<Class<RoutingSubscriptionControlRequestSerialiser>, Class<NullSerialiser>>of(RoutingSubscriptionControlRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 28 from protocol 4 for any type.
     */
    private static final Pair<Class<ClientSendRequestSerialiser>, Class<NullSerialiser>>
        CLIENT_SEND_REQUEST_TO_NULL
            = Pair.<Class<ClientSendRequestSerialiser>, Class<NullSerialiser>>of(ClientSendRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 114: JAVA from 14, DOTNET, JAVASCRIPT_BROWSER and C from 15, IOS from 16.
     */
    private static final Pair<Class<SessionLockRequestSerialiser>, Class<SessionLockAcquisitionSerialiser>>
        SESSION_LOCK_REQUEST_TO_SESSION_LOCK_ACQUISITION
            = Pair.<Class<SessionLockRequestSerialiser>, Class<SessionLockAcquisitionSerialiser>>of(SessionLockRequestSerialiser.class, SessionLockAcquisitionSerialiser.class);
    /**
     * Returned for ID 115: JAVA from 14, DOTNET from 15, IOS from 16. JAVASCRIPT_BROWSER and C get
     * null for that ID.
     */
    private static final Pair<Class<SessionLockRequestCancellationSerialiser>, Class<NullSerialiser>>
        SESSION_LOCK_REQUEST_CANCELLATION_TO_NULL
            = Pair.<Class<SessionLockRequestCancellationSerialiser>, Class<NullSerialiser>>of(SessionLockRequestCancellationSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 6 from protocol 4 for any type.
     */
    private static final Pair<Class<SendRequestSerialiser>, Class<NullSerialiser>>
        SEND_REQUEST_TO_NULL
            = Pair.<Class<SendRequestSerialiser>, Class<NullSerialiser>>of(SendRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for IDs 46 and 109 at protocol 13 for the types each one lists there. It is also
     * returned from 14 up for JAVASCRIPT_BROWSER, which neither ID's 14 tier includes.
     */
    private static final Pair<Class<Protocol12AddTopicRequestSerialiser>, Class<AddTopicResponseSerialiser>>
        PROTOCOL12_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE
            = Pair.<Class<Protocol12AddTopicRequestSerialiser>, Class<AddTopicResponseSerialiser>>of(Protocol12AddTopicRequestSerialiser.class, AddTopicResponseSerialiser.class);
    /**
     * Returned for ID 77 at protocol 12 for JAVA, JAVASCRIPT_BROWSER or IOS.
     */
    private static final Pair<Class<UpdateSourceSetRequestSerialiser>, Class<Protocol12UpdateSourceUpdateResponseSerialiser>>
        UPDATE_SOURCE_SET_REQUEST_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE
            = Pair.<Class<UpdateSourceSetRequestSerialiser>, Class<Protocol12UpdateSourceUpdateResponseSerialiser>>of(UpdateSourceSetRequestSerialiser.class, Protocol12UpdateSourceUpdateResponseSerialiser.class);
    /**
     * Returned for ID 79 at protocol 12 for JAVA or IOS, and from 12 up for JAVASCRIPT_BROWSER,
     * which the 13 tier omits.
     */
    private static final Pair<Class<UpdateTopicSetRequestSerialiser>, Class<Protocol12UpdateTopicResponseSerialiser>>
        UPDATE_TOPIC_SET_REQUEST_TO_PROTOCOL12_UPDATE_TOPIC_RESPONSE
            = Pair.<Class<UpdateTopicSetRequestSerialiser>, Class<Protocol12UpdateTopicResponseSerialiser>>of(UpdateTopicSetRequestSerialiser.class, Protocol12UpdateTopicResponseSerialiser.class);
    /**
     * Returned for ID 148 from protocol 16 for JAVA or JAVASCRIPT_BROWSER.
     */
    private static final Pair<Class<NullSerialiser>, Class<TopicMetricCollectorListSerialiser>>
        NULL_TO_TOPIC_METRIC_COLLECTOR_LIST
            = Pair.<Class<NullSerialiser>, Class<TopicMetricCollectorListSerialiser>>of(NullSerialiser.class, TopicMetricCollectorListSerialiser.class);
    /**
     * Returned for ID 32 from protocol 4 for any type.
     */
    private static final Pair<Class<UpdateSourceStateRequestSerialiser>, Class<NullSerialiser>>
        UPDATE_SOURCE_STATE_REQUEST_TO_NULL
            = Pair.<Class<UpdateSourceStateRequestSerialiser>, Class<NullSerialiser>>of(UpdateSourceStateRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 118, from 15 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C and from 16 for IOS.
     */
    private static final Pair<Class<SetTopicRequestSerialiser>, Class<NullSerialiser>>
        SET_TOPIC_REQUEST_TO_NULL
            = Pair.<Class<SetTopicRequestSerialiser>, Class<NullSerialiser>>of(SetTopicRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 85 from protocol 12 for any type.
     */
    private static final Pair<Class<MessagingSendRequestSerialiser>, Class<MessagingResponseSerialiser>>
        MESSAGING_SEND_REQUEST_TO_MESSAGING_RESPONSE
            = Pair.<Class<MessagingSendRequestSerialiser>, Class<MessagingResponseSerialiser>>of(MessagingSendRequestSerialiser.class, MessagingResponseSerialiser.class);
    /**
     * Returned for ID 41 from protocol 14 for JAVA, DOTNET, JAVASCRIPT_BROWSER or IOS. C at 14 and
     * above gets the Protocol12 details pair.
     */
    private static final Pair<Class<GetTopicDetailsRequestSerialiser>, Class<Protocol14TopicDetailsSerialiser>>
        GET_TOPIC_DETAILS_REQUEST_TO_PROTOCOL14_TOPIC_DETAILS
            = Pair.<Class<GetTopicDetailsRequestSerialiser>, Class<Protocol14TopicDetailsSerialiser>>of(GetTopicDetailsRequestSerialiser.class, Protocol14TopicDetailsSerialiser.class);
    /**
     * Returned for ID 144 from protocol 16 for JAVA, DOTNET, JAVASCRIPT_BROWSER, C or IOS.
     */
    private static final Pair<Class<StringSerialiser>, Class<ListPathPermissionsResultSerialiser>>
        STRING_TO_LIST_PATH_PERMISSIONS_RESULT
            = Pair.<Class<StringSerialiser>, Class<ListPathPermissionsResultSerialiser>>of(StringSerialiser.class, ListPathPermissionsResultSerialiser.class);
    /**
     * Returned for ID 23 from protocol 4 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C.
     */
    private static final Pair<Class<AuthenticationControlRegistrationParametersSerialiser>, Class<NullSerialiser>>
        AUTHENTICATION_CONTROL_REGISTRATION_PARAMETERS_TO_NULL
            = Pair.<Class<AuthenticationControlRegistrationParametersSerialiser>, Class<NullSerialiser>>of(AuthenticationControlRegistrationParametersSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 16 from protocol 4 for JAVA or DOTNET.
     */
    private static final Pair<Class<ThrottleClientQueueRequestSerialiser>, Class<NullSerialiser>>
        THROTTLE_CLIENT_QUEUE_REQUEST_TO_NULL
            = Pair.<Class<ThrottleClientQueueRequestSerialiser>, Class<NullSerialiser>>of(ThrottleClientQueueRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 78 at protocol 12 for JAVA, JAVASCRIPT_BROWSER or IOS.
     */
    private static final Pair<Class<UpdateSourceDeltaRequestSerialiser>, Class<Protocol12UpdateSourceUpdateResponseSerialiser>>
        UPDATE_SOURCE_DELTA_REQUEST_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE
            = Pair.<Class<UpdateSourceDeltaRequestSerialiser>, Class<Protocol12UpdateSourceUpdateResponseSerialiser>>of(UpdateSourceDeltaRequestSerialiser.class, Protocol12UpdateSourceUpdateResponseSerialiser.class);
    /**
     * Fallback of ID 35 from protocol 4 with no type check. Every type gets it below 12, DOTNET
     * gets it at 12, and C gets it at every protocol.
     */
    private static final Pair<Class<UpdateSourceUpdateRequestSerialiser>, Class<Protocol5UpdateSourceUpdateResponseSerialiser>>
        UPDATE_SOURCE_UPDATE_REQUEST_TO_PROTOCOL5_UPDATE_SOURCE_UPDATE_RESPONSE
            = Pair.<Class<UpdateSourceUpdateRequestSerialiser>, Class<Protocol5UpdateSourceUpdateResponseSerialiser>>of(UpdateSourceUpdateRequestSerialiser.class, Protocol5UpdateSourceUpdateResponseSerialiser.class);
    /**
     * Returned for ID 82 at protocols 4 to 15 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C. IOS is
     * listed in neither tier of ID 82.
     */
    private static final Pair<Class<Protocol15SessionPropertiesEventBatchSerialiser>, Class<NullSerialiser>>
        PROTOCOL15_SESSION_PROPERTIES_EVENT_BATCH_TO_NULL
            = Pair.<Class<Protocol15SessionPropertiesEventBatchSerialiser>, Class<NullSerialiser>>of(Protocol15SessionPropertiesEventBatchSerialiser.class, NullSerialiser.class);
    /**
     * Returned at protocol 12 for ID 46 with JAVA, JAVASCRIPT_BROWSER, C or IOS, and for ID 109
     * with JAVA, JAVASCRIPT_BROWSER or IOS.
     */
    private static final Pair<Class<Protocol12AddTopicRequestSerialiser>, Class<Protocol12AddTopicResponseSerialiser>>
        PROTOCOL12_ADD_TOPIC_REQUEST_TO_PROTOCOL12_ADD_TOPIC_RESPONSE
            = Pair.<Class<Protocol12AddTopicRequestSerialiser>, Class<Protocol12AddTopicResponseSerialiser>>of(Protocol12AddTopicRequestSerialiser.class, Protocol12AddTopicResponseSerialiser.class);
    /**
     * Returned for ID 30 from protocol 4 for any type.
     */
    private static final Pair<Class<UpdateSourceRegistrationRequestSerialiser>, Class<UpdateSourceStateSerialiser>>
        UPDATE_SOURCE_REGISTRATION_REQUEST_TO_UPDATE_SOURCE_STATE
            = Pair.<Class<UpdateSourceRegistrationRequestSerialiser>, Class<UpdateSourceStateSerialiser>>of(UpdateSourceRegistrationRequestSerialiser.class, UpdateSourceStateSerialiser.class);
    /**
     * Returned for ID 84 from protocol 12 for any type. Protocols 4 to 11 get null.
     */
    private static final Pair<Class<RangeQueryRequestSerialiser>, Class<RangeQueryResultSerialiser>>
        RANGE_QUERY_REQUEST_TO_RANGE_QUERY_RESULT
            = Pair.<Class<RangeQueryRequestSerialiser>, Class<RangeQueryResultSerialiser>>of(RangeQueryRequestSerialiser.class, RangeQueryResultSerialiser.class);
    /**
     * Returned for ID 106: C from 16, DOTNET and JAVASCRIPT_BROWSER from 13, JAVA from 12.
     */
    private static final Pair<Class<SetSessionPropertiesFilterRequestSerialiser>, Class<NullSerialiser>>
        SET_SESSION_PROPERTIES_FILTER_REQUEST_TO_NULL
            = Pair.<Class<SetSessionPropertiesFilterRequestSerialiser>, Class<NullSerialiser>>of(SetSessionPropertiesFilterRequestSerialiser.class, NullSerialiser.class);
    /**
     * Fallback for IDs 46 and 109 from protocol 4 with no type check. For ID 109 this includes C
     * at every protocol, because C appears in none of ID 109's upper tiers.
     */
    private static final Pair<Class<Protocol5AddTopicRequestSerialiser>, Class<Protocol5AddTopicResponseSerialiser>>
        PROTOCOL5_ADD_TOPIC_REQUEST_TO_PROTOCOL5_ADD_TOPIC_RESPONSE
            = Pair.<Class<Protocol5AddTopicRequestSerialiser>, Class<Protocol5AddTopicResponseSerialiser>>of(Protocol5AddTopicRequestSerialiser.class, Protocol5AddTopicResponseSerialiser.class);
    /**
     * Returned for ID 42 for JAVA, C and IOS at protocols 9 to 13, for DOTNET at 13, and for
     * JAVASCRIPT_BROWSER at every protocol from 9.
     */
    private static final Pair<Class<Protocol9UnsubscriptionNotificationSerialiser>, Class<NullSerialiser>>
        PROTOCOL9_UNSUBSCRIPTION_NOTIFICATION_TO_NULL
            = Pair.<Class<Protocol9UnsubscriptionNotificationSerialiser>, Class<NullSerialiser>>of(Protocol9UnsubscriptionNotificationSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 22 from protocol 4 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C.
     */
    private static final Pair<Class<AuthenticationControlRegistrationRequestSerialiser>, Class<NullSerialiser>>
        AUTHENTICATION_CONTROL_REGISTRATION_REQUEST_TO_NULL
            = Pair.<Class<AuthenticationControlRegistrationRequestSerialiser>, Class<NullSerialiser>>of(AuthenticationControlRegistrationRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 41 from protocol 12 for any type the 14 tier misses. Examples are C at 12
     * and above, and the listed types at 12 and 13.
     */
    private static final Pair<Class<GetTopicDetailsRequestSerialiser>, Class<Protocol12TopicDetailsSerialiser>>
        GET_TOPIC_DETAILS_REQUEST_TO_PROTOCOL12_TOPIC_DETAILS
            = Pair.<Class<GetTopicDetailsRequestSerialiser>, Class<Protocol12TopicDetailsSerialiser>>of(GetTopicDetailsRequestSerialiser.class, Protocol12TopicDetailsSerialiser.class);
    /**
     * Returned for ID 117 at protocol 15 for JAVA, DOTNET, JAVASCRIPT_BROWSER, C or IOS, and at 16
     * and above for IOS.
     */
    private static final Pair<Class<Protocol15FetchQuerySerialiser>, Class<FetchQueryResultSerialiser>>
        PROTOCOL15_FETCH_QUERY_TO_FETCH_QUERY_RESULT
            = Pair.<Class<Protocol15FetchQuerySerialiser>, Class<FetchQueryResultSerialiser>>of(Protocol15FetchQuerySerialiser.class, FetchQueryResultSerialiser.class);
    /**
     * Returned for ID 122, from 15 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C and from 16 for IOS.
     */
    private static final Pair<Class<AddAndSetTopicRequestSerialiser>, Class<AddTopicResultSerialiser>>
        ADD_AND_SET_TOPIC_REQUEST_TO_ADD_TOPIC_RESULT
            = Pair.<Class<AddAndSetTopicRequestSerialiser>, Class<AddTopicResultSerialiser>>of(AddAndSetTopicRequestSerialiser.class, AddTopicResultSerialiser.class);
    /**
     * Returned for ID 78 from protocol 13 for JAVA, DOTNET, JAVASCRIPT_BROWSER, C or IOS.
     */
    private static final Pair<Class<UpdateSourceDeltaRequestSerialiser>, Class<Protocol13UpdateSourceUpdateResponseSerialiser>>
        UPDATE_SOURCE_DELTA_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE
            = Pair.<Class<UpdateSourceDeltaRequestSerialiser>, Class<Protocol13UpdateSourceUpdateResponseSerialiser>>of(UpdateSourceDeltaRequestSerialiser.class, Protocol13UpdateSourceUpdateResponseSerialiser.class);
    /**
     * Fallback of ID 79 from protocol 4 with no type check. C gets it at every protocol and DOTNET
     * gets it at 12.
     */
    private static final Pair<Class<UpdateTopicSetRequestSerialiser>, Class<Protocol5UpdateTopicResponseSerialiser>>
        UPDATE_TOPIC_SET_REQUEST_TO_PROTOCOL5_UPDATE_TOPIC_RESPONSE
            = Pair.<Class<UpdateTopicSetRequestSerialiser>, Class<Protocol5UpdateTopicResponseSerialiser>>of(UpdateTopicSetRequestSerialiser.class, Protocol5UpdateTopicResponseSerialiser.class);
    /**
     * Used by ID 63 from protocol 4 for any type. It is also used by ID 97 with staggered starts:
     * JAVA, JAVASCRIPT_BROWSER and IOS from 12, DOTNET from 13, C from 15.
     */
    private static final Pair<Class<MessageReceiverControlRegistrationRequestSerialiser>, Class<NullSerialiser>>
        MESSAGE_RECEIVER_CONTROL_REGISTRATION_REQUEST_TO_NULL
            = Pair.<Class<MessageReceiverControlRegistrationRequestSerialiser>, Class<NullSerialiser>>of(MessageReceiverControlRegistrationRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 49 from protocol 4 when the type is JAVA.
     */
    private static final Pair<Class<MissingTopicPropagationRequestSerialiser>, Class<BooleanSerialiser>>
        MISSING_TOPIC_PROPAGATION_REQUEST_TO_BOOLEAN
            = Pair.<Class<MissingTopicPropagationRequestSerialiser>, Class<BooleanSerialiser>>of(MissingTopicPropagationRequestSerialiser.class, BooleanSerialiser.class);
    /**
     * Lowest tier of ID 40, returned at protocols 4 to 11 for any type.
     */
    private static final Pair<Class<Protocol5TopicDetailsInfoSerialiser>, Class<NullSerialiser>>
        PROTOCOL5_TOPIC_DETAILS_INFO_TO_NULL
            = Pair.<Class<Protocol5TopicDetailsInfoSerialiser>, Class<NullSerialiser>>of(Protocol5TopicDetailsInfoSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 134 from protocol 16 when the type is JAVA.
     */
    private static final Pair<Class<SerialisableObjectSerialiser>, Class<NullSerialiser>>
        SERIALISABLE_OBJECT_TO_NULL
            = Pair.<Class<SerialisableObjectSerialiser>, Class<NullSerialiser>>of(SerialisableObjectSerialiser.class, NullSerialiser.class);
    /**
     * Used by ID 64 from protocol 4 for any type, and by ID 98 with JAVA, JAVASCRIPT_BROWSER and
     * IOS from 12, DOTNET from 13 and C from 14.
     */
    private static final Pair<Class<MessageReceiverControlRegistrationParametersSerialiser>, Class<NullSerialiser>>
        MESSAGE_RECEIVER_CONTROL_REGISTRATION_PARAMETERS_TO_NULL
            = Pair.<Class<MessageReceiverControlRegistrationParametersSerialiser>, Class<NullSerialiser>>of(MessageReceiverControlRegistrationParametersSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 68 from protocol 4 for JAVA, DOTNET or C.
     */
    private static final Pair<Class<SetTopicDetailsLevelRequestSerialiser>, Class<NullSerialiser>>
        SET_TOPIC_DETAILS_LEVEL_REQUEST_TO_NULL
            = Pair.<Class<SetTopicDetailsLevelRequestSerialiser>, Class<NullSerialiser>>of(SetTopicDetailsLevelRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 77 from protocol 13 for JAVA, DOTNET, JAVASCRIPT_BROWSER, C or IOS.
     */
    private static final Pair<Class<UpdateSourceSetRequestSerialiser>, Class<Protocol13UpdateSourceUpdateResponseSerialiser>>
        UPDATE_SOURCE_SET_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE
            = Pair.<Class<UpdateSourceSetRequestSerialiser>, Class<Protocol13UpdateSourceUpdateResponseSerialiser>>of(UpdateSourceSetRequestSerialiser.class, Protocol13UpdateSourceUpdateResponseSerialiser.class);
    /**
     * Returned for ID 50 from protocol 4 for any type. Unlike ID 49, which uses a different
     * request class with the same BooleanSerialiser response, ID 50 has no type restriction.
     */
    private static final Pair<Class<MissingTopicRequestSerialiser>, Class<BooleanSerialiser>>
        MISSING_TOPIC_REQUEST_TO_BOOLEAN
            = Pair.<Class<MissingTopicRequestSerialiser>, Class<BooleanSerialiser>>of(MissingTopicRequestSerialiser.class, BooleanSerialiser.class);
    /**
     * The most shared constant. IDs 3 and 4 return it from protocol 4 for any type, IDs 136 and
     * 147 from 16 for JAVA or JAVASCRIPT_BROWSER, and ID 139 from 16 for all five named types.
     */
    private static final Pair<Class<StringSerialiser>, Class<NullSerialiser>>
        STRING_TO_NULL
            = Pair.<Class<StringSerialiser>, Class<NullSerialiser>>of(StringSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 137 from protocol 16 for JAVA or JAVASCRIPT_BROWSER.
     */
    private static final Pair<Class<NullSerialiser>, Class<SessionMetricCollectorListSerialiser>>
        NULL_TO_SESSION_METRIC_COLLECTOR_LIST
            = Pair.<Class<NullSerialiser>, Class<SessionMetricCollectorListSerialiser>>of(NullSerialiser.class, SessionMetricCollectorListSerialiser.class);
    /**
     * Returned for ID 146 from protocol 16 for JAVA or JAVASCRIPT_BROWSER.
     */
    private static final Pair<Class<TopicMetricCollectorSerialiser>, Class<NullSerialiser>>
        TOPIC_METRIC_COLLECTOR_TO_NULL
            = Pair.<Class<TopicMetricCollectorSerialiser>, Class<NullSerialiser>>of(TopicMetricCollectorSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 87 from 14 for JAVA, DOTNET, C or IOS, and for ID 107 from 14 for JAVA.
     */
    private static final Pair<Class<Protocol14TopicSpecificationInfoSerialiser>, Class<NullSerialiser>>
        PROTOCOL14_TOPIC_SPECIFICATION_INFO_TO_NULL
            = Pair.<Class<Protocol14TopicSpecificationInfoSerialiser>, Class<NullSerialiser>>of(Protocol14TopicSpecificationInfoSerialiser.class, NullSerialiser.class);
    /**
     * Fallback of ID 111 from protocol 4. It covers every type below 12, DOTNET and C at 12, and
     * any other type at 12 outside the listed ones.
     */
    private static final Pair<Class<UpdateSourceDeltaRequestWithPartitionContextSerialiser>, Class<Protocol5UpdateSourceUpdateResponseSerialiser>>
        UPDATE_SOURCE_DELTA_REQUEST_WITH_PARTITION_CONTEXT_TO_PROTOCOL5_UPDATE_SOURCE_UPDATE_RESPONSE
            = Pair.<Class<UpdateSourceDeltaRequestWithPartitionContextSerialiser>, Class<Protocol5UpdateSourceUpdateResponseSerialiser>>of(UpdateSourceDeltaRequestWithPartitionContextSerialiser.class, Protocol5UpdateSourceUpdateResponseSerialiser.class);
    /**
     * Returned for ID 123, from 15 for JAVA, DOTNET or C and from 16 for JAVASCRIPT_BROWSER.
     */
    private static final Pair<Class<ChangeAuthorisationRolesRequestSerialiser>, Class<NullSerialiser>>
        CHANGE_AUTHORISATION_ROLES_REQUEST_TO_NULL
            = Pair.<Class<ChangeAuthorisationRolesRequestSerialiser>, Class<NullSerialiser>>of(ChangeAuthorisationRolesRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 124, from 15 for JAVA, DOTNET or C and from 16 for JAVASCRIPT_BROWSER. Its
     * response class is the same one ID 29 uses.
     */
    private static final Pair<Class<ChangeAuthorisationRolesFilterRequestSerialiser>, Class<CountOrParserErrorsSerialiser>>
        CHANGE_AUTHORISATION_ROLES_FILTER_REQUEST_TO_COUNT_OR_PARSER_ERRORS
            = Pair.<Class<ChangeAuthorisationRolesFilterRequestSerialiser>, Class<CountOrParserErrorsSerialiser>>of(ChangeAuthorisationRolesFilterRequestSerialiser.class, CountOrParserErrorsSerialiser.class);
    /**
     * Returned for ID 99 from protocol 12 for any type. It shares
     * TimeSeriesUpdateResponseSerialiser with ID 100.
     */
    private static final Pair<Class<TimeSeriesAppendRequestSerialiser>, Class<TimeSeriesUpdateResponseSerialiser>>
        TIME_SERIES_APPEND_REQUEST_TO_TIME_SERIES_UPDATE_RESPONSE
            = Pair.<Class<TimeSeriesAppendRequestSerialiser>, Class<TimeSeriesUpdateResponseSerialiser>>of(TimeSeriesAppendRequestSerialiser.class, TimeSeriesUpdateResponseSerialiser.class);
    /**
     * Returned for ID 40 from protocol 12 for any type outside the 14 tier. It covers
     * JAVASCRIPT_BROWSER and IOS at 12 and above, and JAVA, DOTNET and C at 12 and 13.
     */
    private static final Pair<Class<Protocol12TopicDetailsInfoSerialiser>, Class<NullSerialiser>>
        PROTOCOL12_TOPIC_DETAILS_INFO_TO_NULL
            = Pair.<Class<Protocol12TopicDetailsInfoSerialiser>, Class<NullSerialiser>>of(Protocol12TopicDetailsInfoSerialiser.class, NullSerialiser.class);
    /**
     * Shared by IDs 47 and 83, both from protocol 4 for any type.
     */
    private static final Pair<Class<RemoveTopicsRequestSerialiser>, Class<NullSerialiser>>
        REMOVE_TOPICS_REQUEST_TO_NULL
            = Pair.<Class<RemoveTopicsRequestSerialiser>, Class<NullSerialiser>>of(RemoveTopicsRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 100 from protocol 12 for any type.
     */
    private static final Pair<Class<TimeSeriesEditRequestSerialiser>, Class<TimeSeriesUpdateResponseSerialiser>>
        TIME_SERIES_EDIT_REQUEST_TO_TIME_SERIES_UPDATE_RESPONSE
            = Pair.<Class<TimeSeriesEditRequestSerialiser>, Class<TimeSeriesUpdateResponseSerialiser>>of(TimeSeriesEditRequestSerialiser.class, TimeSeriesUpdateResponseSerialiser.class);
    /**
     * Returned for ID 142 from protocol 16 for JAVA or JAVASCRIPT_BROWSER.
     */
    private static final Pair<Class<NullSerialiser>, Class<ServerMetricsSerialiser>>
        NULL_TO_SERVER_METRICS
            = Pair.<Class<NullSerialiser>, Class<ServerMetricsSerialiser>>of(NullSerialiser.class, ServerMetricsSerialiser.class);
    /**
     * Returned for ID 104 from protocol 12 when the type is JAVA.
     */
    private static final Pair<Class<PartitionEventSerialiser>, Class<NullSerialiser>>
        PARTITION_EVENT_TO_NULL
            = Pair.<Class<PartitionEventSerialiser>, Class<NullSerialiser>>of(PartitionEventSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 125, from 15 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C and from 16 for IOS.
     */
    private static final Pair<Class<CreateUpdateStreamRequestSerialiser>, Class<UpdateStreamIdSerialiser>>
        CREATE_UPDATE_STREAM_REQUEST_TO_UPDATE_STREAM_ID
            = Pair.<Class<CreateUpdateStreamRequestSerialiser>, Class<UpdateStreamIdSerialiser>>of(CreateUpdateStreamRequestSerialiser.class, UpdateStreamIdSerialiser.class);
    /**
     * Returned for ID 17 from protocol 4 for JAVA, DOTNET or C.
     */
    private static final Pair<Class<GetSessionDetailsRequestSerialiser>, Class<SessionDetailsSerialiser>>
        GET_SESSION_DETAILS_REQUEST_TO_SESSION_DETAILS
            = Pair.<Class<GetSessionDetailsRequestSerialiser>, Class<SessionDetailsSerialiser>>of(GetSessionDetailsRequestSerialiser.class, SessionDetailsSerialiser.class);
    /**
     * Returned for ID 121, from 15 for JAVA, DOTNET or C and from 16 for JAVASCRIPT_BROWSER.
     */
    private static final Pair<Class<AuthenticatorRegistrationParametersSerialiser>, Class<NullSerialiser>>
        AUTHENTICATOR_REGISTRATION_PARAMETERS_TO_NULL
            = Pair.<Class<AuthenticatorRegistrationParametersSerialiser>, Class<NullSerialiser>>of(AuthenticatorRegistrationParametersSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 20 from protocol 4 for any type.
     */
    private static final Pair<Class<TopicControlRegistrationRequestSerialiser>, Class<NullSerialiser>>
        TOPIC_CONTROL_REGISTRATION_REQUEST_TO_NULL
            = Pair.<Class<TopicControlRegistrationRequestSerialiser>, Class<NullSerialiser>>of(TopicControlRegistrationRequestSerialiser.class, NullSerialiser.class);
    /**
     * Shared by IDs 94 and 95, both from protocol 12 for any type.
     */
    private static final Pair<Class<TopicNotificationSelectionSerialiser>, Class<NullSerialiser>>
        TOPIC_NOTIFICATION_SELECTION_TO_NULL
            = Pair.<Class<TopicNotificationSelectionSerialiser>, Class<NullSerialiser>>of(TopicNotificationSelectionSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 35 from protocol 13 for JAVA, DOTNET, JAVASCRIPT_BROWSER or IOS. C is not
     * listed.
     */
    private static final Pair<Class<UpdateSourceUpdateRequestSerialiser>, Class<Protocol13UpdateSourceUpdateResponseSerialiser>>
        UPDATE_SOURCE_UPDATE_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE
            = Pair.<Class<UpdateSourceUpdateRequestSerialiser>, Class<Protocol13UpdateSourceUpdateResponseSerialiser>>of(UpdateSourceUpdateRequestSerialiser.class, Protocol13UpdateSourceUpdateResponseSerialiser.class);
    /**
     * Returned for ID 103: C from 15, DOTNET and IOS from 13, JAVA and JAVASCRIPT_BROWSER from 12.
     */
    private static final Pair<Class<FilterResponseSerialiser>, Class<NullSerialiser>>
        FILTER_RESPONSE_TO_NULL
            = Pair.<Class<FilterResponseSerialiser>, Class<NullSerialiser>>of(FilterResponseSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 127, from 15 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C and from 16 for IOS.
     */
    private static final Pair<Class<UpdateStreamIdSerialiser>, Class<NullSerialiser>>
        UPDATE_STREAM_ID_TO_NULL
            = Pair.<Class<UpdateStreamIdSerialiser>, Class<NullSerialiser>>of(UpdateStreamIdSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 105: C from 16, DOTNET and JAVASCRIPT_BROWSER from 13, JAVA from 12. IOS
     * never gets it.
     */
    private static final Pair<Class<SetSessionPropertiesRequestSerialiser>, Class<SetSessionPropertiesResultSerialiser>>
        SET_SESSION_PROPERTIES_REQUEST_TO_SET_SESSION_PROPERTIES_RESULT
            = Pair.<Class<SetSessionPropertiesRequestSerialiser>, Class<SetSessionPropertiesResultSerialiser>>of(SetSessionPropertiesRequestSerialiser.class, SetSessionPropertiesResultSerialiser.class);
    /**
     * Returned for ID 119, from 15 for JAVA, DOTNET or C and from 16 for JAVASCRIPT_BROWSER.
     */
    private static final Pair<Class<AuthenticatorRegistrationRequestSerialiser>, Class<NullSerialiser>>
        AUTHENTICATOR_REGISTRATION_REQUEST_TO_NULL
            = Pair.<Class<AuthenticatorRegistrationRequestSerialiser>, Class<NullSerialiser>>of(AuthenticatorRegistrationRequestSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 52 from protocol 4 for JAVA, DOTNET, C or IOS.
     */
    private static final Pair<Class<RoutingSubscriptionResponseSerialiser>, Class<BooleanSerialiser>>
        ROUTING_SUBSCRIPTION_RESPONSE_TO_BOOLEAN
            = Pair.<Class<RoutingSubscriptionResponseSerialiser>, Class<BooleanSerialiser>>of(RoutingSubscriptionResponseSerialiser.class, BooleanSerialiser.class);
    /**
     * Returned for ID 135 from protocol 16 for JAVA or JAVASCRIPT_BROWSER. It shares
     * ErrorReportListSerialiser with the security script entries of IDs 58 and 60.
     */
    private static final Pair<Class<SessionMetricCollectorSerialiser>, Class<ErrorReportListSerialiser>>
        SESSION_METRIC_COLLECTOR_TO_ERROR_REPORT_LIST
            = Pair.<Class<SessionMetricCollectorSerialiser>, Class<ErrorReportListSerialiser>>of(SessionMetricCollectorSerialiser.class, ErrorReportListSerialiser.class);
    /**
     * Returned for ID 70 from protocol 4 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C.
     */
    private static final Pair<Class<SessionPropertiesEventSerialiser>, Class<NullSerialiser>>
        SESSION_PROPERTIES_EVENT_TO_NULL
            = Pair.<Class<SessionPropertiesEventSerialiser>, Class<NullSerialiser>>of(SessionPropertiesEventSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 21 from protocol 4 for any type.
     */
    private static final Pair<Class<TopicControlRegistrationParametersSerialiser>, Class<NullSerialiser>>
        TOPIC_CONTROL_REGISTRATION_PARAMETERS_TO_NULL
            = Pair.<Class<TopicControlRegistrationParametersSerialiser>, Class<NullSerialiser>>of(TopicControlRegistrationParametersSerialiser.class, NullSerialiser.class);
    /**
     * Returned for ID 61 from protocol 13 for JAVA, DOTNET or IOS.
     */
    private static final Pair<Class<UpdateTopicRequestSerialiser>, Class<Protocol13UpdateTopicResponseSerialiser>>
        UPDATE_TOPIC_REQUEST_TO_PROTOCOL13_UPDATE_TOPIC_RESPONSE
            = Pair.<Class<UpdateTopicRequestSerialiser>, Class<Protocol13UpdateTopicResponseSerialiser>>of(UpdateTopicRequestSerialiser.class, Protocol13UpdateTopicResponseSerialiser.class);
    /**
     * Shared by IDs 55 and 56, both from protocol 4 with no type check. Both IDs get the same
     * instance.
     */
    private static final Pair<Class<PingRequestSerialiser>, Class<PingResponseSerialiser>>
        PING_REQUEST_TO_PING_RESPONSE
            = Pair.<Class<PingRequestSerialiser>, Class<PingResponseSerialiser>>of(PingRequestSerialiser.class, PingResponseSerialiser.class);
    /**
     * Returned for ID 57 from protocol 4 for JAVA, DOTNET, JAVASCRIPT_BROWSER or C.
     */
    private static final Pair<Class<NullSerialiser>, Class<SystemAuthenticationConfigurationSerialiser>>
        NULL_TO_SYSTEM_AUTHENTICATION_CONFIGURATION
            = Pair.<Class<NullSerialiser>, Class<SystemAuthenticationConfigurationSerialiser>>of(NullSerialiser.class, SystemAuthenticationConfigurationSerialiser.class);
    /**
     * Returned for ID 88 from protocol 12 for any type.
     */
    private static final Pair<Class<MessagingClientForwardSendRequestSerialiser>, Class<MessagingResponseSerialiser>>
        MESSAGING_CLIENT_FORWARD_SEND_REQUEST_TO_MESSAGING_RESPONSE
            = Pair.<Class<MessagingClientForwardSendRequestSerialiser>, Class<MessagingResponseSerialiser>>of(MessagingClientForwardSendRequestSerialiser.class, MessagingResponseSerialiser.class);

    /**
     * Tries each protocol tier for the ID from the highest threshold down and returns at the first
     * match. No case returns anything below protocol 4, so a protocol under 4 gives null for every
     * ID. An ID with no case, such as 1, 7 or 27, also ends at the final return null. The return
     * type is raw Pair so one method can serve every generic binding of the public overloads.
     */
    private Pair serialisers(int id, ClientSummary.ClientType type, int protocol) {
        switch(id) {
            // For a case with one threshold and no type switch, every client type gets the pair
            // from that protocol up, including a null type, which is never dereferenced on this
            // path.
            case 2:
                if (protocol >= 4) {
                    return FETCH_REQUEST_TO_NULL;
                }
                // Breaking out of the outer switch leads straight to the final return null, so a
                // protocol below the threshold yields no serialisers for this ID.
                break;
            // IDs 3 and 4 return the same STRING_TO_NULL instance under the same rule. The same
            // object is also returned for IDs 136, 139 and 147 at protocol 16.
            case 3:
                if (protocol >= 4) {
                    return STRING_TO_NULL;
                }
                break;
            case 4:
                if (protocol >= 4) {
                    return STRING_TO_NULL;
                }
                break;
            case 5:
                if (protocol >= 4) {
                    return CHANGE_PRINCIPAL_REQUEST_TO_BOOLEAN;
                }
                break;
            // From protocol 4 up, any type resolves ID 6 without a type check.
            case 6:
                if (protocol >= 4) {
                    return SEND_REQUEST_TO_NULL;
                }
                break;
            // IDs 10 and 11 resolve to the same constant with identical conditions, so both IDs
            // share one wire format for every type.
            case 10:
                if (protocol >= 4) {
                    return SUBSCRIPTION_REQUEST_TO_NULL;
                }
                break;
            case 11:
                if (protocol >= 4) {
                    return SUBSCRIPTION_REQUEST_TO_NULL;
                }
                break;
            // Example: JAVASCRIPT_BROWSER at protocol 16 passes the threshold but matches no inner
            // case. It leaves the switch without returning, reaches break and gets null, so
            // hasSerialisersFor reports false.
            case 13:
                if (protocol >= 4) {
                    // Switching on a null enum throws NullPointerException in Java, so a null type
                    // fails here instead of yielding null. The inner switch has no default, so an
                    // unlisted type simply leaves it.
                    switch(type) {
                        case JAVA:
                            return QUEUE_EVENT_REQUEST_TO_NULL;
                        case DOTNET:
                            return QUEUE_EVENT_REQUEST_TO_NULL;
                    }
                }
                break;
            // Traces: JAVA at 12 returns the newer close request pair. C at 12 is not in the 12
            // tier, falls through to the 4 tier and gets the Protocol5 variant. IOS gets null at
            // every protocol.
            case 14:
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return CLOSE_CLIENT_REQUEST_TO_NULL;
                        case DOTNET:
                            return CLOSE_CLIENT_REQUEST_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return CLOSE_CLIENT_REQUEST_TO_NULL;
                    }
                }
                // This tier runs for protocols 4 to 11, and also at 12 and above for any type the
                // tier above did not list. That is why C keeps the Protocol5 request class here.
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL5_CLOSE_CLIENT_REQUEST_TO_NULL;
                        case DOTNET:
                            return PROTOCOL5_CLOSE_CLIENT_REQUEST_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return PROTOCOL5_CLOSE_CLIENT_REQUEST_TO_NULL;
                        case C:
                            return PROTOCOL5_CLOSE_CLIENT_REQUEST_TO_NULL;
                    }
                }
                break;
            // Only JAVA and DOTNET resolve ID 15; every other type gets null even at protocol 16.
            case 15:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return SET_CLIENT_QUEUE_CONFLATION_REQUEST_TO_NULL;
                        case DOTNET:
                            return SET_CLIENT_QUEUE_CONFLATION_REQUEST_TO_NULL;
                    }
                }
                break;
            // Same type rule as ID 15: JAVA or DOTNET from protocol 4, null otherwise.
            case 16:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return THROTTLE_CLIENT_QUEUE_REQUEST_TO_NULL;
                        case DOTNET:
                            return THROTTLE_CLIENT_QUEUE_REQUEST_TO_NULL;
                    }
                }
                break;
            // JAVASCRIPT_BROWSER and IOS are not listed, so ID 17 gives them null at every
            // protocol.
            case 17:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return GET_SESSION_DETAILS_REQUEST_TO_SESSION_DETAILS;
                        case DOTNET:
                            return GET_SESSION_DETAILS_REQUEST_TO_SESSION_DETAILS;
                        case C:
                            return GET_SESSION_DETAILS_REQUEST_TO_SESSION_DETAILS;
                    }
                }
                break;
            // IDs 18 and 19 list JAVA, DOTNET and JAVASCRIPT_BROWSER. C and IOS get null.
            case 18:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return CONTROL_REGISTRATION_REQUEST_IMPL_TO_NULL;
                        case DOTNET:
                            return CONTROL_REGISTRATION_REQUEST_IMPL_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return CONTROL_REGISTRATION_REQUEST_IMPL_TO_NULL;
                    }
                }
                break;
            case 19:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                        case DOTNET:
                            return CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                    }
                }
                break;
            // IDs 20 and 21 have no type check, so any type including C and IOS resolves from
            // protocol 4.
            case 20:
                if (protocol >= 4) {
                    return TOPIC_CONTROL_REGISTRATION_REQUEST_TO_NULL;
                }
                break;
            case 21:
                if (protocol >= 4) {
                    return TOPIC_CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                }
                break;
            // IDs 22, 23 and 24 list the four types JAVA, DOTNET, JAVASCRIPT_BROWSER and C. IOS
            // gets null for all three.
            case 22:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return AUTHENTICATION_CONTROL_REGISTRATION_REQUEST_TO_NULL;
                        case DOTNET:
                            return AUTHENTICATION_CONTROL_REGISTRATION_REQUEST_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return AUTHENTICATION_CONTROL_REGISTRATION_REQUEST_TO_NULL;
                        case C:
                            return AUTHENTICATION_CONTROL_REGISTRATION_REQUEST_TO_NULL;
                    }
                }
                break;
            case 23:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return AUTHENTICATION_CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                        case DOTNET:
                            return AUTHENTICATION_CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return AUTHENTICATION_CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                        case C:
                            return AUTHENTICATION_CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                    }
                }
                break;
            case 24:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return AUTHENTICATION_REQUEST_TO_AUTHENTICATION_RESPONSE;
                        case DOTNET:
                            return AUTHENTICATION_REQUEST_TO_AUTHENTICATION_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return AUTHENTICATION_REQUEST_TO_AUTHENTICATION_RESPONSE;
                        case C:
                            return AUTHENTICATION_REQUEST_TO_AUTHENTICATION_RESPONSE;
                    }
                }
                break;
            // IDs 25 and 26 list JAVA, DOTNET and C, leaving JAVASCRIPT_BROWSER and IOS with null.
            case 25:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return SESSION_LISTENER_REGISTRATION_REQUEST_TO_NULL;
                        case DOTNET:
                            return SESSION_LISTENER_REGISTRATION_REQUEST_TO_NULL;
                        case C:
                            return SESSION_LISTENER_REGISTRATION_REQUEST_TO_NULL;
                    }
                }
                break;
            case 26:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return SESSION_DETAILS_EVENT_TO_NULL;
                        case DOTNET:
                            return SESSION_DETAILS_EVENT_TO_NULL;
                        case C:
                            return SESSION_DETAILS_EVENT_TO_NULL;
                    }
                }
                break;
            // IDs 28 through 32 have a single threshold of 4 and no type check.
            case 28:
                if (protocol >= 4) {
                    return CLIENT_SEND_REQUEST_TO_NULL;
                }
                break;
            case 29:
                if (protocol >= 4) {
                    return CLIENT_FILTER_SEND_REQUEST_TO_COUNT_OR_PARSER_ERRORS;
                }
                break;
            case 30:
                if (protocol >= 4) {
                    return UPDATE_SOURCE_REGISTRATION_REQUEST_TO_UPDATE_SOURCE_STATE;
                }
                break;
            case 31:
                if (protocol >= 4) {
                    return UPDATE_SOURCE_DEREGISTRATION_REQUEST_TO_NULL;
                }
                break;
            case 32:
                if (protocol >= 4) {
                    return UPDATE_SOURCE_STATE_REQUEST_TO_NULL;
                }
                break;
            // Traces: DOTNET at 13 gets the Protocol13 response. DOTNET at 12 skips the 12 tier,
            // which omits it, and gets Protocol5. C at 16 is absent from both upper tiers and also
            // gets Protocol5.
            case 35:
                if (protocol >= 13) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_SOURCE_UPDATE_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case DOTNET:
                            return UPDATE_SOURCE_UPDATE_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_SOURCE_UPDATE_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case IOS:
                            return UPDATE_SOURCE_UPDATE_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                    }
                }
                // Reached at 13 and above only by types the 13 tier left out, such as C. Since C
                // is not listed here either, such types pass on to the 4 tier.
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_SOURCE_UPDATE_REQUEST_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_SOURCE_UPDATE_REQUEST_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case IOS:
                            return UPDATE_SOURCE_UPDATE_REQUEST_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE;
                    }
                }
                // An unconditional fallback, so every type at protocol 4 or above resolves ID 35
                // to some pair.
                if (protocol >= 4) {
                    return UPDATE_SOURCE_UPDATE_REQUEST_TO_PROTOCOL5_UPDATE_SOURCE_UPDATE_RESPONSE;
                }
                break;
            // Traces: C at 14 gets the Protocol14 info pair. JAVASCRIPT_BROWSER at 16 is not in
            // the 14 tier and gets the Protocol12 pair from the unconditional 12 tier. Any type at
            // 11 gets the Protocol5 pair.
            case 40:
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL14_TOPIC_DETAILS_INFO_TO_NULL;
                        case DOTNET:
                            return PROTOCOL14_TOPIC_DETAILS_INFO_TO_NULL;
                        case C:
                            return PROTOCOL14_TOPIC_DETAILS_INFO_TO_NULL;
                    }
                }
                // No type check here, so from 12 up this tier always returns. The Protocol5 tier
                // below is reached only for protocols 4 to 11.
                if (protocol >= 12) {
                    return PROTOCOL12_TOPIC_DETAILS_INFO_TO_NULL;
                }
                if (protocol >= 4) {
                    return PROTOCOL5_TOPIC_DETAILS_INFO_TO_NULL;
                }
                break;
            // Traces: C at 14 is missing from the 14 tier and gets Protocol12 details.
            // JAVASCRIPT_BROWSER at 14 gets Protocol14. Any type at 11 gets Protocol5.
            case 41:
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return GET_TOPIC_DETAILS_REQUEST_TO_PROTOCOL14_TOPIC_DETAILS;
                        case DOTNET:
                            return GET_TOPIC_DETAILS_REQUEST_TO_PROTOCOL14_TOPIC_DETAILS;
                        case JAVASCRIPT_BROWSER:
                            return GET_TOPIC_DETAILS_REQUEST_TO_PROTOCOL14_TOPIC_DETAILS;
                        case IOS:
                            return GET_TOPIC_DETAILS_REQUEST_TO_PROTOCOL14_TOPIC_DETAILS;
                    }
                }
                if (protocol >= 12) {
                    return GET_TOPIC_DETAILS_REQUEST_TO_PROTOCOL12_TOPIC_DETAILS;
                }
                if (protocol >= 4) {
                    return GET_TOPIC_DETAILS_REQUEST_TO_PROTOCOL5_TOPIC_DETAILS;
                }
                break;
            // Four tiers with different type lists. Traces: JAVA at 14 gets Protocol14.
            // JAVASCRIPT_BROWSER at 16 reaches the 9 tier and gets Protocol9. DOTNET at 12 misses
            // the 13 tier by protocol and the 9 tier by type, and gets Protocol5.
            case 42:
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL14_UNSUBSCRIPTION_NOTIFICATION_TO_NULL;
                        case DOTNET:
                            return PROTOCOL14_UNSUBSCRIPTION_NOTIFICATION_TO_NULL;
                        case C:
                            return PROTOCOL14_UNSUBSCRIPTION_NOTIFICATION_TO_NULL;
                        case IOS:
                            return PROTOCOL14_UNSUBSCRIPTION_NOTIFICATION_TO_NULL;
                    }
                }
                // DOTNET is the only type here. The tier lets DOTNET pick up the Protocol9
                // notification at 13, one protocol later than its threshold in the 9 tier would
                // suggest for other types.
                if (protocol >= 13) {
                    switch(type) {
                        case DOTNET:
                            return PROTOCOL9_UNSUBSCRIPTION_NOTIFICATION_TO_NULL;
                    }
                }
                // DOTNET is not listed here, which keeps DOTNET below 13 on the Protocol5
                // notification.
                if (protocol >= 9) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL9_UNSUBSCRIPTION_NOTIFICATION_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return PROTOCOL9_UNSUBSCRIPTION_NOTIFICATION_TO_NULL;
                        case C:
                            return PROTOCOL9_UNSUBSCRIPTION_NOTIFICATION_TO_NULL;
                        case IOS:
                            return PROTOCOL9_UNSUBSCRIPTION_NOTIFICATION_TO_NULL;
                    }
                }
                // Unconditional fallback: any type at 4 to 8, and any listed-out combination
                // above, gets the Protocol5 notification.
                if (protocol >= 4) {
                    return PROTOCOL5_UNSUBSCRIPTION_NOTIFICATION_TO_NULL;
                }
                break;
            // Traces: JAVASCRIPT_BROWSER at 16 is absent from the 14 tier and gets the Protocol12
            // request with AddTopicResponse from the 13 tier. JAVASCRIPT_BROWSER at 12 gets the
            // all-Protocol12 pair. DOTNET at 12 is absent from the 12 tier and falls to Protocol5.
            case 46:
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL14_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                        case DOTNET:
                            return PROTOCOL14_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                        case C:
                            return PROTOCOL14_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                        case IOS:
                            return PROTOCOL14_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                    }
                }
                // All five named types are listed. This tier catches JAVASCRIPT_BROWSER at every
                // protocol from 13, because the 14 tier omits it.
                if (protocol >= 13) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                        case DOTNET:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                        case C:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                        case IOS:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                    }
                }
                // DOTNET is the one named type absent here, so DOTNET at 12 uses the Protocol5
                // pair while the other four get the Protocol12 pair.
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_PROTOCOL12_ADD_TOPIC_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_PROTOCOL12_ADD_TOPIC_RESPONSE;
                        case C:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_PROTOCOL12_ADD_TOPIC_RESPONSE;
                        case IOS:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_PROTOCOL12_ADD_TOPIC_RESPONSE;
                    }
                }
                // Fallback with no type check, so any protocol from 4 to 11 resolves ID 46.
                if (protocol >= 4) {
                    return PROTOCOL5_ADD_TOPIC_REQUEST_TO_PROTOCOL5_ADD_TOPIC_RESPONSE;
                }
                break;
            // IDs 47 and 83 both return REMOVE_TOPICS_REQUEST_TO_NULL for any type from protocol
            // 4.
            case 47:
                if (protocol >= 4) {
                    return REMOVE_TOPICS_REQUEST_TO_NULL;
                }
                break;
            // JAVA is the only type that resolves ID 49; any other type, even at the highest
            // protocol, gets null.
            case 49:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return MISSING_TOPIC_PROPAGATION_REQUEST_TO_BOOLEAN;
                    }
                }
                break;
            case 50:
                if (protocol >= 4) {
                    return MISSING_TOPIC_REQUEST_TO_BOOLEAN;
                }
                break;
            // IDs 51 and 52 list JAVA, DOTNET, C and IOS, so JAVASCRIPT_BROWSER gets null for
            // both.
            case 51:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return ROUTING_SUBSCRIPTION_CONTROL_REQUEST_TO_NULL;
                        case DOTNET:
                            return ROUTING_SUBSCRIPTION_CONTROL_REQUEST_TO_NULL;
                        case C:
                            return ROUTING_SUBSCRIPTION_CONTROL_REQUEST_TO_NULL;
                        case IOS:
                            return ROUTING_SUBSCRIPTION_CONTROL_REQUEST_TO_NULL;
                    }
                }
                break;
            case 52:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return ROUTING_SUBSCRIPTION_RESPONSE_TO_BOOLEAN;
                        case DOTNET:
                            return ROUTING_SUBSCRIPTION_RESPONSE_TO_BOOLEAN;
                        case C:
                            return ROUTING_SUBSCRIPTION_RESPONSE_TO_BOOLEAN;
                        case IOS:
                            return ROUTING_SUBSCRIPTION_RESPONSE_TO_BOOLEAN;
                    }
                }
                break;
            // IDs 53 and 54 share the TopicWillParametersSerialiser request class but differ in
            // response: 53 pairs it with WillRegistrationResultSerialiser and 54 with
            // NullSerialiser.
            case 53:
                if (protocol >= 4) {
                    return TOPIC_WILL_PARAMETERS_TO_WILL_REGISTRATION_RESULT;
                }
                break;
            case 54:
                if (protocol >= 4) {
                    return TOPIC_WILL_PARAMETERS_TO_NULL;
                }
                break;
            // IDs 55 and 56 return the same ping pair under identical conditions.
            case 55:
                if (protocol >= 4) {
                    return PING_REQUEST_TO_PING_RESPONSE;
                }
                break;
            case 56:
                if (protocol >= 4) {
                    return PING_REQUEST_TO_PING_RESPONSE;
                }
                break;
            // ID 57 serves JAVA, DOTNET, JAVASCRIPT_BROWSER and C. IOS gets null.
            case 57:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return NULL_TO_SYSTEM_AUTHENTICATION_CONFIGURATION;
                        case DOTNET:
                            return NULL_TO_SYSTEM_AUTHENTICATION_CONFIGURATION;
                        case JAVASCRIPT_BROWSER:
                            return NULL_TO_SYSTEM_AUTHENTICATION_CONFIGURATION;
                        case C:
                            return NULL_TO_SYSTEM_AUTHENTICATION_CONFIGURATION;
                    }
                }
                break;
            // IDs 58 and 60 return the same constant for the same four types.
            case 58:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return SECURITY_COMMAND_SCRIPT_TO_ERROR_REPORT_LIST;
                        case DOTNET:
                            return SECURITY_COMMAND_SCRIPT_TO_ERROR_REPORT_LIST;
                        case JAVASCRIPT_BROWSER:
                            return SECURITY_COMMAND_SCRIPT_TO_ERROR_REPORT_LIST;
                        case C:
                            return SECURITY_COMMAND_SCRIPT_TO_ERROR_REPORT_LIST;
                    }
                }
                break;
            // There is no unconditional fallback, so a type can get null even at a high protocol.
            // Traces: JAVA at 12 matches none of the 12, 11 or 9 lists and gets null.
            // JAVASCRIPT_BROWSER at 15 skips the 14 and 13 tiers and gets Protocol9 from the 12
            // tier. IOS gets null everywhere.
            case 59:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return NULL_TO_PROTOCOL16_SECURITY_CONFIGURATION;
                        case DOTNET:
                            return NULL_TO_PROTOCOL16_SECURITY_CONFIGURATION;
                        case JAVASCRIPT_BROWSER:
                            return NULL_TO_PROTOCOL16_SECURITY_CONFIGURATION;
                        case C:
                            return NULL_TO_PROTOCOL16_SECURITY_CONFIGURATION;
                    }
                }
                // JAVASCRIPT_BROWSER is left out, so at 14 and 15 it keeps the Protocol9
                // configuration through the 12 tier below.
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return NULL_TO_PROTOCOL14_SECURITY_CONFIGURATION;
                        case DOTNET:
                            return NULL_TO_PROTOCOL14_SECURITY_CONFIGURATION;
                        case C:
                            return NULL_TO_PROTOCOL14_SECURITY_CONFIGURATION;
                    }
                }
                // A single-type tier: JAVA reaches the Protocol9 configuration at 13. Below 13, no
                // lower tier lists JAVA.
                if (protocol >= 13) {
                    switch(type) {
                        case JAVA:
                            return NULL_TO_PROTOCOL9_SECURITY_CONFIGURATION;
                    }
                }
                // Catches JAVASCRIPT_BROWSER from 12 up to 15. Other types pass through to the 11
                // and 9 tiers.
                if (protocol >= 12) {
                    switch(type) {
                        case JAVASCRIPT_BROWSER:
                            return NULL_TO_PROTOCOL9_SECURITY_CONFIGURATION;
                    }
                }
                // Lets DOTNET resolve from protocol 11. At 14 and above DOTNET has already
                // returned from a higher tier.
                if (protocol >= 11) {
                    switch(type) {
                        case DOTNET:
                            return NULL_TO_PROTOCOL9_SECURITY_CONFIGURATION;
                    }
                }
                // C starts on the Protocol9 configuration at 9, earlier than any other type for ID
                // 59.
                if (protocol >= 9) {
                    switch(type) {
                        case C:
                            return NULL_TO_PROTOCOL9_SECURITY_CONFIGURATION;
                    }
                }
                // Reached by IOS, by any protocol below 9, and by type and protocol combinations
                // no tier lists, such as JAVA at 12 or DOTNET at 10, all ending in null.
                break;
            case 60:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return SECURITY_COMMAND_SCRIPT_TO_ERROR_REPORT_LIST;
                        case DOTNET:
                            return SECURITY_COMMAND_SCRIPT_TO_ERROR_REPORT_LIST;
                        case JAVASCRIPT_BROWSER:
                            return SECURITY_COMMAND_SCRIPT_TO_ERROR_REPORT_LIST;
                        case C:
                            return SECURITY_COMMAND_SCRIPT_TO_ERROR_REPORT_LIST;
                    }
                }
                break;
            // Traces: JAVASCRIPT_BROWSER at 16 is absent from the 13 tier and gets Protocol12.
            // DOTNET at 12 is absent from the 12 tier and gets Protocol5. C gets Protocol5 at
            // every protocol from 4.
            case 61:
                if (protocol >= 13) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_TOPIC_REQUEST_TO_PROTOCOL13_UPDATE_TOPIC_RESPONSE;
                        case DOTNET:
                            return UPDATE_TOPIC_REQUEST_TO_PROTOCOL13_UPDATE_TOPIC_RESPONSE;
                        case IOS:
                            return UPDATE_TOPIC_REQUEST_TO_PROTOCOL13_UPDATE_TOPIC_RESPONSE;
                    }
                }
                // JAVASCRIPT_BROWSER appears here but not in the 13 tier, so it stays on
                // Protocol12 responses at any newer protocol.
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_TOPIC_REQUEST_TO_PROTOCOL12_UPDATE_TOPIC_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_TOPIC_REQUEST_TO_PROTOCOL12_UPDATE_TOPIC_RESPONSE;
                        case IOS:
                            return UPDATE_TOPIC_REQUEST_TO_PROTOCOL12_UPDATE_TOPIC_RESPONSE;
                    }
                }
                // Unconditional, so every type resolves ID 61 from protocol 4.
                if (protocol >= 4) {
                    return UPDATE_TOPIC_REQUEST_TO_PROTOCOL5_UPDATE_TOPIC_RESPONSE;
                }
                break;
            // IDs 62 to 66 take no type check. Note that 65 and 66 return one shared constant.
            case 62:
                if (protocol >= 4) {
                    return CLIENT_FORWARD_SEND_REQUEST_TO_NULL;
                }
                break;
            case 63:
                if (protocol >= 4) {
                    return MESSAGE_RECEIVER_CONTROL_REGISTRATION_REQUEST_TO_NULL;
                }
                break;
            case 64:
                if (protocol >= 4) {
                    return MESSAGE_RECEIVER_CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                }
                break;
            case 65:
                if (protocol >= 4) {
                    return SESSION_FILTER_AND_TOPIC_SELECTOR_TO_COUNT_OR_PARSER_ERRORS2;
                }
                break;
            case 66:
                if (protocol >= 4) {
                    return SESSION_FILTER_AND_TOPIC_SELECTOR_TO_COUNT_OR_PARSER_ERRORS2;
                }
                break;
            // ID 67 serves JAVA, DOTNET, JAVASCRIPT_BROWSER and C, and gives IOS null.
            case 67:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return GET_SESSION_PROPERTIES_REQUEST_TO_GET_SESSION_PROPERTIES_RESULT;
                        case DOTNET:
                            return GET_SESSION_PROPERTIES_REQUEST_TO_GET_SESSION_PROPERTIES_RESULT;
                        case JAVASCRIPT_BROWSER:
                            return GET_SESSION_PROPERTIES_REQUEST_TO_GET_SESSION_PROPERTIES_RESULT;
                        case C:
                            return GET_SESSION_PROPERTIES_REQUEST_TO_GET_SESSION_PROPERTIES_RESULT;
                    }
                }
                break;
            // ID 68 lists JAVA, DOTNET and C. JAVASCRIPT_BROWSER and IOS get null.
            case 68:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return SET_TOPIC_DETAILS_LEVEL_REQUEST_TO_NULL;
                        case DOTNET:
                            return SET_TOPIC_DETAILS_LEVEL_REQUEST_TO_NULL;
                        case C:
                            return SET_TOPIC_DETAILS_LEVEL_REQUEST_TO_NULL;
                    }
                }
                break;
            // ID 69 and ID 81 have identical bodies and return the same constant.
            case 69:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST_TO_NULL;
                        case DOTNET:
                            return SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST_TO_NULL;
                        case C:
                            return SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST_TO_NULL;
                    }
                }
                break;
            // Same type list as ID 69, with a different request class.
            case 70:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return SESSION_PROPERTIES_EVENT_TO_NULL;
                        case DOTNET:
                            return SESSION_PROPERTIES_EVENT_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return SESSION_PROPERTIES_EVENT_TO_NULL;
                        case C:
                            return SESSION_PROPERTIES_EVENT_TO_NULL;
                    }
                }
                break;
            // IDs 71, 72 and 73 list JAVA, DOTNET and IOS. JAVASCRIPT_BROWSER and C get null.
            case 71:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return TOPIC_EVENT_REGISTRATION_REQUEST_TO_NULL;
                        case DOTNET:
                            return TOPIC_EVENT_REGISTRATION_REQUEST_TO_NULL;
                        case IOS:
                            return TOPIC_EVENT_REGISTRATION_REQUEST_TO_NULL;
                    }
                }
                break;
            case 72:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return CONVERSATION_ID_TO_NULL;
                        case DOTNET:
                            return CONVERSATION_ID_TO_NULL;
                        case IOS:
                            return CONVERSATION_ID_TO_NULL;
                    }
                }
                break;
            case 73:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return TOPIC_EVENT_REQUEST_TO_NULL;
                        case DOTNET:
                            return TOPIC_EVENT_REQUEST_TO_NULL;
                        case IOS:
                            return TOPIC_EVENT_REQUEST_TO_NULL;
                    }
                }
                break;
            // Traces: C at 13 is in the 13 tier and gets Protocol13. C at 12 is missing from the
            // 12 tier and gets Protocol5. DOTNET at 12 also gets Protocol5. JAVASCRIPT_BROWSER at
            // 12 gets Protocol12.
            case 77:
                if (protocol >= 13) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_SOURCE_SET_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case DOTNET:
                            return UPDATE_SOURCE_SET_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_SOURCE_SET_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case C:
                            return UPDATE_SOURCE_SET_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case IOS:
                            return UPDATE_SOURCE_SET_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                    }
                }
                // The same three-type list as ID 35's 12 tier, so DOTNET and C at 12 fall to
                // Protocol5.
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_SOURCE_SET_REQUEST_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_SOURCE_SET_REQUEST_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case IOS:
                            return UPDATE_SOURCE_SET_REQUEST_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE;
                    }
                }
                // Unconditional fallback, so ID 77 resolves for every type from protocol 4.
                if (protocol >= 4) {
                    return UPDATE_SOURCE_SET_REQUEST_TO_PROTOCOL5_UPDATE_SOURCE_UPDATE_RESPONSE;
                }
                break;
            // Same tier shape and type lists as ID 77, with the delta request class in place of
            // the set request class.
            case 78:
                if (protocol >= 13) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_SOURCE_DELTA_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case DOTNET:
                            return UPDATE_SOURCE_DELTA_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_SOURCE_DELTA_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case C:
                            return UPDATE_SOURCE_DELTA_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case IOS:
                            return UPDATE_SOURCE_DELTA_REQUEST_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                    }
                }
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_SOURCE_DELTA_REQUEST_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_SOURCE_DELTA_REQUEST_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case IOS:
                            return UPDATE_SOURCE_DELTA_REQUEST_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE;
                    }
                }
                if (protocol >= 4) {
                    return UPDATE_SOURCE_DELTA_REQUEST_TO_PROTOCOL5_UPDATE_SOURCE_UPDATE_RESPONSE;
                }
                break;
            // Traces: JAVASCRIPT_BROWSER at 14 is absent from the 13 tier and gets Protocol12. C
            // at any protocol gets Protocol5. IOS at 13 gets Protocol13.
            case 79:
                if (protocol >= 13) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_TOPIC_SET_REQUEST_TO_PROTOCOL13_UPDATE_TOPIC_RESPONSE;
                        case DOTNET:
                            return UPDATE_TOPIC_SET_REQUEST_TO_PROTOCOL13_UPDATE_TOPIC_RESPONSE;
                        case IOS:
                            return UPDATE_TOPIC_SET_REQUEST_TO_PROTOCOL13_UPDATE_TOPIC_RESPONSE;
                    }
                }
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_TOPIC_SET_REQUEST_TO_PROTOCOL12_UPDATE_TOPIC_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_TOPIC_SET_REQUEST_TO_PROTOCOL12_UPDATE_TOPIC_RESPONSE;
                        case IOS:
                            return UPDATE_TOPIC_SET_REQUEST_TO_PROTOCOL12_UPDATE_TOPIC_RESPONSE;
                    }
                }
                if (protocol >= 4) {
                    return UPDATE_TOPIC_SET_REQUEST_TO_PROTOCOL5_UPDATE_TOPIC_RESPONSE;
                }
                break;
            // Unlike IDs 61 and 79, even the lowest tier here has a type list, so IOS gets null at
            // every protocol. Traces: JAVASCRIPT_BROWSER at 13 gets Protocol12, and DOTNET at 12
            // gets Protocol5.
            case 80:
                if (protocol >= 13) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_TOPIC_DELTA_REQUEST_TO_PROTOCOL13_UPDATE_TOPIC_RESPONSE;
                        case DOTNET:
                            return UPDATE_TOPIC_DELTA_REQUEST_TO_PROTOCOL13_UPDATE_TOPIC_RESPONSE;
                    }
                }
                // JAVA and JAVASCRIPT_BROWSER only. DOTNET at 12 skips to the Protocol5 tier
                // below.
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_TOPIC_DELTA_REQUEST_TO_PROTOCOL12_UPDATE_TOPIC_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_TOPIC_DELTA_REQUEST_TO_PROTOCOL12_UPDATE_TOPIC_RESPONSE;
                    }
                }
                // This tier lists four types, so a type outside them, such as IOS, reaches break
                // and gets null.
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_TOPIC_DELTA_REQUEST_TO_PROTOCOL5_UPDATE_TOPIC_RESPONSE;
                        case DOTNET:
                            return UPDATE_TOPIC_DELTA_REQUEST_TO_PROTOCOL5_UPDATE_TOPIC_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_TOPIC_DELTA_REQUEST_TO_PROTOCOL5_UPDATE_TOPIC_RESPONSE;
                        case C:
                            return UPDATE_TOPIC_DELTA_REQUEST_TO_PROTOCOL5_UPDATE_TOPIC_RESPONSE;
                    }
                }
                break;
            // Body identical to ID 69.
            case 81:
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST_TO_NULL;
                        case DOTNET:
                            return SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST_TO_NULL;
                        case C:
                            return SESSION_PROPERTIES_LISTENER_REGISTRATION_REQUEST_TO_NULL;
                    }
                }
                break;
            // Both tiers list the same four types, so the protocol alone decides between the batch
            // formats: 16 and above gives Protocol16, 4 to 15 gives Protocol15. IOS gets null.
            case 82:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL16_SESSION_PROPERTIES_EVENT_BATCH_TO_NULL;
                        case DOTNET:
                            return PROTOCOL16_SESSION_PROPERTIES_EVENT_BATCH_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return PROTOCOL16_SESSION_PROPERTIES_EVENT_BATCH_TO_NULL;
                        case C:
                            return PROTOCOL16_SESSION_PROPERTIES_EVENT_BATCH_TO_NULL;
                    }
                }
                if (protocol >= 4) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL15_SESSION_PROPERTIES_EVENT_BATCH_TO_NULL;
                        case DOTNET:
                            return PROTOCOL15_SESSION_PROPERTIES_EVENT_BATCH_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return PROTOCOL15_SESSION_PROPERTIES_EVENT_BATCH_TO_NULL;
                        case C:
                            return PROTOCOL15_SESSION_PROPERTIES_EVENT_BATCH_TO_NULL;
                    }
                }
                break;
            // Same constant and rule as ID 47.
            case 83:
                if (protocol >= 4) {
                    return REMOVE_TOPICS_REQUEST_TO_NULL;
                }
                break;
            // IDs 84, 85 and 86 start at protocol 12 with no type check, so protocols 4 to 11 give
            // null.
            case 84:
                if (protocol >= 12) {
                    return RANGE_QUERY_REQUEST_TO_RANGE_QUERY_RESULT;
                }
                break;
            case 85:
                if (protocol >= 12) {
                    return MESSAGING_SEND_REQUEST_TO_MESSAGING_RESPONSE;
                }
                break;
            case 86:
                if (protocol >= 12) {
                    return MESSAGING_CLIENT_SEND_REQUEST_TO_MESSAGING_RESPONSE;
                }
                break;
            // Traces: JAVASCRIPT_BROWSER at 14 gets Protocol12 from the unconditional tier. C at
            // 11 gets Protocol12 through the C-only tier. JAVA at 11 gets null.
            case 87:
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL14_TOPIC_SPECIFICATION_INFO_TO_NULL;
                        case DOTNET:
                            return PROTOCOL14_TOPIC_SPECIFICATION_INFO_TO_NULL;
                        case C:
                            return PROTOCOL14_TOPIC_SPECIFICATION_INFO_TO_NULL;
                        case IOS:
                            return PROTOCOL14_TOPIC_SPECIFICATION_INFO_TO_NULL;
                    }
                }
                // No type check, so from 12 up every type returns here or above. This is what
                // confines the C-only tier below to protocol 11.
                if (protocol >= 12) {
                    return PROTOCOL12_TOPIC_SPECIFICATION_INFO_TO_NULL;
                }
                // Reached only at protocol 11, since 12 and above have returned already. C is the
                // one type that resolves ID 87 there.
                if (protocol >= 11) {
                    switch(type) {
                        case C:
                            return PROTOCOL12_TOPIC_SPECIFICATION_INFO_TO_NULL;
                    }
                }
                break;
            // Threshold 12, no type check. It uses MessagingResponseSerialiser like IDs 85 and 86.
            case 88:
                if (protocol >= 12) {
                    return MESSAGING_CLIENT_FORWARD_SEND_REQUEST_TO_MESSAGING_RESPONSE;
                }
                break;
            // ID 91 shares CONVERSATION_ID_TO_NULL with ID 72, but has no type list and starts at
            // 12.
            case 91:
                if (protocol >= 12) {
                    return CONVERSATION_ID_TO_NULL;
                }
                break;
            // Protocol alone picks the format: 14 and above gives Protocol14, 12 and 13 give
            // Protocol12, below 12 gives null. A null type is never switched on here.
            case 92:
                if (protocol >= 14) {
                    return PROTOCOL14_TOPIC_NOTIFICATION_EVENT_TO_NULL;
                }
                if (protocol >= 12) {
                    return PROTOCOL12_TOPIC_NOTIFICATION_EVENT_TO_NULL;
                }
                break;
            // IDs 93, 94 and 95 start at 12 with no type check. IDs 94 and 95 share one constant.
            case 93:
                if (protocol >= 12) {
                    return TOPIC_DESCENDANT_EVENT_TO_NULL;
                }
                break;
            case 94:
                if (protocol >= 12) {
                    return TOPIC_NOTIFICATION_SELECTION_TO_NULL;
                }
                break;
            case 95:
                if (protocol >= 12) {
                    return TOPIC_NOTIFICATION_SELECTION_TO_NULL;
                }
                break;
            // JAVA only, from protocol 12. Other types get null.
            case 96:
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return FORWARDED_COMMAND_REQUEST_TO_IBYTES;
                    }
                }
                break;
            // Staggered starts for one pair: JAVA, JAVASCRIPT_BROWSER and IOS from 12, DOTNET from
            // 13, C from 15. Trace: C at 14 matches no tier and gets null.
            case 97:
                if (protocol >= 15) {
                    switch(type) {
                        case C:
                            return MESSAGE_RECEIVER_CONTROL_REGISTRATION_REQUEST_TO_NULL;
                    }
                }
                if (protocol >= 13) {
                    switch(type) {
                        case DOTNET:
                            return MESSAGE_RECEIVER_CONTROL_REGISTRATION_REQUEST_TO_NULL;
                    }
                }
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return MESSAGE_RECEIVER_CONTROL_REGISTRATION_REQUEST_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return MESSAGE_RECEIVER_CONTROL_REGISTRATION_REQUEST_TO_NULL;
                        case IOS:
                            return MESSAGE_RECEIVER_CONTROL_REGISTRATION_REQUEST_TO_NULL;
                    }
                }
                break;
            // Same shape as ID 97, except that C starts at 14 instead of 15. So C at 14 resolves
            // ID 98 but not ID 97.
            case 98:
                if (protocol >= 14) {
                    switch(type) {
                        case C:
                            return MESSAGE_RECEIVER_CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                    }
                }
                if (protocol >= 13) {
                    switch(type) {
                        case DOTNET:
                            return MESSAGE_RECEIVER_CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                    }
                }
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return MESSAGE_RECEIVER_CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return MESSAGE_RECEIVER_CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                        case IOS:
                            return MESSAGE_RECEIVER_CONTROL_REGISTRATION_PARAMETERS_TO_NULL;
                    }
                }
                break;
            // IDs 99 and 100 start at 12 for any type and share the response class.
            case 99:
                if (protocol >= 12) {
                    return TIME_SERIES_APPEND_REQUEST_TO_TIME_SERIES_UPDATE_RESPONSE;
                }
                break;
            case 100:
                if (protocol >= 12) {
                    return TIME_SERIES_EDIT_REQUEST_TO_TIME_SERIES_UPDATE_RESPONSE;
                }
                break;
            // Starts: JAVA and JAVASCRIPT_BROWSER at 12, DOTNET and IOS at 13, C at 15. Trace: IOS
            // at 12 matches only the 12 tier's protocol, not its type list, and gets null.
            case 102:
                if (protocol >= 15) {
                    switch(type) {
                        case C:
                            return MESSAGING_CLIENT_FILTER_SEND_REQUEST_TO_COUNT_OR_PARSER_ERRORS2;
                    }
                }
                if (protocol >= 13) {
                    switch(type) {
                        case DOTNET:
                            return MESSAGING_CLIENT_FILTER_SEND_REQUEST_TO_COUNT_OR_PARSER_ERRORS2;
                        case IOS:
                            return MESSAGING_CLIENT_FILTER_SEND_REQUEST_TO_COUNT_OR_PARSER_ERRORS2;
                    }
                }
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return MESSAGING_CLIENT_FILTER_SEND_REQUEST_TO_COUNT_OR_PARSER_ERRORS2;
                        case JAVASCRIPT_BROWSER:
                            return MESSAGING_CLIENT_FILTER_SEND_REQUEST_TO_COUNT_OR_PARSER_ERRORS2;
                    }
                }
                break;
            // Same tiers and type lists as ID 102.
            case 103:
                if (protocol >= 15) {
                    switch(type) {
                        case C:
                            return FILTER_RESPONSE_TO_NULL;
                    }
                }
                if (protocol >= 13) {
                    switch(type) {
                        case DOTNET:
                            return FILTER_RESPONSE_TO_NULL;
                        case IOS:
                            return FILTER_RESPONSE_TO_NULL;
                    }
                }
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return FILTER_RESPONSE_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return FILTER_RESPONSE_TO_NULL;
                    }
                }
                break;
            // JAVA only, from protocol 12.
            case 104:
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return PARTITION_EVENT_TO_NULL;
                    }
                }
                break;
            // Starts: JAVA at 12, DOTNET and JAVASCRIPT_BROWSER at 13, C at 16. IOS is in no tier.
            // Trace: C at 15 gets null.
            case 105:
                if (protocol >= 16) {
                    switch(type) {
                        case C:
                            return SET_SESSION_PROPERTIES_REQUEST_TO_SET_SESSION_PROPERTIES_RESULT;
                    }
                }
                if (protocol >= 13) {
                    switch(type) {
                        case DOTNET:
                            return SET_SESSION_PROPERTIES_REQUEST_TO_SET_SESSION_PROPERTIES_RESULT;
                        case JAVASCRIPT_BROWSER:
                            return SET_SESSION_PROPERTIES_REQUEST_TO_SET_SESSION_PROPERTIES_RESULT;
                    }
                }
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return SET_SESSION_PROPERTIES_REQUEST_TO_SET_SESSION_PROPERTIES_RESULT;
                    }
                }
                break;
            // Same tiers and type lists as ID 105.
            case 106:
                if (protocol >= 16) {
                    switch(type) {
                        case C:
                            return SET_SESSION_PROPERTIES_FILTER_REQUEST_TO_NULL;
                    }
                }
                if (protocol >= 13) {
                    switch(type) {
                        case DOTNET:
                            return SET_SESSION_PROPERTIES_FILTER_REQUEST_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return SET_SESSION_PROPERTIES_FILTER_REQUEST_TO_NULL;
                    }
                }
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return SET_SESSION_PROPERTIES_FILTER_REQUEST_TO_NULL;
                    }
                }
                break;
            // JAVA only from 14. This is the same constant ID 87 returns in its 14 tier.
            case 107:
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL14_TOPIC_SPECIFICATION_INFO_TO_NULL;
                    }
                }
                break;
            // JAVA only, from protocol 12.
            case 108:
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return TOPIC_REMOVED_TO_NULL;
                    }
                }
                break;
            // Like ID 46, but C is in none of the upper lists, so C gets the Protocol5 pair at
            // every protocol from 4. JAVASCRIPT_BROWSER at 14 gets the Protocol12 request with
            // AddTopicResponse.
            case 109:
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL14_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                        case DOTNET:
                            return PROTOCOL14_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                        case IOS:
                            return PROTOCOL14_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                    }
                }
                if (protocol >= 13) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                        case DOTNET:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                        case IOS:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_ADD_TOPIC_RESPONSE;
                    }
                }
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_PROTOCOL12_ADD_TOPIC_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_PROTOCOL12_ADD_TOPIC_RESPONSE;
                        case IOS:
                            return PROTOCOL12_ADD_TOPIC_REQUEST_TO_PROTOCOL12_ADD_TOPIC_RESPONSE;
                    }
                }
                if (protocol >= 4) {
                    return PROTOCOL5_ADD_TOPIC_REQUEST_TO_PROTOCOL5_ADD_TOPIC_RESPONSE;
                }
                break;
            // JAVA only, from protocol 12.
            case 110:
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return REMOVE_OWNED_TOPICS_REQUEST_TO_INTEGER;
                    }
                }
                break;
            // Trace: DOTNET at 13 takes the unconditional 13 tier. DOTNET at 12 is not in the 12
            // tier and gets Protocol5.
            case 111:
                if (protocol >= 13) {
                    return UPDATE_SOURCE_DELTA_REQUEST_WITH_PARTITION_CONTEXT_TO_PROTOCOL13_UPDATE_SOURCE_UPDATE_RESPONSE;
                }
                if (protocol >= 12) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_SOURCE_DELTA_REQUEST_WITH_PARTITION_CONTEXT_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_SOURCE_DELTA_REQUEST_WITH_PARTITION_CONTEXT_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE;
                        case IOS:
                            return UPDATE_SOURCE_DELTA_REQUEST_WITH_PARTITION_CONTEXT_TO_PROTOCOL12_UPDATE_SOURCE_UPDATE_RESPONSE;
                    }
                }
                if (protocol >= 4) {
                    return UPDATE_SOURCE_DELTA_REQUEST_WITH_PARTITION_CONTEXT_TO_PROTOCOL5_UPDATE_SOURCE_UPDATE_RESPONSE;
                }
                break;
            // There is no fallback below 11. Traces: JAVASCRIPT_BROWSER at 15 gets Protocol12 from
            // the 13 tier. JAVA at 12 matches no tier and gets null. C at 11 gets Protocol12.
            case 112:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVASCRIPT_BROWSER:
                            return PROTOCOL14_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT;
                    }
                }
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL14_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT;
                        case DOTNET:
                            return PROTOCOL14_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT;
                        case C:
                            return PROTOCOL14_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT;
                        case IOS:
                            return PROTOCOL14_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT;
                    }
                }
                if (protocol >= 13) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL12_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT;
                        case DOTNET:
                            return PROTOCOL12_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT;
                        case JAVASCRIPT_BROWSER:
                            return PROTOCOL12_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT;
                        case C:
                            return PROTOCOL12_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT;
                        case IOS:
                            return PROTOCOL12_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT;
                    }
                }
                // A C-only tier that gives C the Protocol12 request at 11 and 12, before other
                // types have any entry for ID 112.
                if (protocol >= 11) {
                    switch(type) {
                        case C:
                            return PROTOCOL12_TOPIC_ADD_REQUEST_TO_ADD_TOPIC_RESULT;
                    }
                }
                break;
            // JAVA only, from protocol 14.
            case 113:
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return CHECK_TOPIC_REMOVAL_STATUS_REQUEST_TO_CHECK_TOPIC_REMOVAL_STATUS_RESPONSE;
                    }
                }
                break;
            // Starts: JAVA at 14, DOTNET, JAVASCRIPT_BROWSER and C at 15, IOS at 16. Trace: IOS at
            // 15 gets null.
            case 114:
                if (protocol >= 16) {
                    switch(type) {
                        case IOS:
                            return SESSION_LOCK_REQUEST_TO_SESSION_LOCK_ACQUISITION;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case DOTNET:
                            return SESSION_LOCK_REQUEST_TO_SESSION_LOCK_ACQUISITION;
                        case JAVASCRIPT_BROWSER:
                            return SESSION_LOCK_REQUEST_TO_SESSION_LOCK_ACQUISITION;
                        case C:
                            return SESSION_LOCK_REQUEST_TO_SESSION_LOCK_ACQUISITION;
                    }
                }
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return SESSION_LOCK_REQUEST_TO_SESSION_LOCK_ACQUISITION;
                    }
                }
                break;
            // JAVASCRIPT_BROWSER and C are in no tier and always get null. JAVA starts at 14,
            // DOTNET at 15, IOS at 16.
            case 115:
                if (protocol >= 16) {
                    switch(type) {
                        case IOS:
                            return SESSION_LOCK_REQUEST_CANCELLATION_TO_NULL;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case DOTNET:
                            return SESSION_LOCK_REQUEST_CANCELLATION_TO_NULL;
                    }
                }
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return SESSION_LOCK_REQUEST_CANCELLATION_TO_NULL;
                    }
                }
                break;
            // Same starts as ID 114.
            case 116:
                if (protocol >= 16) {
                    switch(type) {
                        case IOS:
                            return SESSION_LOCK_ACQUISITION_TO_BOOLEAN;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case DOTNET:
                            return SESSION_LOCK_ACQUISITION_TO_BOOLEAN;
                        case JAVASCRIPT_BROWSER:
                            return SESSION_LOCK_ACQUISITION_TO_BOOLEAN;
                        case C:
                            return SESSION_LOCK_ACQUISITION_TO_BOOLEAN;
                    }
                }
                if (protocol >= 14) {
                    switch(type) {
                        case JAVA:
                            return SESSION_LOCK_ACQUISITION_TO_BOOLEAN;
                    }
                }
                break;
            // Trace: IOS at 16 is not in the 16 tier, drops to the 15 tier and gets Protocol15.
            // Below 15, every type gets null.
            case 117:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL16_FETCH_QUERY_TO_FETCH_QUERY_RESULT;
                        case DOTNET:
                            return PROTOCOL16_FETCH_QUERY_TO_FETCH_QUERY_RESULT;
                        case JAVASCRIPT_BROWSER:
                            return PROTOCOL16_FETCH_QUERY_TO_FETCH_QUERY_RESULT;
                        case C:
                            return PROTOCOL16_FETCH_QUERY_TO_FETCH_QUERY_RESULT;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return PROTOCOL15_FETCH_QUERY_TO_FETCH_QUERY_RESULT;
                        case DOTNET:
                            return PROTOCOL15_FETCH_QUERY_TO_FETCH_QUERY_RESULT;
                        case JAVASCRIPT_BROWSER:
                            return PROTOCOL15_FETCH_QUERY_TO_FETCH_QUERY_RESULT;
                        case C:
                            return PROTOCOL15_FETCH_QUERY_TO_FETCH_QUERY_RESULT;
                        case IOS:
                            return PROTOCOL15_FETCH_QUERY_TO_FETCH_QUERY_RESULT;
                    }
                }
                break;
            // IOS starts at 16, the other four named types at 15.
            case 118:
                if (protocol >= 16) {
                    switch(type) {
                        case IOS:
                            return SET_TOPIC_REQUEST_TO_NULL;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return SET_TOPIC_REQUEST_TO_NULL;
                        case DOTNET:
                            return SET_TOPIC_REQUEST_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return SET_TOPIC_REQUEST_TO_NULL;
                        case C:
                            return SET_TOPIC_REQUEST_TO_NULL;
                    }
                }
                break;
            // IDs 119, 120, 121, 123 and 124 share one shape: JAVA, DOTNET and C from 15,
            // JAVASCRIPT_BROWSER from 16, IOS never.
            case 119:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVASCRIPT_BROWSER:
                            return AUTHENTICATOR_REGISTRATION_REQUEST_TO_NULL;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return AUTHENTICATOR_REGISTRATION_REQUEST_TO_NULL;
                        case DOTNET:
                            return AUTHENTICATOR_REGISTRATION_REQUEST_TO_NULL;
                        case C:
                            return AUTHENTICATOR_REGISTRATION_REQUEST_TO_NULL;
                    }
                }
                break;
            case 120:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVASCRIPT_BROWSER:
                            return AUTHENTICATOR_REQUEST_TO_AUTHENTICATOR_RESPONSE;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return AUTHENTICATOR_REQUEST_TO_AUTHENTICATOR_RESPONSE;
                        case DOTNET:
                            return AUTHENTICATOR_REQUEST_TO_AUTHENTICATOR_RESPONSE;
                        case C:
                            return AUTHENTICATOR_REQUEST_TO_AUTHENTICATOR_RESPONSE;
                    }
                }
                break;
            case 121:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVASCRIPT_BROWSER:
                            return AUTHENTICATOR_REGISTRATION_PARAMETERS_TO_NULL;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return AUTHENTICATOR_REGISTRATION_PARAMETERS_TO_NULL;
                        case DOTNET:
                            return AUTHENTICATOR_REGISTRATION_PARAMETERS_TO_NULL;
                        case C:
                            return AUTHENTICATOR_REGISTRATION_PARAMETERS_TO_NULL;
                    }
                }
                break;
            // IDs 122 and 125 to 131 share one shape: JAVA, DOTNET, JAVASCRIPT_BROWSER and C from
            // 15, IOS from 16.
            case 122:
                if (protocol >= 16) {
                    switch(type) {
                        case IOS:
                            return ADD_AND_SET_TOPIC_REQUEST_TO_ADD_TOPIC_RESULT;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return ADD_AND_SET_TOPIC_REQUEST_TO_ADD_TOPIC_RESULT;
                        case DOTNET:
                            return ADD_AND_SET_TOPIC_REQUEST_TO_ADD_TOPIC_RESULT;
                        case JAVASCRIPT_BROWSER:
                            return ADD_AND_SET_TOPIC_REQUEST_TO_ADD_TOPIC_RESULT;
                        case C:
                            return ADD_AND_SET_TOPIC_REQUEST_TO_ADD_TOPIC_RESULT;
                    }
                }
                break;
            case 123:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVASCRIPT_BROWSER:
                            return CHANGE_AUTHORISATION_ROLES_REQUEST_TO_NULL;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return CHANGE_AUTHORISATION_ROLES_REQUEST_TO_NULL;
                        case DOTNET:
                            return CHANGE_AUTHORISATION_ROLES_REQUEST_TO_NULL;
                        case C:
                            return CHANGE_AUTHORISATION_ROLES_REQUEST_TO_NULL;
                    }
                }
                break;
            case 124:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVASCRIPT_BROWSER:
                            return CHANGE_AUTHORISATION_ROLES_FILTER_REQUEST_TO_COUNT_OR_PARSER_ERRORS;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return CHANGE_AUTHORISATION_ROLES_FILTER_REQUEST_TO_COUNT_OR_PARSER_ERRORS;
                        case DOTNET:
                            return CHANGE_AUTHORISATION_ROLES_FILTER_REQUEST_TO_COUNT_OR_PARSER_ERRORS;
                        case C:
                            return CHANGE_AUTHORISATION_ROLES_FILTER_REQUEST_TO_COUNT_OR_PARSER_ERRORS;
                    }
                }
                break;
            case 125:
                if (protocol >= 16) {
                    switch(type) {
                        case IOS:
                            return CREATE_UPDATE_STREAM_REQUEST_TO_UPDATE_STREAM_ID;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return CREATE_UPDATE_STREAM_REQUEST_TO_UPDATE_STREAM_ID;
                        case DOTNET:
                            return CREATE_UPDATE_STREAM_REQUEST_TO_UPDATE_STREAM_ID;
                        case JAVASCRIPT_BROWSER:
                            return CREATE_UPDATE_STREAM_REQUEST_TO_UPDATE_STREAM_ID;
                        case C:
                            return CREATE_UPDATE_STREAM_REQUEST_TO_UPDATE_STREAM_ID;
                    }
                }
                break;
            case 126:
                if (protocol >= 16) {
                    switch(type) {
                        case IOS:
                            return CREATE_UPDATE_STREAM_AND_SET_REQUEST_TO_UPDATE_STREAM_ID;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return CREATE_UPDATE_STREAM_AND_SET_REQUEST_TO_UPDATE_STREAM_ID;
                        case DOTNET:
                            return CREATE_UPDATE_STREAM_AND_SET_REQUEST_TO_UPDATE_STREAM_ID;
                        case JAVASCRIPT_BROWSER:
                            return CREATE_UPDATE_STREAM_AND_SET_REQUEST_TO_UPDATE_STREAM_ID;
                        case C:
                            return CREATE_UPDATE_STREAM_AND_SET_REQUEST_TO_UPDATE_STREAM_ID;
                    }
                }
                break;
            case 127:
                if (protocol >= 16) {
                    switch(type) {
                        case IOS:
                            return UPDATE_STREAM_ID_TO_NULL;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_STREAM_ID_TO_NULL;
                        case DOTNET:
                            return UPDATE_STREAM_ID_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_STREAM_ID_TO_NULL;
                        case C:
                            return UPDATE_STREAM_ID_TO_NULL;
                    }
                }
                break;
            case 128:
                if (protocol >= 16) {
                    switch(type) {
                        case IOS:
                            return UPDATE_STREAM_REQUEST_TO_NULL;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_STREAM_REQUEST_TO_NULL;
                        case DOTNET:
                            return UPDATE_STREAM_REQUEST_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_STREAM_REQUEST_TO_NULL;
                        case C:
                            return UPDATE_STREAM_REQUEST_TO_NULL;
                    }
                }
                break;
            case 129:
                if (protocol >= 16) {
                    switch(type) {
                        case IOS:
                            return UPDATE_STREAM_REQUEST_TO_NULL;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_STREAM_REQUEST_TO_NULL;
                        case DOTNET:
                            return UPDATE_STREAM_REQUEST_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_STREAM_REQUEST_TO_NULL;
                        case C:
                            return UPDATE_STREAM_REQUEST_TO_NULL;
                    }
                }
                break;
            case 130:
                if (protocol >= 16) {
                    switch(type) {
                        case IOS:
                            return UPDATE_STREAM_ADD_TOPIC_REQUEST_TO_UPDATE_STREAM_ADD_TOPIC_RESPONSE;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return UPDATE_STREAM_ADD_TOPIC_REQUEST_TO_UPDATE_STREAM_ADD_TOPIC_RESPONSE;
                        case DOTNET:
                            return UPDATE_STREAM_ADD_TOPIC_REQUEST_TO_UPDATE_STREAM_ADD_TOPIC_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return UPDATE_STREAM_ADD_TOPIC_REQUEST_TO_UPDATE_STREAM_ADD_TOPIC_RESPONSE;
                        case C:
                            return UPDATE_STREAM_ADD_TOPIC_REQUEST_TO_UPDATE_STREAM_ADD_TOPIC_RESPONSE;
                    }
                }
                break;
            case 131:
                if (protocol >= 16) {
                    switch(type) {
                        case IOS:
                            return ADD_AND_SET_TOPIC_REQUEST_TO_UPDATE_STREAM_ADD_TOPIC_RESPONSE;
                    }
                }
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return ADD_AND_SET_TOPIC_REQUEST_TO_UPDATE_STREAM_ADD_TOPIC_RESPONSE;
                        case DOTNET:
                            return ADD_AND_SET_TOPIC_REQUEST_TO_UPDATE_STREAM_ADD_TOPIC_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return ADD_AND_SET_TOPIC_REQUEST_TO_UPDATE_STREAM_ADD_TOPIC_RESPONSE;
                        case C:
                            return ADD_AND_SET_TOPIC_REQUEST_TO_UPDATE_STREAM_ADD_TOPIC_RESPONSE;
                    }
                }
                break;
            // JAVA and JAVASCRIPT_BROWSER from 15. Other types get null.
            case 132:
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return ENTRIES_FETCH_REQUEST_TO_ENTRIES_FETCH_RESPONSE;
                        case JAVASCRIPT_BROWSER:
                            return ENTRIES_FETCH_REQUEST_TO_ENTRIES_FETCH_RESPONSE;
                    }
                }
                break;
            // JAVA only, from 15.
            case 133:
                if (protocol >= 15) {
                    switch(type) {
                        case JAVA:
                            return INTEGER_TO_NULL;
                    }
                }
                break;
            // JAVA only, from 16.
            case 134:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return SERIALISABLE_OBJECT_TO_NULL;
                    }
                }
                break;
            // IDs 135 to 137 give JAVA and JAVASCRIPT_BROWSER their pairs from 16. DOTNET, C and
            // IOS get null.
            case 135:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return SESSION_METRIC_COLLECTOR_TO_ERROR_REPORT_LIST;
                        case JAVASCRIPT_BROWSER:
                            return SESSION_METRIC_COLLECTOR_TO_ERROR_REPORT_LIST;
                    }
                }
                break;
            case 136:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return STRING_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return STRING_TO_NULL;
                    }
                }
                break;
            case 137:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return NULL_TO_SESSION_METRIC_COLLECTOR_LIST;
                        case JAVASCRIPT_BROWSER:
                            return NULL_TO_SESSION_METRIC_COLLECTOR_LIST;
                    }
                }
                break;
            // IDs 138, 139, 141, 143 and 144 list all five named types from 16. A type outside
            // those five would still get null.
            case 138:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return NAMED_TOPIC_VIEW_SPECIFICATION_TO_CREATE_TOPIC_VIEW_RESULT;
                        case DOTNET:
                            return NAMED_TOPIC_VIEW_SPECIFICATION_TO_CREATE_TOPIC_VIEW_RESULT;
                        case JAVASCRIPT_BROWSER:
                            return NAMED_TOPIC_VIEW_SPECIFICATION_TO_CREATE_TOPIC_VIEW_RESULT;
                        case C:
                            return NAMED_TOPIC_VIEW_SPECIFICATION_TO_CREATE_TOPIC_VIEW_RESULT;
                        case IOS:
                            return NAMED_TOPIC_VIEW_SPECIFICATION_TO_CREATE_TOPIC_VIEW_RESULT;
                    }
                }
                break;
            case 139:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return STRING_TO_NULL;
                        case DOTNET:
                            return STRING_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return STRING_TO_NULL;
                        case C:
                            return STRING_TO_NULL;
                        case IOS:
                            return STRING_TO_NULL;
                    }
                }
                break;
            case 140:
                if (protocol >= 16) {
                    // JAVA only, from 16.
                    switch(type) {
                        case JAVA:
                            return SERIALISABLE_KEY_TO_NULL;
                    }
                }
                break;
            case 141:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return NULL_TO_LIST_TOPIC_VIEWS_RESULT;
                        case DOTNET:
                            return NULL_TO_LIST_TOPIC_VIEWS_RESULT;
                        case JAVASCRIPT_BROWSER:
                            return NULL_TO_LIST_TOPIC_VIEWS_RESULT;
                        case C:
                            return NULL_TO_LIST_TOPIC_VIEWS_RESULT;
                        case IOS:
                            return NULL_TO_LIST_TOPIC_VIEWS_RESULT;
                    }
                }
                break;
            // IDs 142 and 145 to 148 serve JAVA and JAVASCRIPT_BROWSER from 16.
            case 142:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return NULL_TO_SERVER_METRICS;
                        case JAVASCRIPT_BROWSER:
                            return NULL_TO_SERVER_METRICS;
                    }
                }
                break;
            case 143:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return NULL_TO_LIST_GLOBAL_PERMISSIONS_RESULT;
                        case DOTNET:
                            return NULL_TO_LIST_GLOBAL_PERMISSIONS_RESULT;
                        case JAVASCRIPT_BROWSER:
                            return NULL_TO_LIST_GLOBAL_PERMISSIONS_RESULT;
                        case C:
                            return NULL_TO_LIST_GLOBAL_PERMISSIONS_RESULT;
                        case IOS:
                            return NULL_TO_LIST_GLOBAL_PERMISSIONS_RESULT;
                    }
                }
                break;
            case 144:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return STRING_TO_LIST_PATH_PERMISSIONS_RESULT;
                        case DOTNET:
                            return STRING_TO_LIST_PATH_PERMISSIONS_RESULT;
                        case JAVASCRIPT_BROWSER:
                            return STRING_TO_LIST_PATH_PERMISSIONS_RESULT;
                        case C:
                            return STRING_TO_LIST_PATH_PERMISSIONS_RESULT;
                        case IOS:
                            return STRING_TO_LIST_PATH_PERMISSIONS_RESULT;
                    }
                }
                break;
            case 145:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return STRING_TO_MEASURED_ENTITY_CLASS_METRICS;
                        case JAVASCRIPT_BROWSER:
                            return STRING_TO_MEASURED_ENTITY_CLASS_METRICS;
                    }
                }
                break;
            case 146:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return TOPIC_METRIC_COLLECTOR_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return TOPIC_METRIC_COLLECTOR_TO_NULL;
                    }
                }
                break;
            case 147:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return STRING_TO_NULL;
                        case JAVASCRIPT_BROWSER:
                            return STRING_TO_NULL;
                    }
                }
                break;
            case 148:
                if (protocol >= 16) {
                    switch(type) {
                        case JAVA:
                            return NULL_TO_TOPIC_METRIC_COLLECTOR_LIST;
                        case JAVASCRIPT_BROWSER:
                            return NULL_TO_TOPIC_METRIC_COLLECTOR_LIST;
                    }
                }
                break;

        }
        // Reached for an unknown ID, a protocol below the ID's lowest threshold, or a type no
        // reached tier lists. Callers tell these cases apart from a match only by the null.
        return null;
    }

    /**
     * Uses the definition's ID, so a null definition throws NullPointerException before any
     * lookup. The raw Pair is passed back through an unchecked conversion, so the Q and A bindings
     * are not checked at runtime against the classes in the table.
     */
    @Override
    public <Q, A> Pair<Class<? extends Serialiser<Q>>, Class<? extends Serialiser<A>>> serialisersFor(ServiceDefinition<Q, A> def, ClientSummary.ClientType type, int protocol) {
        return serialisers(def.getID(), type, protocol);
    }

    /**
     * Same lookup keyed directly by service ID. The generic Q and A are chosen by the caller and
     * are not checked against the returned classes.
     */
    @Override
    public <Q, A> Pair<Class<? extends Serialiser<Q>>, Class<? extends Serialiser<A>>> serialisersFor(int sid, ClientSummary.ClientType type, int protocol) {
        return serialisers(sid, type, protocol);
    }

    /**
     * Runs the same switch, so a true result means either serialisersFor overload would return a
     * non-null pair for the same ID, type and protocol. A null type can still throw for IDs with a
     * type switch.
     */
    @Override
    public boolean hasSerialisersFor(int id, ClientSummary.ClientType type, int protocol) {
        return serialisers(id, type, protocol) != null;
    }
}
