package com.dortaria.diffusion.command.services.definition;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequest;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.types.ErrorReportList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Holds one shared ServiceDefinition constant per service, each typed by its request and response,
 * with Void standing for a request or response that carries no value. Several constants share the
 * same pair of types (SUBSCRIBE and UNSUBSCRIBE, STREAM_SET_TOPIC and STREAM_APPLY_DELTA, the
 * deprecated and current message receiver registrations), so the types alone never identify a
 * service, and callers must pick the constant itself. BY_SERVICE_ID has length 205, so only IDs 0
 * to 204 can be looked up; any other ID throws ArrayIndexOutOfBoundsException rather than
 * returning null. Any slot that nothing has stored into is null, so a lookup must treat null as an
 * unknown service. Static fields are initialised in the order they are written, which means the
 * array is already allocated while every constant below it is constructed; declaring it after them
 * would leave it null during their construction.
 */
public final class CommonServices {
    /**
     * An array that maps service IDs to service definitions.
     */
    @SuppressFBWarnings("MS_PKGPROTECT")
    public static final ServiceDefinition<?, ?>[] BY_SERVICE_ID = new ServiceDefinition<?, ?>[205];

    /**
     * Subscribe request.
     */
    public static final ServiceDefinition<TopicSelectionRequest, Void> SUBSCRIBE =
            new ServiceDefinition3();

    /**
     * Unsubscribe request.
     */
    public static final ServiceDefinition<TopicSelectionRequest, Void> UNSUBSCRIBE =
            new ServiceDefinition4();

    /**
     * Change principal request.
     */
    public static final ServiceDefinition<ChangePrincipalRequest, Boolean> CHANGE_PRINCIPAL =
            new ServiceDefinition5();


    /**
     * Subscribe control of selected topics.
     */
    public static final ServiceDefinition<SubscriptionRequest, Void> SUBSCRIBE_CONTROL =
            new ServiceDefinition10();

    /**
     * Unsubscribe control of selected topics.
     */
    public static final ServiceDefinition<SubscriptionRequest, Void> UNSUBSCRIBE_CONTROL =
            new ServiceDefinition11();

    /**
     * Queue event.
     */
    public static final ServiceDefinition<QueueEventRequest, Void> QUEUE_EVENT_HANDLER =
            new ServiceDefinition13();

    /**
     * Close a client.
     */
    public static final ServiceDefinition<CloseClientRequest, Void> CLOSE_CLIENT =
            new ServiceDefinition14();

    /**
     * Update client queue conflation settings.
     */
    public static final ServiceDefinition<SetClientQueueConflationRequest, Void> SET_CLIENT_CONFLATION =
            new ServiceDefinition15();

    /**
     * Register as server control client.
     */
    public static final ServiceDefinition<ControlRegistrationRequestImpl, Void> SERVER_CONTROL_REGISTRATION =
            new ServiceDefinition18();

    /**
     * Deregister as server control client.
     */
    public static final ServiceDefinition<ControlRegistrationParameters, Void> SERVER_CONTROL_DEREGISTRATION =
            new ServiceDefinition19();

    /**
     * Register for topic control.
     */
    public static final ServiceDefinition<TopicControlRegistrationRequest, Void> TOPIC_CONTROL_REGISTRATION =
            new ServiceDefinition20();

    /**
     * Deregister from topic control.
     */
    public static final ServiceDefinition<TopicControlRegistrationParameters, Void> TOPIC_CONTROL_DEREGISTRATION =
            new ServiceDefinition21();

    /**
     * Missing topic propagation request.
     */
    public static final ServiceDefinition<MissingTopicPropagationRequest, Boolean> MISSING_TOPIC_PROPAGATION =
            new ServiceDefinition49();

    /**
     * Missing topic request.
     */
    public static final ServiceDefinition<MissingTopicRequest, Boolean> MISSING_TOPIC =
            new ServiceDefinition50();

    /**
     * System ping request.
     */
    public static final ServiceDefinition<PingRequest, PingResponse> SYSTEM_PING =
            new ServiceDefinition55();

    /**
     * User ping request.
     */
    public static final ServiceDefinition<PingRequest, PingResponse> USER_PING =
            new ServiceDefinition56();

    /**
     * System authentication request.
     */
    public static final ServiceDefinition<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration>
            GET_SYSTEM_AUTHENTICATION =
            new ServiceDefinition57();

    /**
     * System authentication set request.
     */
    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList>
            UPDATE_SYSTEM_AUTHENTICATION =
            new ServiceDefinition58();

    /**
     * Security request.
     */
    public static final ServiceDefinition<Void, SecurityControl.SecurityConfiguration> GET_SECURITY =
            new ServiceDefinition59();

    /**
     * Security set request.
     */
    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SECURITY =
            new ServiceDefinition60();

    /**
     * Register as control client for a message type.
     */
    @Deprecated
    public static final ServiceDefinition<MessageReceiverControlRegistrationRequest, Void>
            MESSAGE_RECEIVER_CONTROL_REGISTRATION =
            new ServiceDefinition63();

    /**
     * Deregister as control client for a message type.
     */
    @Deprecated
    public static final ServiceDefinition<MessageReceiverControlRegistrationParameters, Void>
            MESSAGE_RECEIVER_CONTROL_DEREGISTRATION =
            new ServiceDefinition64();


    /**
     * Subscribe a set of sessions.
     */
    public static final ServiceDefinition<SubscriptionByFilterRequest, CountOrParserErrors>
            FILTER_SUBSCRIBE =
            new ServiceDefinition65();


    /**
     * Unsubscribe a set of sessions.
     */
    public static final ServiceDefinition<SubscriptionByFilterRequest, CountOrParserErrors>
            FILTER_UNSUBSCRIBE =
            new ServiceDefinition66();

    /**
     * Get session properties.
     */
    public static final ServiceDefinition<GetSessionPropertiesRequest, GetSessionPropertiesResult>
            GET_SESSION_PROPERTIES =
            new ServiceDefinition67();

    /**
     * Set topic details level.
     */
    public static final ServiceDefinition<SetTopicDetailsLevelRequest, Void>
            SET_TOPIC_DETAILS_LEVEL =
            new ServiceDefinition68();


    /**
     * Register for session properties change notifications.
     */
    @Deprecated
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void>
            SESSION_PROPERTIES_REGISTRATION =
            new ServiceDefinition69();

    /**
     * Register for session properties change notifications.
     */
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void>
            SESSION_PROPERTIES_REGISTRATION_2 =
            new ServiceDefinition81();

    /**
     * Remove topics.
     */
    public static final ServiceDefinition<RemoveTopicsRequest, Integer> TOPIC_REMOVAL =
            new ServiceDefinition83();

    /**
     * Time-series range query.
     */
    public static final ServiceDefinition<RangeQueryRequest, RangeQueryResult>
            RANGE_QUERY =
            new ServiceDefinition84();

    /**
     * Messaging send.
     */
    public static final ServiceDefinition<MessagingSendRequest, MessagingResponse>
            MESSAGING_SEND =
            new ServiceDefinition85();

    /**
     * Messaging request-stream.
     */
    public static final ServiceDefinition<MessagingClientSendRequest, MessagingResponse>
            MESSAGING_RECEIVER_SERVER =
            new ServiceDefinition86();

    /**
     * Messaging request-stream.
     * <p>
     * Used when the server forwards a message from a client to a receiving client.
     */
    public static final ServiceDefinition<MessagingClientForwardSendRequest, MessagingResponse>
            MESSAGING_RECEIVER_CLIENT =
            new ServiceDefinition88();

    /**
     * Deregister from a topic notification.
     */
    public static final ServiceDefinition<ConversationId, Void>
            TOPIC_NOTIFICATION_DEREGISTRATION =
            new ServiceDefinition91();

    /**
     * Select topics for topic notifications.
     */
    public static final ServiceDefinition<TopicNotificationSelection, Void>
            TOPIC_NOTIFICATION_SELECTION =
            new ServiceDefinition94();

    /**
     * Deselect topics for topic notifications.
     */
    public static final ServiceDefinition<TopicNotificationSelection, Void>
            TOPIC_NOTIFICATION_DESELECTION =
            new ServiceDefinition95();

    /**
     * Register as control client for a message type.
     */
    public static final ServiceDefinition<MessageReceiverControlRegistrationRequest, Void>
            MESSAGING_RECEIVER_CONTROL_REGISTRATION =
            new ServiceDefinition97();

    /**
     * Deregister as control client for a message type.
     */
    public static final ServiceDefinition<MessageReceiverControlRegistrationParameters, Void>
            MESSAGING_RECEIVER_CONTROL_DEREGISTRATION =
            new ServiceDefinition98();

    /**
     * Time-series append request.
     */
    public static final ServiceDefinition<TimeSeriesAppendRequest, TimeSeries.EventMetadata>
            TIME_SERIES_APPEND =
            new ServiceDefinition99();

    /**
     * Time-series edit request.
     */
    public static final ServiceDefinition<TimeSeriesEditRequest,
            TimeSeries.EventMetadata> TIME_SERIES_EDIT =
            new ServiceDefinition100();

    /**
     * Messaging send by filter.
     */
    public static final ServiceDefinition<MessagingClientFilterSendRequest, CountOrParserErrors>
            MESSAGING_FILTER_SENDER =
            new ServiceDefinition102();

    /**
     * Set session properties.
     */
    public static final ServiceDefinition<SetSessionPropertiesRequest, SetSessionPropertiesResult>
            SET_SESSION_PROPERTIES =
            new ServiceDefinition105();

    /** Set session properties by filter. */
    public static final ServiceDefinition<SetSessionPropertiesFilterRequest, CountOrParserErrors>
            SET_SESSION_PROPERTIES_FILTER =
            new ServiceDefinition106();

    /**
     * Add a topic.
     */
    public static final ServiceDefinition<TopicAddRequest, TopicControl.AddTopicResult>
            TOPIC_ADD =
            new ServiceDefinition112();

    /**
     * Acquire a session lock.
     */
    public static final ServiceDefinition<SessionLockRequest, SessionLockAcquisition>
            ACQUIRE_SESSION_LOCK =
            new ServiceDefinition114();

    /**
     * Cancel session lock acquisition.
     */
    public static final ServiceDefinition<SessionLockRequestCancellation, Void>
            CANCEL_ACQUIRE_SESSION_LOCK =
            new ServiceDefinition115();

    /**
     * Release a session lock.
     */
    public static final ServiceDefinition<SessionLockAcquisition, Boolean>
            RELEASE_SESSION_LOCK =
            new ServiceDefinition116();

    /**
     * Fetch service.
     */
    public static final ServiceDefinition<FetchQuery, FetchQueryResult>
            FETCH_QUERY =
            new ServiceDefinition117();

    /**
     * Set the value of a topic.
     */
    public static final ServiceDefinition<SetTopicRequest, Void> SET_TOPIC =
            new ServiceDefinition118();

    /**
     * Authenticator registration.
     */
    public static final ServiceDefinition<AuthenticatorRegistrationRequest, Void> AUTHENTICATOR_REGISTRATION =
            new ServiceDefinition119();

    /**
     * Authentication request.
     */
    public static final ServiceDefinition<AuthenticatorRequest, AuthenticatorResponse> AUTHENTICATOR =
            new ServiceDefinition120();

    /**
     * Authenticator de-registration.
     */
    public static final ServiceDefinition<AuthenticatorRegistrationParameters, Void> AUTHENTICATOR_DEREGISTRATION =
            new ServiceDefinition121();

    /**
     * Add and set topic service.
     */
    public static final ServiceDefinition<AddAndSetTopicRequest, TopicControl.AddTopicResult> ADD_AND_SET_TOPIC =
            new ServiceDefinition122();

    /**
     * Change a clients authorisation roles.
     */
    public static final ServiceDefinition<ChangeAuthorisationRolesRequest, Void> CHANGE_AUTHORISATION_ROLES =
            new ServiceDefinition123();

    /**
     * Change a clients authorisation roles by filter.
     */
    public static final ServiceDefinition<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors>
            CHANGE_AUTHORISATION_ROLES_FILTER =
            new ServiceDefinition124();

    /**
     * Create update stream service.
     */
    public static final ServiceDefinition<CreateUpdateStreamRequest, CreateUpdateStreamResponse>
            CREATE_UPDATE_STREAM =
            new ServiceDefinition125();

    /**
     * Create update stream and set the initial topic value service.
     */
    public static final ServiceDefinition<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse>
            CREATE_UPDATE_STREAM_AND_SET =
            new ServiceDefinition126();

    /**
     * Check update stream service.
     */
    public static final ServiceDefinition<UpdateStreamId, Void>
            CHECK_UPDATE_STREAM =
            new ServiceDefinition127();

    /**
     * Stream set topic service.
     */
    public static final ServiceDefinition<UpdateStreamRequest, Void>
            STREAM_SET_TOPIC =
            new ServiceDefinition128();

    /**
     * Stream apply delta service.
     */
    public static final ServiceDefinition<UpdateStreamRequest, Void>
            STREAM_APPLY_DELTA =
            new ServiceDefinition129();

    /**
     * Stream add topic service.
     */
    public static final ServiceDefinition<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse>
            STREAM_ADD_TOPIC =
            new ServiceDefinition130();

    /**
     * Stream add and set topic service.
     */
    public static final ServiceDefinition<AddAndSetTopicRequest, UpdateStreamAddTopicResponse>
            STREAM_ADD_AND_SET_TOPIC =
            new ServiceDefinition131();

    /**
     * Fetch log entries.
     */
    public static final ServiceDefinition<LogEntriesRequest, LogEntriesResponse>
            FETCH_LOG_ENTRIES =
            new ServiceDefinition132();

    /**
     * Put session metric collector.
     */
    public static final ServiceDefinition<Metrics.SessionMetricCollector, ErrorReportList>
            PUT_SESSION_METRIC_COLLECTOR =
            new ServiceDefinition135();

    /**
     * Remove session metric collector.
     */
    public static final ServiceDefinition<String, Void> REMOVE_SESSION_METRIC_COLLECTOR =
            new ServiceDefinition136();

    /**
     * List session metric collectors.
     */
    public static final ServiceDefinition<Void, SessionMetricCollectorList> LIST_SESSION_METRIC_COLLECTORS =
            new ServiceDefinition137();

    /**
     * Create topic view.
     */
    public static final ServiceDefinition<NamedTopicViewSpecification, CreateTopicViewResult> CREATE_TOPIC_VIEW =
            new ServiceDefinition138();

    /**
     * Remove topic view.
     */
    public static final ServiceDefinition<String, Void> REMOVE_TOPIC_VIEW =
            new ServiceDefinition139();

    /**
     * List topic views.
     */
    public static final ServiceDefinition<Void, ListTopicViewsResult> LIST_TOPIC_VIEWS =
            new ServiceDefinition141();


    /**
     * Get server metrics.
     */
    public static final ServiceDefinition<Void, ServerMetrics>
            GET_SERVER_METRICS =
            new ServiceDefinition142();

    /**
     * List global permissions.
     */
    public static final ServiceDefinition<Void, GlobalPermissionsSet>
            LIST_GLOBAL_PERMISSIONS =
            new ServiceDefinition143();

    /**
     * List path permissions.
     * <p>
     * The request is the path for which permissions are being requested.
     */
    public static final ServiceDefinition<String, PathPermissionsSet>
            LIST_PATH_PERMISSIONS =
            new ServiceDefinition144();

    /**
     * Get measured entity class metrics.
     */
    public static final
    ServiceDefinition<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics>
            GET_MEASURED_ENTITY_CLASS_METRICS =
            new ServiceDefinition145();

    /**
     * Put topic metric collector.
     */
    public static final ServiceDefinition<Metrics.TopicMetricCollector, Void>
            PUT_TOPIC_METRIC_COLLECTOR =
            new ServiceDefinition146();

    /**
     * Remove topic metric collector.
     */
    public static final ServiceDefinition<String, Void> REMOVE_TOPIC_METRIC_COLLECTOR =
            new ServiceDefinition147();

    /**
     * List topic metric collectors.
     */
    public static final ServiceDefinition<Void, TopicMetricCollectorList> LIST_TOPIC_METRIC_COLLECTORS =
            new ServiceDefinition148();

    /**
     * Fetch JMX values.
     */
    public static final ServiceDefinition<JmxFetchRequest, JmxFetchResponse> FETCH_JMX_VALUES =
            new ServiceDefinition149();

    /**
     * JSON Patch.
     */
    public static final ServiceDefinition<ApplyJSONPatchRequest, Integer> APPLY_JSON_PATCH =
            new ServiceDefinition151();

    /**
     * Create remote server.
     */
    public static final ServiceDefinition<RemoteServerDefinition, CreateRemoteServerResult> CREATE_REMOTE_SERVER =
            new ServiceDefinition157();

    /**
     * Remove remote server.
     */
    public static final ServiceDefinition<String, Void> REMOVE_REMOTE_SERVER =
            new ServiceDefinition158();

    /**
     * Replace License.
     */
    public static final ServiceDefinition<IBytes, ReplaceLicenceResponse> REPLACE_LICENCE =
            new ServiceDefinition159();

    /**
     * Close Client by filter service.
     */
    public static final ServiceDefinition<String, CountOrParserErrors> CLOSE_CLIENT_FILTER =
            new ServiceDefinition162();

    /**
     * Set client queue conflation by filter.
     */
    public static final ServiceDefinition<SetClientQueueConflationFilterRequest, CountOrParserErrors>
            SET_CLIENT_CONFLATION_FILTER =
            new ServiceDefinition163();

    /**
     * List remote servers.
     */
    public static final ServiceDefinition<Void, ListRemoteServersResult> LIST_REMOTE_SERVERS =
            new ServiceDefinition164();

    /**
     * Check a remote server.
     */
    public static final ServiceDefinition<String, RemoteServers.CheckRemoteServerResult> CHECK_REMOTE_SERVER =
            new ServiceDefinition165();

    /**
     * Time-series timestamped append request.
     */
    public static final ServiceDefinition<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata>
            TIME_SERIES_TIMESTAMP_APPEND =
            new ServiceDefinition166();

    /**
     * Session fetch service.
     */
    public static final ServiceDefinition<SessionFetchQuery, SessionFetchQueryResult>
            SESSION_FETCH =
            new ServiceDefinition168();

    /**
     * Gateway Client Request.
     */
    public static final ServiceDefinition<GatewayClientRequest, GatewayResponse>
            GATEWAY_CLIENT_REQUEST =
            new ServiceDefinition170();

    /**
     * Gateway Request.
     */
    public static final ServiceDefinition<GatewayRequest, GatewayResponse> GATEWAY_REQUEST =
            new ServiceDefinition171();

    /**
     * Register Gateway Client.
     */
    public static final ServiceDefinition<GatewayClientKey, Void> REGISTER_GATEWAY_CLIENT =
            new ServiceDefinition173();
}
