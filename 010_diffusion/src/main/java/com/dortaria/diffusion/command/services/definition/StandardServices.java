package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellationSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestSerialiser;
import com.dortaria.diffusion.command.commands.Protocol14UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol22UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol5UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol9UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.FilterResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullCountOrParserSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullIntegerSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol15SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol16SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol5CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelectorSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol23MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelectionSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol15FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol16FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol17FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol18FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKeySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.Protocol24GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequestSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.command.commands.log.Protocol15LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.Protocol18LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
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
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.commands.security.Protocol14PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.Protocol22PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuerySerialiser;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequest;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImplSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEventSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.replication.topic.streams.TopicRemovedSerialiser;
import com.dortaria.diffusion.security.common.Protocol14SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol16SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol22SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol4SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.servers.CheckRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.Protocol18CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol18ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol18RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol23CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol23ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol23RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotification;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotificationSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResult;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResultSerialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableSerialiser;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchList;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchListSerialiser;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsSerialiser;
import com.dortaria.diffusion.statistics.Protocol16MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol21MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.ServerMetricsSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol16SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol16TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequestSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequest;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequestSerialiser;
import com.dortaria.diffusion.topics.info.Protocol12TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.Protocol15CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol15UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol19CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol19UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamIdSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.CreateTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.GetTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResultSerialiser;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecificationSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Arrays;
import java.util.stream.Stream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Maps numeric service ids to their definitions through a fixed array filled once at class
 * initialisation.
 * <p>
 * Each nested ServiceDefinitionN class is built with the id N and picks its request and response
 * serialiser pair from the client type and protocol version, caching each pair the first time it
 * is used. A null result means the service is not available for that combination. The one-way
 * definitions pick a single serialiser through serialiserFor.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    // Service definitions indexed by service id
    @SuppressFBWarnings("MS_PKGPROTECT")
    public static final ServiceDefinition<?, ?>[] BY_SERVICE_ID =
            new ServiceDefinition[184];

    public static final ServiceDefinition<String, Void> SUBSCRIBE =
            new ServiceDefinition3();

    public static final ServiceDefinition<String, Void> UNSUBSCRIBE =
            new ServiceDefinition4();

    public static final ServiceDefinition<ChangePrincipalRequest, Boolean> CHANGE_PRINCIPAL =
            new ServiceDefinition5();

    public static final ServiceDefinition<SubscriptionRequest, Void> SUBSCRIBE_CONTROL =
            new ServiceDefinition10();

    public static final ServiceDefinition<SubscriptionRequest, Void> UNSUBSCRIBE_CONTROL =
            new ServiceDefinition11();

    public static final ServiceDefinition<QueueEventRequest, Void> QUEUE_EVENT_HANDLER =
            new ServiceDefinition13();

    public static final ServiceDefinition<CloseClientRequest, Void> CLOSE_CLIENT =
            new ServiceDefinition14();

    public static final ServiceDefinition<SetClientQueueConflationRequest, Void> SET_CLIENT_CONFLATION =
            new ServiceDefinition15();

    public static final ServiceDefinition<ControlRegistrationRequestImpl, Void> SERVER_CONTROL_REGISTRATION =
            new ServiceDefinition18();

    public static final ServiceDefinition<ControlRegistrationParameters, Void> SERVER_CONTROL_DEREGISTRATION =
            new ServiceDefinition19();

    public static final ServiceDefinition<TopicControlRegistrationRequest, Void> TOPIC_CONTROL_REGISTRATION =
            new ServiceDefinition20();

    public static final ServiceDefinition<TopicControlRegistrationParameters, Void> TOPIC_CONTROL_DEREGISTRATION =
            new ServiceDefinition21();

    public static final ServiceDefinition<MissingTopicPropagationRequest, Boolean> MISSING_TOPIC_PROPAGATION =
            new ServiceDefinition49();

    public static final ServiceDefinition<MissingTopicRequest, Boolean> MISSING_TOPIC =
            new ServiceDefinition50();

    public static final ServiceDefinition<RoutingSubscriptionControlRequest, Void> ROUTING_SUBSCRIBE_CONTROL =
            new ServiceDefinition51();

    public static final ServiceDefinition<RoutingSubscriptionResponse, Boolean> ROUTING_SUBSCRIBE_CALLBACK =
            new ServiceDefinition52();

    public static final ServiceDefinition<PingRequest, PingResponse> SYSTEM_PING =
            new ServiceDefinition55();

    /**
     * Shares its request and response types with SYSTEM_PING and differs only by id, 56 against
     * 55, so the id alone picks which ping service a call reaches.
     */
    public static final ServiceDefinition<PingRequest, PingResponse> USER_PING =
            new ServiceDefinition56();

    public static final ServiceDefinition<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration> GET_SYSTEM_AUTHENTICATION =
            new ServiceDefinition57();

    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SYSTEM_AUTHENTICATION =
            new ServiceDefinition58();

    public static final ServiceDefinition<Void, SecurityControl.SecurityConfiguration> GET_SECURITY =
            new ServiceDefinition59();

    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SECURITY =
            new ServiceDefinition60();

    /**
     * Still registered under id 63 so incoming requests with this id are recognised.
     */
    @Deprecated
    public static final ServiceDefinition<MessageReceiverControlRegistrationRequest, Void> MESSAGE_RECEIVER_CONTROL_REGISTRATION =
            new ServiceDefinition63();

    @Deprecated
    public static final ServiceDefinition<MessageReceiverControlRegistrationParameters, Void> MESSAGE_RECEIVER_CONTROL_DEREGISTRATION =
            new ServiceDefinition64();

    public static final ServiceDefinition<SessionFilterAndTopicSelector, CountOrParserErrors> FILTER_SUBSCRIBE =
            new ServiceDefinition65();

    public static final ServiceDefinition<SessionFilterAndTopicSelector, CountOrParserErrors> FILTER_UNSUBSCRIBE =
            new ServiceDefinition66();

    public static final ServiceDefinition<GetSessionPropertiesRequest, GetSessionPropertiesResult> GET_SESSION_PROPERTIES =
            new ServiceDefinition67();

    public static final ServiceDefinition<SetTopicDetailsLevelRequest, Void> SET_TOPIC_DETAILS_LEVEL =
            new ServiceDefinition68();

    @Deprecated
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void> SESSION_PROPERTIES_REGISTRATION =
            new ServiceDefinition69();

    /**
     * Uses the same request type as the deprecated SESSION_PROPERTIES_REGISTRATION but a separate
     * id, 81 against 69; both stay registered.
     */
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void> SESSION_PROPERTIES_REGISTRATION_2 =
            new ServiceDefinition81();

    public static final ServiceDefinition<RemoveTopicsRequest, Integer> TOPIC_REMOVAL =
            new ServiceDefinition83();

    public static final ServiceDefinition<RangeQueryRequest, RangeQueryResult> RANGE_QUERY =
            new ServiceDefinition84();

    public static final ServiceDefinition<MessagingSendRequest, MessagingResponse> MESSAGING_SEND =
            new ServiceDefinition85();

    public static final ServiceDefinition<MessagingClientSendRequest, MessagingResponse> MESSAGING_RECEIVER_SERVER =
            new ServiceDefinition86();

    public static final ServiceDefinition<MessagingClientForwardSendRequest, MessagingResponse> MESSAGING_RECEIVER_CLIENT =
            new ServiceDefinition88();

    public static final ServiceDefinition<ConversationId, Void> TOPIC_NOTIFICATION_DEREGISTRATION =
            new ServiceDefinition91();

    public static final ServiceDefinition<TopicNotificationSelection, Void> TOPIC_NOTIFICATION_SELECTION =
            new ServiceDefinition94();

    public static final ServiceDefinition<TopicNotificationSelection, Void> TOPIC_NOTIFICATION_DESELECTION =
            new ServiceDefinition95();

    public static final ServiceDefinition<ForwardedCommandRequest, IBytes> FORWARDING_COMMAND_SERVICE =
            new ServiceDefinition96();

    public static final ServiceDefinition<MessageReceiverControlRegistrationRequest, Void> MESSAGING_RECEIVER_CONTROL_REGISTRATION =
            new ServiceDefinition97();

    public static final ServiceDefinition<MessageReceiverControlRegistrationParameters, Void> MESSAGING_RECEIVER_CONTROL_DEREGISTRATION =
            new ServiceDefinition98();

    public static final ServiceDefinition<TimeSeriesAppendRequest, TimeSeries.EventMetadata> TIME_SERIES_APPEND =
            new ServiceDefinition99();

    public static final ServiceDefinition<TimeSeriesEditRequest, TimeSeries.EventMetadata> TIME_SERIES_EDIT =
            new ServiceDefinition100();

    public static final ServiceDefinition<MessagingClientFilterSendRequest, CountOrParserErrors> MESSAGING_FILTER_SENDER =
            new ServiceDefinition102();

    public static final ServiceDefinition<SetSessionPropertiesRequest, SetSessionPropertiesResult> SET_SESSION_PROPERTIES =
            new ServiceDefinition105();

    public static final ServiceDefinition<SetSessionPropertiesFilterRequest, CountOrParserErrors> SET_SESSION_PROPERTIES_FILTER =
            new ServiceDefinition106();

    public static final ServiceDefinition<RemoveOwnedTopicsRequest, OwnedTopicRemovalServiceResult> OWNED_TOPIC_REMOVAL =
            new ServiceDefinition110();

    public static final ServiceDefinition<TopicAddRequest, TopicControl.AddTopicResult> TOPIC_ADD =
            new ServiceDefinition112();

    public static final ServiceDefinition<SessionLockRequest, SessionLockAcquisition> ACQUIRE_SESSION_LOCK =
            new ServiceDefinition114();

    public static final ServiceDefinition<SessionLockRequestCancellation, Void> CANCEL_ACQUIRE_SESSION_LOCK =
            new ServiceDefinition115();

    public static final ServiceDefinition<SessionLockAcquisition, Boolean> RELEASE_SESSION_LOCK =
            new ServiceDefinition116();

    public static final ServiceDefinition<FetchQuery, FetchQueryResult> FETCH_QUERY =
            new ServiceDefinition117();

    public static final ServiceDefinition<SetTopicRequest, Void> SET_TOPIC =
            new ServiceDefinition118();

    public static final ServiceDefinition<AuthenticatorRegistrationRequest, Void> AUTHENTICATOR_REGISTRATION =
            new ServiceDefinition119();

    public static final ServiceDefinition<AuthenticatorRequest, AuthenticatorResponse> AUTHENTICATOR =
            new ServiceDefinition120();

    public static final ServiceDefinition<AuthenticatorRegistrationParameters, Void> AUTHENTICATOR_DEREGISTRATION =
            new ServiceDefinition121();

    public static final ServiceDefinition<AddAndSetTopicRequest, TopicControl.AddTopicResult> ADD_AND_SET_TOPIC =
            new ServiceDefinition122();

    public static final ServiceDefinition<ChangeAuthorisationRolesRequest, Void> CHANGE_AUTHORISATION_ROLES =
            new ServiceDefinition123();

    public static final ServiceDefinition<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors> CHANGE_AUTHORISATION_ROLES_FILTER =
            new ServiceDefinition124();

    public static final ServiceDefinition<CreateUpdateStreamRequest, CreateUpdateStreamResponse> CREATE_UPDATE_STREAM =
            new ServiceDefinition125();

    public static final ServiceDefinition<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> CREATE_UPDATE_STREAM_AND_SET =
            new ServiceDefinition126();

    public static final ServiceDefinition<UpdateStreamId, Void> CHECK_UPDATE_STREAM =
            new ServiceDefinition127();

    public static final ServiceDefinition<UpdateStreamRequest, Void> STREAM_SET_TOPIC =
            new ServiceDefinition128();

    public static final ServiceDefinition<UpdateStreamRequest, Void> STREAM_APPLY_DELTA =
            new ServiceDefinition129();

    public static final ServiceDefinition<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> STREAM_ADD_TOPIC =
            new ServiceDefinition130();

    public static final ServiceDefinition<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> STREAM_ADD_AND_SET_TOPIC =
            new ServiceDefinition131();

    public static final ServiceDefinition<LogEntriesRequest, LogEntriesResponse> FETCH_LOG_ENTRIES =
            new ServiceDefinition132();

    public static final ServiceDefinition<Integer, Void> ENSURE_PARTITION_REPLICATED =
            new ServiceDefinition133();

    public static final ServiceDefinition<Metrics.SessionMetricCollector, ErrorReportList> PUT_SESSION_METRIC_COLLECTOR =
            new ServiceDefinition135();

    public static final ServiceDefinition<String, Void> REMOVE_SESSION_METRIC_COLLECTOR =
            new ServiceDefinition136();

    public static final ServiceDefinition<Void, SessionMetricCollectorList> LIST_SESSION_METRIC_COLLECTORS =
            new ServiceDefinition137();

    public static final ServiceDefinition<NamedTopicViewSpecification, CreateTopicViewResult> CREATE_TOPIC_VIEW =
            new ServiceDefinition138();

    public static final ServiceDefinition<String, Void> REMOVE_TOPIC_VIEW =
            new ServiceDefinition139();

    public static final ServiceDefinition<Void, ListTopicViewsResult> LIST_TOPIC_VIEWS =
            new ServiceDefinition141();

    public static final ServiceDefinition<Void, ServerMetrics> GET_SERVER_METRICS =
            new ServiceDefinition142();

    public static final ServiceDefinition<Void, GlobalPermissionsSet> LIST_GLOBAL_PERMISSIONS =
            new ServiceDefinition143();

    public static final ServiceDefinition<String, PathPermissionsSet> LIST_PATH_PERMISSIONS =
            new ServiceDefinition144();

    public static final ServiceDefinition<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics> GET_MEASURED_ENTITY_CLASS_METRICS =
            new ServiceDefinition145();

    public static final ServiceDefinition<Metrics.TopicMetricCollector, Void> PUT_TOPIC_METRIC_COLLECTOR =
            new ServiceDefinition146();

    public static final ServiceDefinition<String, Void> REMOVE_TOPIC_METRIC_COLLECTOR =
            new ServiceDefinition147();

    public static final ServiceDefinition<Void, TopicMetricCollectorList> LIST_TOPIC_METRIC_COLLECTORS =
            new ServiceDefinition148();

    public static final ServiceDefinition<JmxFetchRequest, JmxFetchResponse> FETCH_JMX_VALUES =
            new ServiceDefinition149();

    public static final ServiceDefinition<PeerAuthenticatorRequest, PeerAuthenticatorResponse> PEER_AUTHENTICATOR =
            new ServiceDefinition150();

    public static final ServiceDefinition<ApplyJSONPatchRequest, Integer> APPLY_JSON_PATCH =
            new ServiceDefinition151();

    public static final ServiceDefinition<MissingTopicEvent, Void> PEER_HANDLE_MISSING_TOPIC =
            new ServiceDefinition152();

    public static final ServiceDefinition<TopicRemovalStateChangeEvent, Void> NOTIFY_TOPIC_REMOVAL_STATE_CHANGE =
            new ServiceDefinition153();

    public static final ServiceDefinition<TopicRemovalStateRequest, TopicRemovalStateResponse> QUERY_TOPIC_REMOVAL_STATE =
            new ServiceDefinition154();

    public static final ServiceDefinition<TopicRemovalClusterStateRequest, TopicRemovalStateResponse> QUERY_CLUSTER_TOPIC_REMOVAL_STATE =
            new ServiceDefinition155();

    public static final ServiceDefinition<PeerMessagingSendRequest, MessagingResponse> PEER_MESSAGING_SEND =
            new ServiceDefinition156();

    public static final ServiceDefinition<RemoteServerDefinition, CreateRemoteServerResult> CREATE_REMOTE_SERVER =
            new ServiceDefinition157();

    public static final ServiceDefinition<String, Void> REMOVE_REMOTE_SERVER =
            new ServiceDefinition158();

    public static final ServiceDefinition<IBytes, ReplaceLicenceResponse> REPLACE_LICENCE =
            new ServiceDefinition159();

    public static final ServiceDefinition<MessagingClientFilterSendRequest, Integer> PEER_MESSAGING_SEND_FILTER =
            new ServiceDefinition160();

    public static final ServiceDefinition<MessagingClientSendRequest, MessagingResponse> PEER_MESSAGING_SEND_CLIENT =
            new ServiceDefinition161();

    public static final ServiceDefinition<String, CountOrParserErrors> CLOSE_CLIENT_FILTER =
            new ServiceDefinition162();

    public static final ServiceDefinition<SetClientQueueConflationFilterRequest, CountOrParserErrors> SET_CLIENT_CONFLATION_FILTER =
            new ServiceDefinition163();

    public static final ServiceDefinition<Void, ListRemoteServersResult> LIST_REMOTE_SERVERS =
            new ServiceDefinition164();

    public static final ServiceDefinition<String, RemoteServers.CheckRemoteServerResult> CHECK_REMOTE_SERVER =
            new ServiceDefinition165();

    public static final ServiceDefinition<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata> TIME_SERIES_TIMESTAMP_APPEND =
            new ServiceDefinition166();

    public static final ServiceDefinition<MQTTPublishRequest, Void> FORWARD_MQTT_PUBLISH =
            new ServiceDefinition167();

    public static final ServiceDefinition<SessionFetchQuery, SessionFetchQueryResult> SESSION_FETCH =
            new ServiceDefinition168();

    public static final ServiceDefinition<MQTTSessionNotification, MQTTSessionTakeOverResult> MQTT_SESSION_TAKE_OVER =
            new ServiceDefinition169();

    public static final ServiceDefinition<GatewayClientRequest, GatewayResponse> GATEWAY_CLIENT_REQUEST =
            new ServiceDefinition170();

    public static final ServiceDefinition<GatewayRequest, GatewayResponse> GATEWAY_REQUEST =
            new ServiceDefinition171();

    public static final ServiceDefinition<GatewayClientRequest, GatewayResponse> PEER_GATEWAY_CLIENT_REQUEST =
            new ServiceDefinition172();

    public static final ServiceDefinition<GatewayClientKey, Void> REGISTER_GATEWAY_CLIENT =
            new ServiceDefinition173();

    public static final ServiceDefinition<GatewayClientKey, Void> REMOVE_GATEWAY_CLIENT =
            new ServiceDefinition174();

    public static final ServiceDefinition<Void, GatewayClientList> GET_GATEWAY_CLIENTS =
            new ServiceDefinition175();

    public static final ServiceDefinition<SessionTrees.BranchMappingTable, Void> PUT_BRANCH_MAPPING_TABLE =
            new ServiceDefinition176();

    public static final ServiceDefinition<Void, SessionTreeBranchList> GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS =
            new ServiceDefinition177();

    public static final ServiceDefinition<String, SessionTrees.BranchMappingTable> GET_BRANCH_MAPPING_TABLE =
            new ServiceDefinition178();

    public static final ServiceDefinition<MissingTopicEvent, Void> MISSING_TOPIC_PROPAGATOR =
            new ServiceDefinition179();

    public static final ServiceDefinition<GatewayClient, GatewayRegistrationResponse> GATEWAY_REGISTRATION =
            new ServiceDefinition180();

    public static final ServiceDefinition<GatewayClient, Void> GATEWAY_SAVE_CONFIGURATION =
            new ServiceDefinition181();

    public static final ServiceDefinition<String, GetTopicViewResult> GET_TOPIC_VIEW =
            new ServiceDefinition182();

    public static final ServiceDefinition<GatewayValidationRequest, Gateway.GatewayValidationResponse> GATEWAY_VALIDATION =
            new ServiceDefinition183();

    public static final OneWayServiceDefinition<UnsubscriptionNotification> NOTIFY_UNSUBSCRIPTION =
            new ServiceDefinition42();

    @Deprecated
    public static final OneWayServiceDefinition<SessionPropertiesEvent> SESSION_PROPERTIES_EVENT =
            new ServiceDefinition70();

    public static final OneWayServiceDefinition<SessionPropertiesEventBatch> SESSION_PROPERTIES_EVENT_2 =
            new ServiceDefinition82();

    public static final OneWayServiceDefinition<TopicSpecificationInfo> NOTIFY_SUBSCRIPTION =
            new ServiceDefinition87();

    public static final OneWayServiceDefinition<TopicNotificationEvent> TOPIC_NOTIFICATION_EVENTS =
            new ServiceDefinition92();

    public static final OneWayServiceDefinition<TopicDescendantEvent> TOPIC_DESCENDANT_EVENTS =
            new ServiceDefinition93();

    public static final OneWayServiceDefinition<FilterResponse> FILTER_RESPONSE =
            new ServiceDefinition103();

    public static final OneWayServiceDefinition<PartitionEvent> PARTITION_EVENT =
            new ServiceDefinition104();

    public static final OneWayServiceDefinition<TopicSpecificationInfo> REPLICATION_STREAM_TOPIC_ADDED =
            new ServiceDefinition107();

    public static final OneWayServiceDefinition<TopicRemoved> REPLICATION_STREAM_TOPIC_REMOVED =
            new ServiceDefinition108();

    public static final OneWayServiceDefinition<SerialisedObject> SEND_SERIALISED_OBJECT =
            new ServiceDefinition134();

    public static final OneWayServiceDefinition<SerialisedKey> REMOVE_SERIALISED_OBJECT =
            new ServiceDefinition140();

    static {
        // Each slot index must equal the id passed to that definition's constructor, as with
        // SUBSCRIBE, built with id 3 and stored at 3. Java runs static initialisers in textual
        // order, so this block must come after every field it reads; a field declared later would
        // still be null here. Indexes never seen here, such as 0 to 2 or 6 to 9, stay null.
        BY_SERVICE_ID[3] = SUBSCRIBE;
        BY_SERVICE_ID[4] = UNSUBSCRIBE;
        BY_SERVICE_ID[5] = CHANGE_PRINCIPAL;
        BY_SERVICE_ID[10] = SUBSCRIBE_CONTROL;
        BY_SERVICE_ID[11] = UNSUBSCRIBE_CONTROL;
        BY_SERVICE_ID[13] = QUEUE_EVENT_HANDLER;
        BY_SERVICE_ID[14] = CLOSE_CLIENT;
        BY_SERVICE_ID[15] = SET_CLIENT_CONFLATION;
        BY_SERVICE_ID[18] = SERVER_CONTROL_REGISTRATION;
        BY_SERVICE_ID[19] = SERVER_CONTROL_DEREGISTRATION;
        BY_SERVICE_ID[20] = TOPIC_CONTROL_REGISTRATION;
        BY_SERVICE_ID[21] = TOPIC_CONTROL_DEREGISTRATION;
        BY_SERVICE_ID[49] = MISSING_TOPIC_PROPAGATION;
        BY_SERVICE_ID[50] = MISSING_TOPIC;
        BY_SERVICE_ID[51] = ROUTING_SUBSCRIBE_CONTROL;
        BY_SERVICE_ID[52] = ROUTING_SUBSCRIBE_CALLBACK;
        BY_SERVICE_ID[55] = SYSTEM_PING;
        BY_SERVICE_ID[56] = USER_PING;
        BY_SERVICE_ID[57] = GET_SYSTEM_AUTHENTICATION;
        BY_SERVICE_ID[58] = UPDATE_SYSTEM_AUTHENTICATION;
        BY_SERVICE_ID[59] = GET_SECURITY;
        BY_SERVICE_ID[60] = UPDATE_SECURITY;
        BY_SERVICE_ID[63] = MESSAGE_RECEIVER_CONTROL_REGISTRATION;
        BY_SERVICE_ID[64] = MESSAGE_RECEIVER_CONTROL_DEREGISTRATION;
        BY_SERVICE_ID[65] = FILTER_SUBSCRIBE;
        BY_SERVICE_ID[66] = FILTER_UNSUBSCRIBE;
        BY_SERVICE_ID[67] = GET_SESSION_PROPERTIES;
        BY_SERVICE_ID[68] = SET_TOPIC_DETAILS_LEVEL;
        BY_SERVICE_ID[69] = SESSION_PROPERTIES_REGISTRATION;
        BY_SERVICE_ID[81] = SESSION_PROPERTIES_REGISTRATION_2;
        BY_SERVICE_ID[83] = TOPIC_REMOVAL;
        BY_SERVICE_ID[84] = RANGE_QUERY;
        BY_SERVICE_ID[85] = MESSAGING_SEND;
        BY_SERVICE_ID[86] = MESSAGING_RECEIVER_SERVER;
        BY_SERVICE_ID[88] = MESSAGING_RECEIVER_CLIENT;
        BY_SERVICE_ID[91] = TOPIC_NOTIFICATION_DEREGISTRATION;
        BY_SERVICE_ID[94] = TOPIC_NOTIFICATION_SELECTION;
        BY_SERVICE_ID[95] = TOPIC_NOTIFICATION_DESELECTION;
        BY_SERVICE_ID[96] = FORWARDING_COMMAND_SERVICE;
        BY_SERVICE_ID[97] = MESSAGING_RECEIVER_CONTROL_REGISTRATION;
        BY_SERVICE_ID[98] = MESSAGING_RECEIVER_CONTROL_DEREGISTRATION;
        BY_SERVICE_ID[99] = TIME_SERIES_APPEND;
        BY_SERVICE_ID[100] = TIME_SERIES_EDIT;
        BY_SERVICE_ID[102] = MESSAGING_FILTER_SENDER;
        BY_SERVICE_ID[105] = SET_SESSION_PROPERTIES;
        BY_SERVICE_ID[106] = SET_SESSION_PROPERTIES_FILTER;
        BY_SERVICE_ID[110] = OWNED_TOPIC_REMOVAL;
        BY_SERVICE_ID[112] = TOPIC_ADD;
        BY_SERVICE_ID[114] = ACQUIRE_SESSION_LOCK;
        BY_SERVICE_ID[115] = CANCEL_ACQUIRE_SESSION_LOCK;
        BY_SERVICE_ID[116] = RELEASE_SESSION_LOCK;
        BY_SERVICE_ID[117] = FETCH_QUERY;
        BY_SERVICE_ID[118] = SET_TOPIC;
        BY_SERVICE_ID[119] = AUTHENTICATOR_REGISTRATION;
        BY_SERVICE_ID[120] = AUTHENTICATOR;
        BY_SERVICE_ID[121] = AUTHENTICATOR_DEREGISTRATION;
        BY_SERVICE_ID[122] = ADD_AND_SET_TOPIC;
        BY_SERVICE_ID[123] = CHANGE_AUTHORISATION_ROLES;
        BY_SERVICE_ID[124] = CHANGE_AUTHORISATION_ROLES_FILTER;
        BY_SERVICE_ID[125] = CREATE_UPDATE_STREAM;
        BY_SERVICE_ID[126] = CREATE_UPDATE_STREAM_AND_SET;
        BY_SERVICE_ID[127] = CHECK_UPDATE_STREAM;
        BY_SERVICE_ID[128] = STREAM_SET_TOPIC;
        BY_SERVICE_ID[129] = STREAM_APPLY_DELTA;
        BY_SERVICE_ID[130] = STREAM_ADD_TOPIC;
        BY_SERVICE_ID[131] = STREAM_ADD_AND_SET_TOPIC;
        BY_SERVICE_ID[132] = FETCH_LOG_ENTRIES;
        BY_SERVICE_ID[133] = ENSURE_PARTITION_REPLICATED;
        BY_SERVICE_ID[135] = PUT_SESSION_METRIC_COLLECTOR;
        BY_SERVICE_ID[136] = REMOVE_SESSION_METRIC_COLLECTOR;
        BY_SERVICE_ID[137] = LIST_SESSION_METRIC_COLLECTORS;
        BY_SERVICE_ID[138] = CREATE_TOPIC_VIEW;
        BY_SERVICE_ID[139] = REMOVE_TOPIC_VIEW;
        BY_SERVICE_ID[141] = LIST_TOPIC_VIEWS;
        BY_SERVICE_ID[142] = GET_SERVER_METRICS;
        BY_SERVICE_ID[143] = LIST_GLOBAL_PERMISSIONS;
        BY_SERVICE_ID[144] = LIST_PATH_PERMISSIONS;
        BY_SERVICE_ID[145] = GET_MEASURED_ENTITY_CLASS_METRICS;
        BY_SERVICE_ID[146] = PUT_TOPIC_METRIC_COLLECTOR;
        BY_SERVICE_ID[147] = REMOVE_TOPIC_METRIC_COLLECTOR;
        BY_SERVICE_ID[148] = LIST_TOPIC_METRIC_COLLECTORS;
        BY_SERVICE_ID[149] = FETCH_JMX_VALUES;
        BY_SERVICE_ID[150] = PEER_AUTHENTICATOR;
        BY_SERVICE_ID[151] = APPLY_JSON_PATCH;
        BY_SERVICE_ID[152] = PEER_HANDLE_MISSING_TOPIC;
        BY_SERVICE_ID[153] = NOTIFY_TOPIC_REMOVAL_STATE_CHANGE;
        BY_SERVICE_ID[154] = QUERY_TOPIC_REMOVAL_STATE;
        BY_SERVICE_ID[155] = QUERY_CLUSTER_TOPIC_REMOVAL_STATE;
        BY_SERVICE_ID[156] = PEER_MESSAGING_SEND;
        BY_SERVICE_ID[157] = CREATE_REMOTE_SERVER;
        BY_SERVICE_ID[158] = REMOVE_REMOTE_SERVER;
        BY_SERVICE_ID[159] = REPLACE_LICENCE;
        BY_SERVICE_ID[160] = PEER_MESSAGING_SEND_FILTER;
        BY_SERVICE_ID[161] = PEER_MESSAGING_SEND_CLIENT;
        BY_SERVICE_ID[162] = CLOSE_CLIENT_FILTER;
        BY_SERVICE_ID[163] = SET_CLIENT_CONFLATION_FILTER;
        BY_SERVICE_ID[164] = LIST_REMOTE_SERVERS;
        BY_SERVICE_ID[165] = CHECK_REMOTE_SERVER;
        BY_SERVICE_ID[166] = TIME_SERIES_TIMESTAMP_APPEND;
        BY_SERVICE_ID[167] = FORWARD_MQTT_PUBLISH;
        BY_SERVICE_ID[168] = SESSION_FETCH;
        BY_SERVICE_ID[169] = MQTT_SESSION_TAKE_OVER;
        BY_SERVICE_ID[170] = GATEWAY_CLIENT_REQUEST;
        BY_SERVICE_ID[171] = GATEWAY_REQUEST;
        BY_SERVICE_ID[172] = PEER_GATEWAY_CLIENT_REQUEST;
        BY_SERVICE_ID[173] = REGISTER_GATEWAY_CLIENT;
        BY_SERVICE_ID[174] = REMOVE_GATEWAY_CLIENT;
        BY_SERVICE_ID[175] = GET_GATEWAY_CLIENTS;
        BY_SERVICE_ID[176] = PUT_BRANCH_MAPPING_TABLE;
        BY_SERVICE_ID[177] = GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS;
        BY_SERVICE_ID[178] = GET_BRANCH_MAPPING_TABLE;
        BY_SERVICE_ID[179] = MISSING_TOPIC_PROPAGATOR;
        BY_SERVICE_ID[180] = GATEWAY_REGISTRATION;
        BY_SERVICE_ID[181] = GATEWAY_SAVE_CONFIGURATION;
        BY_SERVICE_ID[182] = GET_TOPIC_VIEW;
        BY_SERVICE_ID[183] = GATEWAY_VALIDATION;
        // These entries are not in id order, but order does not matter because every index is
        // distinct. Reusing an index anywhere in this block silently replaces the earlier entry,
        // and nothing here detects it.
        BY_SERVICE_ID[42] = NOTIFY_UNSUBSCRIPTION;
        BY_SERVICE_ID[70] = SESSION_PROPERTIES_EVENT;
        BY_SERVICE_ID[82] = SESSION_PROPERTIES_EVENT_2;
        BY_SERVICE_ID[87] = NOTIFY_SUBSCRIPTION;
        BY_SERVICE_ID[92] = TOPIC_NOTIFICATION_EVENTS;
        BY_SERVICE_ID[93] = TOPIC_DESCENDANT_EVENTS;
        BY_SERVICE_ID[103] = FILTER_RESPONSE;
        BY_SERVICE_ID[104] = PARTITION_EVENT;
        BY_SERVICE_ID[107] = REPLICATION_STREAM_TOPIC_ADDED;
        BY_SERVICE_ID[108] = REPLICATION_STREAM_TOPIC_REMOVED;
        BY_SERVICE_ID[134] = SEND_SERIALISED_OBJECT;
        BY_SERVICE_ID[140] = REMOVE_SERIALISED_OBJECT;
    }

    @Override
    public ServiceDefinition<?, ?> getService(final int serviceId) {
        // Negative ids and ids past the end of the array give null, the same answer as an id in a
        // gap, so callers cannot tell an out-of-range id from an unregistered one.
        if (serviceId < 0 || serviceId >= BY_SERVICE_ID.length) {
            return null;
        }
        return BY_SERVICE_ID[serviceId];
    }

    @Override
    public Stream<ServiceDefinition<?, ?>> stream() {
        // The service metrics are sized by this stream: it goes on with the services past these ids,
        // which the common services alone define and the server offers its sessions too
        return Stream.concat(Arrays.stream(BY_SERVICE_ID),
            Arrays.stream(CommonServices.BY_SERVICE_ID, BY_SERVICE_ID.length, CommonServices.BY_SERVICE_ID.length));
    }

    private static final class ServiceDefinition3 extends ServiceDefinitionImpl<String, Void> {

        /**
         * Built lazily on first use. Volatile means any thread that reads a non-null value sees
         * the pair fully built. Two threads calling at once may each build and return their own
         * pair, and whichever writes last is the one kept.
         */
        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        ServiceDefinition3() {
            super(3, "SUBSCRIBE", null, "true");
        }

        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
            // Read the field once into a local, so the null check and the return use the same
            // reference even if another thread writes in between.
            Pair<Serialiser<String>, Serialiser<Void>> existing = this.serialisers0;
            if(existing != null) return existing;
            Pair<Serialiser<String>, Serialiser<Void>> created = Pair.of(
                serialisers.getInstance(StringSerialiser.class),
                serialisers.getInstance(NullSerialiser.class)
            );
            this.serialisers0 = created;
            return created;
        }

        // Python clients need protocol 19 or later, other clients protocol 4 or later
        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType client, int versionForType)
        {
            // Python at protocol 18 fails this check and also the later one, which excludes
            // Python, so it gets null. A non-Python client at protocol 4 skips this block and
            // matches the next. Null means the service is not offered for that client type and
            // version.
            if(versionForType >= 19) {
                if(client == ClientType.PYTHON) {
                    return serialisers0(serialisers);
                }
            }
            if(versionForType >= 4) {
                if(client != ClientType.PYTHON) {
                    return serialisers0(serialisers);
                }
            }
            // Reached by Python below 19 and by any other client below 4.
            return null;
        }
    }

    private static final class ServiceDefinition4 extends ServiceDefinitionImpl<String, Void> {

        /**
         * Same lazy, possibly duplicated, initialisation as in ServiceDefinition3.
         */
        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        ServiceDefinition4() {
            super(4, "UNSUBSCRIBE", null, "true");
        }

        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
            Pair<Serialiser<String>, Serialiser<Void>> existing = this.serialisers0;
            if(existing != null) return existing;
            Pair<Serialiser<String>, Serialiser<Void>> created = Pair.of(
                serialisers.getInstance(StringSerialiser.class),
                serialisers.getInstance(NullSerialiser.class)
            );
            this.serialisers0 = created;
            return created;
        }

        // Python clients need protocol 19 or later, other clients protocol 4 or later
        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType client, int versionForType)
        {
            // Same version rule as SUBSCRIBE: Python at 19 or later, any other client at 4 or
            // later. For example, Python at 20 gets the pair, and a non-Python client at 3 gets
            // null.
            if(versionForType >= 19) {
                if(client == ClientType.PYTHON) {
                    return serialisers0(serialisers);
                }
            }
            if(versionForType >= 4) {
                if(client != ClientType.PYTHON) {
                    return serialisers0(serialisers);
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition5 extends ServiceDefinitionImpl<ChangePrincipalRequest, Boolean> {

        /**
         * Unlike the two classes above, this class has the same serialisers for every client.
         */
        private volatile Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> serialisers0;

        ServiceDefinition5() {
            super(5, "CHANGE_PRINCIPAL", null, "true");
        }

        /**
         * Pairs the change-principal request serialiser with a Boolean result serialiser, matching
         * the type arguments of CHANGE_PRINCIPAL.
         */
        private Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> serialisers0(SerialisationContext serialisers) {
            Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> existing = this.serialisers0;
            if(existing != null) return existing;
            Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> created = Pair.of(
                serialisers.getInstance(ChangePrincipalRequestSerialiser.class),
                serialisers.getInstance(BooleanSerialiser.class)
            );
            this.serialisers0 = created;
            return created;
        }

        @Override
        public Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> serialisersFor(
            SerialisationContext serialisers, ClientType client, int versionForType) {
            return serialisers0(serialisers);
        }
    }

    /**
     * Every client type except PYTHON, from version 4.
     */
    private static final class ServiceDefinition10
        extends ServiceDefinitionImpl<SubscriptionRequest, Void> {

        ServiceDefinition10() {
            super(10, "SUBSCRIBE_CONTROL", null, "true");
        }

        private volatile Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(SubscriptionRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * Serialiser selection is the same as SUBSCRIBE_CONTROL.
     */
    private static final class ServiceDefinition11
        extends ServiceDefinitionImpl<SubscriptionRequest, Void> {

        ServiceDefinition11() {
            super(11, "UNSUBSCRIBE_CONTROL", null, "true");
        }

        private volatile Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(SubscriptionRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    private static final class ServiceDefinition13
        extends ServiceDefinitionImpl<QueueEventRequest, Void> {

        ServiceDefinition13() {
            super(13, "QUEUE_EVENT_HANDLER", null, "false");
        }

        private volatile Pair<Serialiser<QueueEventRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<QueueEventRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<QueueEventRequest>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(QueueEventRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<QueueEventRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                    return serialisers0(context);
                default:
                    break;
                }
            }
            return null;
        }
    }

    /**
     * The request format changes at version 12.
     */
    private static final class ServiceDefinition14
        extends ServiceDefinitionImpl<CloseClientRequest, Void> {

        ServiceDefinition14() {
            super(14, "CLOSE_CLIENT", null, "true");
        }

        private volatile Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(CloseClientRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> serialisers1;

        private Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> serialisers1(SerialisationContext context) {
            Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> serialiserPair = serialisers1;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(Protocol5CloseClientRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers1 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            if (version >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers1(context);
                default:
                    break;
                }
            }
            return null;
        }
    }

    /**
     * One request format; the set of client types widens at version 18.
     */
    private static final class ServiceDefinition15
        extends ServiceDefinitionImpl<SetClientQueueConflationRequest, Void> {

        ServiceDefinition15() {
            super(15, "SET_CLIENT_CONFLATION", null, "true");
        }

        private volatile Pair<Serialiser<SetClientQueueConflationRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<SetClientQueueConflationRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<SetClientQueueConflationRequest>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(SetClientQueueConflationRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<SetClientQueueConflationRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 18) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    break;
                }
            }
            if (version >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                    return serialisers0(context);
                default:
                    break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition18
        extends ServiceDefinitionImpl<ControlRegistrationRequestImpl, Void> {

        ServiceDefinition18() {
            super(18, "SERVER_CONTROL_REGISTRATION", null, "true");
        }

        private volatile Pair<Serialiser<ControlRegistrationRequestImpl>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<ControlRegistrationRequestImpl>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<ControlRegistrationRequestImpl>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(ControlRegistrationRequestImplSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<ControlRegistrationRequestImpl>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition19
        extends ServiceDefinitionImpl<ControlRegistrationParameters, Void> {

        ServiceDefinition19() {
            super(19, "SERVER_CONTROL_DEREGISTRATION", null, "true");
        }

        private volatile Pair<Serialiser<ControlRegistrationParameters>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<ControlRegistrationParameters>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<ControlRegistrationParameters>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(ControlRegistrationParametersSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<ControlRegistrationParameters>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition20
        extends ServiceDefinitionImpl<TopicControlRegistrationRequest, Void> {

        ServiceDefinition20() {
            super(20, "TOPIC_CONTROL_REGISTRATION", null, "true");
        }

        private volatile Pair<Serialiser<TopicControlRegistrationRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<TopicControlRegistrationRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<TopicControlRegistrationRequest>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(TopicControlRegistrationRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<TopicControlRegistrationRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    private static final class ServiceDefinition21
        extends ServiceDefinitionImpl<TopicControlRegistrationParameters, Void> {

        ServiceDefinition21() {
            super(21, "TOPIC_CONTROL_DEREGISTRATION", null, "true");
        }

        private volatile Pair<Serialiser<TopicControlRegistrationParameters>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<TopicControlRegistrationParameters>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<TopicControlRegistrationParameters>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(TopicControlRegistrationParametersSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<TopicControlRegistrationParameters>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * Served only to JAVA and ANDROID clients.
     */
    private static final class ServiceDefinition49
        extends ServiceDefinitionImpl<MissingTopicPropagationRequest, Boolean> {

        ServiceDefinition49() {
            super(49, "MISSING_TOPIC_PROPAGATION", null, "false");
        }

        private volatile Pair<Serialiser<MissingTopicPropagationRequest>, Serialiser<Boolean>> serialisers0;

        private Pair<Serialiser<MissingTopicPropagationRequest>, Serialiser<Boolean>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<MissingTopicPropagationRequest>, Serialiser<Boolean>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(MissingTopicPropagationRequestSerialiser.class),
                context.getInstance(BooleanSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<MissingTopicPropagationRequest>, Serialiser<Boolean>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 4) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers0(context);
                default:
                    break;
                }
            }
            return null;
        }
    }

    /**
     * The request format changes at version 23.
     */
    private static final class ServiceDefinition50
        extends ServiceDefinitionImpl<MissingTopicRequest, Boolean> {

        ServiceDefinition50() {
            super(50, "MISSING_TOPIC", null, "false");
        }

        private volatile Pair<Serialiser<MissingTopicRequest>, Serialiser<Boolean>> serialisers0;

        private Pair<Serialiser<MissingTopicRequest>, Serialiser<Boolean>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<MissingTopicRequest>, Serialiser<Boolean>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(Protocol23MissingTopicRequestSerialiser.class),
                context.getInstance(BooleanSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<MissingTopicRequest>, Serialiser<Boolean>> serialisers1;

        private Pair<Serialiser<MissingTopicRequest>, Serialiser<Boolean>> serialisers1(SerialisationContext context) {
            Pair<Serialiser<MissingTopicRequest>, Serialiser<Boolean>> serialiserPair = serialisers1;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(MissingTopicRequestSerialiser.class),
                context.getInstance(BooleanSerialiser.class)
            );
            serialisers1 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<MissingTopicRequest>, Serialiser<Boolean>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 23 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers1(context);
            }
            return null;
        }
    }

    /**
     * The same serialisers for every client type and version.
     */
    private static final class ServiceDefinition51
        extends ServiceDefinitionImpl<RoutingSubscriptionControlRequest, Void> {

        ServiceDefinition51() {
            super(51, "ROUTING_SUBSCRIBE_CONTROL", null, null);
        }

        private volatile Pair<Serialiser<RoutingSubscriptionControlRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<RoutingSubscriptionControlRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<RoutingSubscriptionControlRequest>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(RoutingSubscriptionControlRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<RoutingSubscriptionControlRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            return serialisers0(context);
        }
    }

    /**
     * The same serialisers for every client type and version.
     */
    private static final class ServiceDefinition52
        extends ServiceDefinitionImpl<RoutingSubscriptionResponse, Boolean> {

        ServiceDefinition52() {
            super(52, "ROUTING_SUBSCRIBE_CALLBACK", null, null);
        }

        private volatile Pair<Serialiser<RoutingSubscriptionResponse>, Serialiser<Boolean>> serialisers0;

        private Pair<Serialiser<RoutingSubscriptionResponse>, Serialiser<Boolean>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<RoutingSubscriptionResponse>, Serialiser<Boolean>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(RoutingSubscriptionResponseSerialiser.class),
                context.getInstance(BooleanSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<RoutingSubscriptionResponse>, Serialiser<Boolean>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            return serialisers0(context);
        }
    }

    /**
     * Service definition for ping. The serialiser pair depends only on the protocol version and on
     * whether the client is PYTHON. Every accepted combination shares one cached pair.
     */
    private static final class ServiceDefinition55 extends ServiceDefinitionImpl<PingRequest, PingResponse> {

        ServiceDefinition55() {
            super(55, "SYSTEM_PING", null, null);
        }

        /**
         * Filled on first use and then reused. It is volatile so a pair written by one thread is
         * seen complete by readers on other threads.
         */
        private volatile Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisers0;
        private Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisers0(
            SerialisationContext context) {
            // The field is read once into a local so the null check and the return see the same
            // value.
            Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            // No lock is taken. Two threads that both find the cache empty may each build a pair.
            // Each returns its own pair, and the field keeps whichever write lands last.
            serialiserPair = Pair.of(
                context.getInstance(PingRequestSerialiser.class),
                context.getInstance(PingResponseSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        /**
         * Returns null when this client type and version have no serialisers for the service. The
         * two checks do not overlap, so their order here does not matter.
         */
        @Override
        public Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // PYTHON clients need version 19 or later. For example, PYTHON at version 18 gets
            // null.
            if (version >= 19 && clientType == ClientType.PYTHON) {
                return serialisers0(context);
            }
            // Every other client type is accepted from version 4. A null clientType is not equal
            // to PYTHON, so it also takes this branch rather than failing.
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * Uses the same version rules and serialisers as ServiceDefinition55, under service id 56.
     */
    private static final class ServiceDefinition56 extends ServiceDefinitionImpl<PingRequest, PingResponse> {

        ServiceDefinition56() {
            super(56, "USER_PING", null, null);
        }

        /**
         * Uses the same unlocked lazy cache as above: concurrent first calls may each build a
         * pair, and the last write stays.
         */
        private volatile Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisers0;
        private Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(PingRequestSerialiser.class),
                context.getInstance(PingResponseSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // PYTHON needs version 19; other client types need version 4.
            if (version >= 19 && clientType == ClientType.PYTHON) {
                return serialisers0(context);
            }
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * Chooses a system authentication configuration serialiser by version and client type. The
     * request has no body, so its side is always NullSerialiser.
     */
    private static final class ServiceDefinition57
        extends ServiceDefinitionImpl<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration> {

        ServiceDefinition57() {
            super(57, "GET_SYSTEM_AUTHENTICATION", null, null);
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisers0;
        private Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol17SystemAuthenticationConfigurationSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisers1;
        private Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisers1(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialiserPair = serialisers1;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol18SystemAuthenticationConfigurationSerialiser.class)
            );
            serialisers1 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisers2;
        private Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisers2(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialiserPair = serialisers2;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol4SystemAuthenticationConfigurationSerialiser.class)
            );
            serialisers2 = serialiserPair;
            return serialiserPair;
        }

        /**
         * The blocks run from the highest version down, so a client gets the newest format it is
         * listed for. A client left out of a higher block falls through to a lower one. For
         * example, C at version 18 is not in the first block and gets the Protocol17 pair. PYTHON
         * and any other unlisted type get null at every version.
         */
        @Override
        public Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 18) {
                // A switch on an enum throws NullPointerException for a null clientType, so this
                // method fails on null instead of returning null.
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                        return serialisers1(context);
                    default:
                        break;
                }
            }
            // Reached at version 17 for any listed type. It is also reached at version 18 or above
            // for C, the one listed type the block above leaves out.
            if (version >= 17) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    default:
                        break;
                }
            }
            // Versions 4 to 16 share the Protocol4 pair for the four listed client types. Below
            // version 4 the result is null.
            if (version >= 4) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers2(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * Takes a security command script and returns an error report list. It is served only to JAVA,
     * DOTNET, JAVASCRIPT_BROWSER and C clients from version 4. Other types, and any version below
     * 4, get null.
     */
    private static final class ServiceDefinition58 extends ServiceDefinitionImpl<SecurityCommandScript, ErrorReportList> {

        ServiceDefinition58() {
            super(58, "UPDATE_SYSTEM_AUTHENTICATION", null, "true");
        }

        private volatile Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisers0;
        private Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(SecurityCommandScriptSerialiser.class),
                context.getInstance(ErrorReportListSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 4) {
                // A null clientType throws here because of the enum switch.
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * Chooses among five security configuration serialisers by version and client type. The
     * request has no body, so its side is always NullSerialiser.
     */
    private static final class ServiceDefinition59
        extends ServiceDefinitionImpl<Void, SecurityControl.SecurityConfiguration> {

        ServiceDefinition59() {
            super(59, "GET_SECURITY", null, null);
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers0;
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol16SecurityConfigurationSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers1;
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers1(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialiserPair = serialisers1;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol17SecurityConfigurationSerialiser.class)
            );
            serialisers1 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers2;
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers2(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialiserPair = serialisers2;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol18SecurityConfigurationSerialiser.class)
            );
            serialisers2 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers3;
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers3(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialiserPair = serialisers3;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol22SecurityConfigurationSerialiser.class)
            );
            serialisers3 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers4;
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers4(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialiserPair = serialisers4;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol14SecurityConfigurationSerialiser.class)
            );
            serialisers4 = serialiserPair;
            return serialiserPair;
        }

        /**
         * The blocks must stay ordered newest first, because the first match wins. For example,
         * JAVA at 22 gets the Protocol22 pair. DOTNET at 22 is not listed there, so it falls
         * through and gets the Protocol18 pair. JAVASCRIPT_BROWSER at 15 is not in the version 14
         * block and gets null. Any client below version 14 gets null.
         */
        @Override
        public Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // Only JAVA and JAVASCRIPT_BROWSER take the Protocol22 format. DOTNET and C continue
            // to the version 18 block.
            if (version >= 22) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers3(context);
                    default:
                        break;
                }
            }
            if (version >= 18) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers2(context);
                    default:
                        break;
                }
            }
            if (version >= 17) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers1(context);
                    default:
                        break;
                }
            }
            if (version >= 16) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    default:
                        break;
                }
            }
            // Versions 14 and 15 use the Protocol14 pair. JAVASCRIPT_BROWSER is not listed here,
            // so it needs at least version 16.
            if (version >= 14) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case C:
                        return serialisers4(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * Uses the same payload types, serialisers and client and version rules as
     * ServiceDefinition58, under service id 60.
     */
    private static final class ServiceDefinition60 extends ServiceDefinitionImpl<SecurityCommandScript, ErrorReportList> {

        ServiceDefinition60() {
            super(60, "UPDATE_SECURITY", null, "true");
        }

        private volatile Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisers0;
        private Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(SecurityCommandScriptSerialiser.class),
                context.getInstance(ErrorReportListSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // This only returns a pair for the four listed client types from version 4. Anything
            // else returns null, and a null clientType throws from the switch.
            if (version >= 4) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * Only the request carries a body. The Void response is paired with NullSerialiser.
     */
    private static final class ServiceDefinition63 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {

        ServiceDefinition63() {
            super(63, "MESSAGE_RECEIVER_CONTROL_REGISTRATION", "6.2", null);
        }

        private volatile Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialisers0;
        private Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // Serves any client type except PYTHON from version 4. A null clientType passes this
            // check.
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * This is the deregistration counterpart of ServiceDefinition63. It has the same version and
     * client rules and a Void response.
     */
    private static final class ServiceDefinition64 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void> {

        ServiceDefinition64() {
            super(64, "MESSAGE_RECEIVER_CONTROL_DEREGISTRATION", "6.2", null);
        }

        private volatile Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> serialisers0;
        private Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // Any client type except PYTHON is served from version 4. Versions below 4 return
            // null.
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * Takes a session filter and topic selector and returns a CountOrParserErrors through
     * CountOrParserErrorsSerialiser2. It is served to any client type except PYTHON from version
     * 4.
     */
    private static final class ServiceDefinition65
        extends ServiceDefinitionImpl<SessionFilterAndTopicSelector, CountOrParserErrors> {

        ServiceDefinition65() {
            super(65, "FILTER_SUBSCRIBE", null, "true");
        }

        private volatile Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisers0;
        private Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(SessionFilterAndTopicSelectorSerialiser.class),
                context.getInstance(CountOrParserErrorsSerialiser2.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // PYTHON clients get null at every version, unlike the ping services, which accept
            // PYTHON from version 19.
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * This is the unsubscribe counterpart of ServiceDefinition65. It uses the same serialisers and
     * the same client and version rules.
     */
    private static final class ServiceDefinition66
        extends ServiceDefinitionImpl<SessionFilterAndTopicSelector, CountOrParserErrors> {

        ServiceDefinition66() {
            super(66, "FILTER_UNSUBSCRIBE", null, "true");
        }

        private volatile Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisers0;
        private Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(SessionFilterAndTopicSelectorSerialiser.class),
                context.getInstance(CountOrParserErrorsSerialiser2.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // Any client type except PYTHON is served from version 4, and everything else gets
            // null.
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    private static final class ServiceDefinition67
    extends ServiceDefinitionImpl<GetSessionPropertiesRequest, GetSessionPropertiesResult> {

        ServiceDefinition67() {
            super(67, "GET_SESSION_PROPERTIES", null, null);
        }
        
        /**
         * This cache is filled lazily on first use. Volatile ensures that a thread reading a
         * non-null pair sees it fully built. Two threads may both find null and each build and
         * store a pair from the same context calls. The last write wins, and either pair may be
         * returned to its caller.
         */
        private volatile Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>> serialisers0;

        private Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>>
                serialisers0(SerialisationContext context) { 
            // The field is read once into a local so that the null check and the return see the
            // same pair even if another thread stores one in between.
            Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>>
                    serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(GetSessionPropertiesRequestSerialiser.class),
                        context.getInstance(GetSessionPropertiesResultSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            // IOS is not in the switch below, so this check is its only way in, from version 18.
            // Below 18, IOS falls through the switch and gets null.
            if (protocolVersion >= 18 &&
                    clientType == ClientType.IOS) {
                return serialisers0(context);
            }

            if (protocolVersion >= 4) {
                // A switch on a null enum throws NullPointerException, so clientType must not be
                // null once protocolVersion reaches 4.
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(context);
                default:
                    break;
                }
            }

            // Null means this service has no serialisers for this client type and protocol
            // version. This covers every version below 4 and any client type not listed, such as
            // PYTHON.
            return null;
        }
    }

    private static final class ServiceDefinition68
    extends ServiceDefinitionImpl<SetTopicDetailsLevelRequest, Void> {

        ServiceDefinition68() {
            super(68, "SET_TOPIC_DETAILS_LEVEL", null, null);
        }
        
        /**
         * The response type is Void, so NullSerialiser is paired as the response serialiser.
         */
        private volatile Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>>
                serialisers0(SerialisationContext context) { 
            Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>>
                    serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(SetTopicDetailsLevelRequestSerialiser.class),
                        context.getInstance(NullSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            // Unlike 67 and 69, this list omits JAVASCRIPT_BROWSER, and there is no IOS branch.
            // Only JAVA, DOTNET and C from version 4 get serialisers.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case C:
                    return serialisers0(context);
                default:
                    break;
                }
            }

            return null;
        }
    }

    private static final class ServiceDefinition69
    extends ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void> {

        ServiceDefinition69() {
            super(69, "SESSION_PROPERTIES_REGISTRATION", "6.3", null);  
        }

        private volatile Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>
                serialisers0(SerialisationContext context) { 
            
            Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>
                    serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class),
                        context.getInstance(NullSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            // IOS is not accepted here at any version. Only the four listed client types are
            // served, from version 4.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(context);
                default:
                    break;
                }
            }

            return null;
        }
    }

    private static final class ServiceDefinition81
    extends ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void> {

        ServiceDefinition81() {
            // This definition reuses the request type and serialisers of ServiceDefinition69 under
            // a different id and name.
            super(81, "SESSION_PROPERTIES_REGISTRATION_2", null, "true");   
        }

        private volatile Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>
                serialisers0(SerialisationContext context) { 
            
            Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>
                    serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class),
                        context.getInstance(NullSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            // This service has the same serialisers as ServiceDefinition69, but unlike 69 it also
            // accepts IOS from version 18.
            if (protocolVersion >= 18 &&
                    clientType == ClientType.IOS) {
                return serialisers0(context);
            }

            if (protocolVersion >= 4) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(context); 
                default:
                    break;
                }
            }

            return null;
        }
    }

    private static final class ServiceDefinition83
            extends ServiceDefinitionImpl<RemoveTopicsRequest, Integer> {

        ServiceDefinition83() {
            super(83, "TOPIC_REMOVAL", null, "true");
        }

        /**
         * The response side uses NullIntegerSerialiser. It is handed out only on the version 4
         * fallback path.
         */
        private volatile Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisers0;

        private Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>>
                serialisers0(SerialisationContext context) {
            Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>>
                    serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(RemoveTopicsRequestSerialiser.class),
                        context.getInstance(NullIntegerSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }

        /**
         * This is the same request serialiser as serialisers0, paired with IntegerSerialiser
         * instead of NullIntegerSerialiser. It has its own cache so that both encodings can be
         * handed out side by side.
         */
        private volatile Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisers1;

        private Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>>
                serialisers1(SerialisationContext context) {
            Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>>
                    serialisers = serialisers1;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(RemoveTopicsRequestSerialiser.class),
                        context.getInstance(IntegerSerialiser.class));
                serialisers1 = serialisers;
            }
            return serialisers;
        }

        /**
         * Checks run from the highest protocol version down, and the first match wins. The
         * response serialiser depends on both the client type and the version. For example, DOTNET
         * at 21 gets serialisers1, and DOTNET at 20 falls through to serialisers0. JAVA at 20 gets
         * serialisers1, and JAVA at 19 gets serialisers0. PYTHON below 20 gets null. Moving a
         * block or lowering a threshold changes which integer encoding a client receives.
         */
        @Override
        public Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            if (protocolVersion >= 21) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers1(context);
                default:
                    break;
                }
            }

            if (protocolVersion >= 20) {
                switch (clientType) {
                case JAVA:
                case PYTHON:
                    return serialisers1(context);
                default:
                    break;
                }
            }

            // Every non-PYTHON client from version 4 that matched no newer block lands here, IOS
            // included, so IOS at 4 gets serialisers0. PYTHON is excluded because it is only
            // served from 20 with serialisers1.
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }

            return null;
        }
    }

    private static final class ServiceDefinition84
    extends ServiceDefinitionImpl<RangeQueryRequest, RangeQueryResult> {

        ServiceDefinition84() {
            super(84, "RANGE_QUERY", null, null);   
        }

        private volatile Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>> serialisers0;

        private Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>>
                serialisers0(SerialisationContext context) {
            
            Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>>
                    serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(RangeQueryRequestSerialiser.class),
                        context.getInstance(RangeQueryResultSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            // PYTHON never gets serialisers for this service, at any version. Other clients are
            // served from 12.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }

            return null;
        }
    }

    private static final class ServiceDefinition85
    extends ServiceDefinitionImpl<MessagingSendRequest, MessagingResponse> {

        ServiceDefinition85() {
            super(85, "MESSAGING_SEND", null, null);
        }

        private volatile Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        private Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>>
                serialisers0(SerialisationContext context) {
            
            Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>>
                    serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(MessagingSendRequestSerialiser.class),
                        context.getInstance(MessagingResponseSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            // PYTHON is served only from 19. The check below excludes it, so PYTHON at 12 to 18
            // gets null. Other clients are served from 12.
            if (protocolVersion >= 19 &&
                    clientType == ClientType.PYTHON) {
                return serialisers0(context);
            }

            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }

            return null;
        }
    }

    private static final class ServiceDefinition86
    extends ServiceDefinitionImpl<MessagingClientSendRequest, MessagingResponse> {

        ServiceDefinition86() {
            super(86, "MESSAGING_RECEIVER_SERVER", null, null);
        }

        private volatile Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        private Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>>
                serialisers0(SerialisationContext context) {
            
            Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>>
                    serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(MessagingClientSendRequestSerialiser.class),
                        context.getInstance(MessagingResponseSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            // The gating is the same as in ServiceDefinition85: PYTHON from 19, other clients from
            // 12, otherwise null.
            if (protocolVersion >= 19 &&
                    clientType == ClientType.PYTHON) {
                return serialisers0(context);
            }

            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }

            return null;
        }
    }

    private static final class ServiceDefinition88
    extends ServiceDefinitionImpl<MessagingClientForwardSendRequest, MessagingResponse> {

        ServiceDefinition88() {
            super(88, "MESSAGING_RECEIVER_CLIENT", null, null);
        }

        private volatile Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        private Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>>
                serialisers0(SerialisationContext context) {
            
            Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>>
                    serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(MessagingClientForwardSendRequestSerialiser.class),
                        context.getInstance(MessagingResponseSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<MessagingClientForwardSendRequest>,
                Serialiser<MessagingResponse>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            // The gating is the same as in ServiceDefinition85: PYTHON from 19, other clients from
            // 12, otherwise null.
            if (protocolVersion >= 19 &&
                    clientType == ClientType.PYTHON) {
                return serialisers0(context);
            }

            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }

            return null;
        }
    }

    private static final class ServiceDefinition91
    extends ServiceDefinitionImpl<ConversationId, Void> {

        ServiceDefinition91() {
            super(91, "TOPIC_NOTIFICATION_DEREGISTRATION", null, "true");
        }

        private volatile Pair<Serialiser<ConversationId>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<ConversationId>, Serialiser<Void>>
                serialisers0(SerialisationContext context) { 
            
            Pair<Serialiser<ConversationId>, Serialiser<Void>>
                    serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(ConversationIdSerialiser.class),
                        context.getInstance(NullSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }


        @Override
        public Pair<Serialiser<ConversationId>, Serialiser<Void>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            // PYTHON is never served. Other clients are served from 12, otherwise null.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }

            return null;
        }
    }

    private static final class ServiceDefinition94
    extends ServiceDefinitionImpl<TopicNotificationSelection, Void> {

        ServiceDefinition94() {
            super(94, "TOPIC_NOTIFICATION_SELECTION", null, null);
        }

        private volatile Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>>
                serialisers0(SerialisationContext context) { 
            
            Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>>
                    serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(TopicNotificationSelectionSerialiser.class),
                        context.getInstance(NullSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }


        @Override
        public Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            // PYTHON is never served. Other clients are served from 12, otherwise null.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }

            return null;
        }
    }

    private static final class ServiceDefinition95
    extends ServiceDefinitionImpl<TopicNotificationSelection, Void> {

        ServiceDefinition95() {
            // This definition has the same request type, serialisers and gating as
            // ServiceDefinition94, under a different id and name.
            super(95, "TOPIC_NOTIFICATION_DESELECTION", null, null);
        }

        private volatile Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>>
                serialisers0(SerialisationContext context) { 
            
            Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>>
                    serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(TopicNotificationSelectionSerialiser.class),
                        context.getInstance(NullSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }


        @Override
        public Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            // PYTHON is never served. Other clients are served from 12, otherwise null.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }

            return null;
        }
    }

    private static final class ServiceDefinition96
    extends ServiceDefinitionImpl<ForwardedCommandRequest, IBytes> {

        ServiceDefinition96() {
            super(96, "FORWARDING_COMMAND_SERVICE", null, null);
        }

        /**
         * The response type is raw IBytes, paired with IBytesSerialiser.
         */
        private volatile Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>> serialisers0;

        private Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>>
                serialisers0(SerialisationContext context) { 

            Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>>
            serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = Pair.of(
                        context.getInstance(ForwardedCommandRequestSerialiser.class),
                        context.getInstance(IBytesSerialiser.class));
                serialisers0 = serialisers;
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>>
                serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {

            // PYTHON is never served. Other clients are served from 12, otherwise null.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }

            return null;
        }
    }

    private static final class ServiceDefinition97 extends
        ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {

        ServiceDefinition97() {
            super(97, "MESSAGING_RECEIVER_CONTROL_REGISTRATION", null, null);
        }

        /**
         * Returns null when this service has no serialisers for the client type and protocol.
         * Thresholds are PYTHON from 19, C from 15, DOTNET from 13, and JAVA, IOS and
         * JAVASCRIPT_BROWSER from 12. Any other type never matches. For example, C at 14 reaches
         * the protocol >= 12 switch, finds no case and gets null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<MessageReceiverControlRegistrationRequest>,
            Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 19) && (type == ClientType.PYTHON)) {
                return serialisers0(serialisers);
            } else if ((protocol >= 15) && (type == ClientType.C)) {
                return serialisers0(serialisers);
            } else if ((protocol >= 13) && (type == ClientType.DOTNET)) {
                return serialisers0(serialisers);
            } else if (protocol >= 12) {
                switch (type) {
                    case JAVA:
                    case IOS:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        /**
         * Cache for the pair, filled on the first call to serialisers0. It is volatile so a pair
         * published by one thread is seen fully built by others.
         */
        private volatile Pair<
            Serialiser<MessageReceiverControlRegistrationRequest>,
            Serialiser<Void>> serialisers0;

        /**
         * Builds the pair lazily without a lock. Two threads racing on the first call may each
         * build a pair, and the later write replaces the earlier one. Each caller returns the pair
         * it built or read. Once the cache is filled, the SerialisationContext argument of later
         * calls is ignored.
         */
        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<MessageReceiverControlRegistrationRequest>,
            Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
            // Reading the volatile field once into a local keeps the null check and the return on
            // the same value.
            Pair<
                Serialiser<MessageReceiverControlRegistrationRequest>,
                Serialiser<Void>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(
                        MessageReceiverControlRegistrationRequestSerialiser.class),
                serialisers.getInstance(NullSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition98 extends
        ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void> {

        ServiceDefinition98() {
            super(
                98,
                "MESSAGING_RECEIVER_CONTROL_DEREGISTRATION",
                null,
                null);
        }

        /**
         * Returns null when unsupported. Thresholds are C from 14, DOTNET from 13, and JAVA, IOS
         * and JAVASCRIPT_BROWSER from 12. PYTHON never matches. For example, C at 14 gets a pair
         * here but not from ServiceDefinition97, which needs 15.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<MessageReceiverControlRegistrationParameters>,
            Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 14) && (type == ClientType.C)) {
                return serialisers0(serialisers);
            } else if ((protocol >= 13) && (type == ClientType.DOTNET)) {
                return serialisers0(serialisers);
            } else if (protocol >= 12) {
                switch (type) {
                    case JAVA:
                    case IOS:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        /**
         * Lazily filled cache, with the same volatile publication rule as ServiceDefinition97.
         */
        private volatile Pair<
            Serialiser<MessageReceiverControlRegistrationParameters>,
            Serialiser<Void>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<MessageReceiverControlRegistrationParameters>,
            Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<MessageReceiverControlRegistrationParameters>,
                Serialiser<Void>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(
                        MessageReceiverControlRegistrationParametersSerialiser.class),
                serialisers.getInstance(NullSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition99 extends
        ServiceDefinitionImpl<TimeSeriesAppendRequest, TimeSeries.EventMetadata> {

        ServiceDefinition99() {
            super(
                99,
                "TIME_SERIES_APPEND",
                null,
                "true");
        }

        /**
         * Every client type except PYTHON gets the pair from protocol 12. PYTHON gets null at any
         * protocol.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<TimeSeriesAppendRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 12) && (type != ClientType.PYTHON)) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<
            Serialiser<TimeSeriesAppendRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<TimeSeriesAppendRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<TimeSeriesAppendRequest>,
                Serialiser<TimeSeries.EventMetadata>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers.getInstance(TimeSeriesAppendRequestSerialiser.class),
                serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition100 extends
        ServiceDefinitionImpl<TimeSeriesEditRequest, TimeSeries.EventMetadata> {

        ServiceDefinition100() {
            super(
                100,
                "TIME_SERIES_EDIT",
                null,
                "true");
        }

        /**
         * Same rule as ServiceDefinition99: every type except PYTHON from protocol 12.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<TimeSeriesEditRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 12) && (type != ClientType.PYTHON)) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<
            Serialiser<TimeSeriesEditRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<TimeSeriesEditRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<TimeSeriesEditRequest>,
                Serialiser<TimeSeries.EventMetadata>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers.getInstance(TimeSeriesEditRequestSerialiser.class),
                serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition102 extends
        ServiceDefinitionImpl<
            MessagingClientFilterSendRequest,
            CountOrParserErrors> {

        ServiceDefinition102() {
            super(
                102,
                "MESSAGING_FILTER_SENDER",
                null,
                null);
        }

        /**
         * PYTHON from 19, C from 15, DOTNET and IOS from 13, JAVA and JAVASCRIPT_BROWSER from 12.
         * Anything else returns null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<MessagingClientFilterSendRequest>,
            Serialiser<CountOrParserErrors>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 19) && (type == ClientType.PYTHON)) {
                return serialisers0(serialisers);
            } else if ((protocol >= 15) && (type == ClientType.C)) {
                return serialisers0(serialisers);
            } else if (protocol >= 13) {
                switch (type) {
                    case DOTNET:
                    case IOS:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            // This is a separate if, not part of the else-if chain above. So a JAVA or
            // JAVASCRIPT_BROWSER client at protocol 13 or more, which breaks out of the switch
            // above, still reaches this test. For example, JAVA at 19 fails the PYTHON and C
            // tests, breaks from the first switch, and then matches here.
            if (protocol >= 12) {
                switch (type) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        private volatile Pair<
            Serialiser<MessagingClientFilterSendRequest>,
            Serialiser<CountOrParserErrors>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<MessagingClientFilterSendRequest>,
            Serialiser<CountOrParserErrors>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<MessagingClientFilterSendRequest>,
                Serialiser<CountOrParserErrors>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            // The response uses CountOrParserErrorsSerialiser2, not the
            // CountOrParserErrorsSerialiser that ServiceDefinition106 uses for the same response
            // type.
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(MessagingClientFilterSendRequestSerialiser.class),
                serialisers
                    .getInstance(CountOrParserErrorsSerialiser2.class));
            return ret;
        }

    }

    private static final class ServiceDefinition105 extends
        ServiceDefinitionImpl<SetSessionPropertiesRequest, SetSessionPropertiesResult> {

        ServiceDefinition105() {
            super(
                105,
                "SET_SESSION_PROPERTIES",
                null,
                "true");
        }

        /**
         * IOS from 18, C from 16, DOTNET and JAVASCRIPT_BROWSER from 13, JAVA from 12. PYTHON
         * never matches. For example, IOS at 17 gets null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<SetSessionPropertiesRequest>,
            Serialiser<SetSessionPropertiesResult>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 18) && (type == ClientType.IOS)) {
                return serialisers0(serialisers);
            } else if ((protocol >= 16) && (type == ClientType.C)) {
                return serialisers0(serialisers);
            } else if (protocol >= 13) {
                switch (type) {
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            // This is reached even when protocol is 13 or more and the switch did not match, so
            // JAVA at any protocol from 12 up gets the pair.
            if ((protocol >= 12) && (type == ClientType.JAVA)) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<
            Serialiser<SetSessionPropertiesRequest>,
            Serialiser<SetSessionPropertiesResult>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<SetSessionPropertiesRequest>,
            Serialiser<SetSessionPropertiesResult>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<SetSessionPropertiesRequest>,
                Serialiser<SetSessionPropertiesResult>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class),
                serialisers.getInstance(SetSessionPropertiesResultSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition106 extends
        ServiceDefinitionImpl<SetSessionPropertiesFilterRequest, CountOrParserErrors> {

        ServiceDefinition106() {
            super(
                106,
                "SET_SESSION_PROPERTIES_FILTER",
                null,
                "true");
        }

        /**
         * This service chooses between two pairs that share the request serialiser but differ in
         * response serialiser. From protocol 18, every type except PYTHON gets serialisers0. Below
         * 18, DOTNET and JAVASCRIPT_BROWSER from 13 and JAVA from 12 get serialisers1. For
         * example, JAVA at 17 gets serialisers1 and at 18 gets serialisers0. IOS and C get null
         * below 18, and PYTHON always gets null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<SetSessionPropertiesFilterRequest>,
            Serialiser<CountOrParserErrors>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 18) && (type != ClientType.PYTHON)) {
                return serialisers0(serialisers);
            } else if (protocol >= 13) {
                switch (type) {
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                        return serialisers1(serialisers);
                    default:
                        break;
                }
            }
            // This is a separate if, so JAVA at protocol 13 to 17 still lands here after the
            // switch skips it.
            if ((protocol >= 12) && (type == ClientType.JAVA)) {
                return serialisers1(serialisers);
            }
            return null;
        }

        /**
         * Each pair has its own cache field, so building one never fills the other. A JAVA client
         * crossing from protocol 17 to 18 gets a different pair.
         */
        private volatile Pair<
            Serialiser<SetSessionPropertiesFilterRequest>,
            Serialiser<CountOrParserErrors>> serialisers0;
        private volatile Pair<
            Serialiser<SetSessionPropertiesFilterRequest>,
            Serialiser<CountOrParserErrors>> serialisers1;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<SetSessionPropertiesFilterRequest>,
            Serialiser<CountOrParserErrors>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<SetSessionPropertiesFilterRequest>,
                Serialiser<CountOrParserErrors>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(
                        SetSessionPropertiesFilterRequestSerialiser.class),
                serialisers.getInstance(CountOrParserErrorsSerialiser.class));
            return ret;
        }

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<SetSessionPropertiesFilterRequest>,
            Serialiser<CountOrParserErrors>> serialisers1(SerialisationContext serialisers) {
            Pair<
                Serialiser<SetSessionPropertiesFilterRequest>,
                Serialiser<CountOrParserErrors>> ret = serialisers1;
            if (ret != null) {
                return ret;
            }
            // This pair answers with NullCountOrParserSerialiser, where serialisers0 uses
            // CountOrParserErrorsSerialiser.
            serialisers1 = ret = Pair.of(
                serialisers
                    .getInstance(
                        SetSessionPropertiesFilterRequestSerialiser.class),
                serialisers
                    .getInstance(NullCountOrParserSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition110 extends
        ServiceDefinitionImpl<
            RemoveOwnedTopicsRequest,
            OwnedTopicRemovalServiceResult> {

        ServiceDefinition110() {
            super(
                110,
                "OWNED_TOPIC_REMOVAL",
                null,
                null);
        }

        /**
         * Only JAVA from protocol 12 gets the pair. Every other type gets null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<RemoveOwnedTopicsRequest>,
            Serialiser<OwnedTopicRemovalServiceResult>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 12) && (type == ClientType.JAVA)) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<
            Serialiser<RemoveOwnedTopicsRequest>,
            Serialiser<OwnedTopicRemovalServiceResult>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<RemoveOwnedTopicsRequest>,
            Serialiser<OwnedTopicRemovalServiceResult>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<RemoveOwnedTopicsRequest>,
                Serialiser<OwnedTopicRemovalServiceResult>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(RemoveOwnedTopicsRequestSerialiser.class),
                serialisers
                    .getInstance(OwnedTopicRemovalServiceResultSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition112 extends
        ServiceDefinitionImpl<TopicAddRequest, TopicControl.AddTopicResult> {

        ServiceDefinition112() {
            super(
                112,
                "TOPIC_ADD",
                null,
                "true");
        }

        /**
         * There are two request formats. PYTHON from 20, JAVASCRIPT_BROWSER from 16, and JAVA,
         * DOTNET, IOS and C from 14 get serialisers0 with the Protocol14 request serialiser. Other
         * non-PYTHON clients at protocol 13 or more fall through to serialisers1 with the
         * Protocol12 request serialiser. Nothing matches at protocol 12 or below.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<TopicAddRequest>,
            Serialiser<TopicControl.AddTopicResult>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 20) && (type == ClientType.PYTHON)) {
                return serialisers0(serialisers);
            } else if ((protocol >= 16) && (type == ClientType.JAVASCRIPT_BROWSER)) {
                return serialisers0(serialisers);
            } else if (protocol >= 14) {
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case IOS:
                    case C:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            // This is the fallback for clients that passed no test above. JAVASCRIPT_BROWSER at 15
            // gets serialisers1 and at 16 gets serialisers0. JAVA at 13 gets serialisers1. PYTHON
            // below 20 is excluded here and gets null, so PYTHON never uses the Protocol12 format.
            if ((protocol >= 13) && (type != ClientType.PYTHON)) {
                return serialisers1(serialisers);
            }
            return null;
        }

        private volatile Pair<
            Serialiser<TopicAddRequest>,
            Serialiser<TopicControl.AddTopicResult>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<TopicAddRequest>,
            Serialiser<TopicControl.AddTopicResult>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<TopicAddRequest>,
                Serialiser<TopicControl.AddTopicResult>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(Protocol14TopicAddRequestSerialiser.class),
                serialisers
                    .getInstance(AddTopicResultSerialiser.class));
            return ret;
        }

        /**
         * This cache is separate from serialisers0. Both pairs share AddTopicResultSerialiser for
         * the response and differ only in the request serialiser.
         */
        private volatile Pair<
            Serialiser<TopicAddRequest>,
            Serialiser<TopicControl.AddTopicResult>> serialisers1;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<TopicAddRequest>,
            Serialiser<TopicControl.AddTopicResult>> serialisers1(SerialisationContext serialisers) {
            Pair<
                Serialiser<TopicAddRequest>,
                Serialiser<TopicControl.AddTopicResult>> ret = serialisers1;
            if (ret != null) {
                return ret;
            }
            serialisers1 = ret = Pair.of(
                serialisers
                    .getInstance(
                        Protocol12TopicAddRequestSerialiser.class),
                serialisers
                    .getInstance(AddTopicResultSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition114 extends
        ServiceDefinitionImpl<
            SessionLockRequest,
            SessionLockAcquisition> {

        ServiceDefinition114() {
            super(
                114,
                "ACQUIRE_SESSION_LOCK",
                null,
                "true");
        }

        /**
         * IOS from 16, DOTNET, JAVASCRIPT_BROWSER and C from 15, JAVA from 14. PYTHON never
         * matches. For example, C at 14 gets null while JAVA at 14 gets the pair.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<SessionLockRequest>,
            Serialiser<SessionLockAcquisition>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 16) && (type == ClientType.IOS)) {
                return serialisers0(serialisers);
            } else if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            // This is a separate if, so JAVA at 15 or more, which breaks out of the switch above,
            // is still matched here.
            if ((protocol >= 14) && (type == ClientType.JAVA)) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<
            Serialiser<SessionLockRequest>,
            Serialiser<SessionLockAcquisition>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<SessionLockRequest>,
            Serialiser<SessionLockAcquisition>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<SessionLockRequest>,
                Serialiser<SessionLockAcquisition>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(SessionLockRequestSerialiser.class),
                serialisers
                    .getInstance(SessionLockAcquisitionSerialiser.class));
            return ret;
        }

    }

    /**
     * The response type is Void, so the response side uses NullSerialiser.
     */
    private static final class ServiceDefinition115 extends ServiceDefinitionImpl<SessionLockRequestCancellation, Void> {

        ServiceDefinition115() {
            super(
                115,
                "CANCEL_ACQUIRE_SESSION_LOCK",
                null,
                "true");
        }

        private volatile Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            // The volatile field is read once into r, so the null check and the return both use
            // the same value.
            Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            // Built on first use and then stored. If two threads arrive together, each builds and
            // stores its own pair. Each caller still receives a complete pair, and later calls
            // return whichever was written last.
            return this.serialisers0 = Pair.<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>>of(
                context.getInstance(SessionLockRequestCancellationSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
        }

        /**
         * Each client type has its own minimum version: JAVA 14, DOTNET 15, IOS 16. Any other
         * type, or a version below the minimum, gets null. For example, DOTNET at 14 gets null
         * while JAVA at 14 gets the pair.
         */
        @Override
        public Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // Each check names a single client type, so their order does not change the result
            // here.
            if (protocolVersion >= 16  &&  clientType == ClientType.IOS) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15  &&  clientType == ClientType.DOTNET) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 14  &&  clientType == ClientType.JAVA) {
                return this.serialisers0(context);
            }

            return null;
        }
    }

    private static final class ServiceDefinition116 extends ServiceDefinitionImpl<SessionLockAcquisition, Boolean> {
        ServiceDefinition116() {
            super(116, "RELEASE_SESSION_LOCK", null, "false");
        }

        private volatile Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>> serialisers0;

        private Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>>of(
                context.getInstance(SessionLockAcquisitionSerialiser.class),
                context.getInstance(BooleanSerialiser.class)
            );
        }

        /**
         * Minimum versions are IOS 16; DOTNET, JAVASCRIPT_BROWSER and C 15; JAVA 14. PYTHON gets
         * null at any version.
         */
        @Override
        public Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 16  &&  clientType == ClientType.IOS) {
                return this.serialisers0(context);
            }

            // At version 15 or above, the listed types return here. Every other type, including
            // IOS below 16, continues to the JAVA check.
            if (protocolVersion >= 15) {
                switch (clientType) {
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            // A JAVA client at version 15 or above reaches this check because the switch does not
            // list JAVA and its default does not return. A return in that default would cut JAVA
            // off.
            if (protocolVersion >= 14  &&  clientType == ClientType.JAVA) {
                return this.serialisers0(context);
            }

            return null;
        }
    }

    private static final class ServiceDefinition117 extends ServiceDefinitionImpl<FetchQuery, FetchQueryResult> {
        ServiceDefinition117() {
            super(117, "FETCH_QUERY", null, null);
        }

        private volatile Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers0;
        /**
         * One cached pair per request encoding; serialisersFor picks among them by protocol
         * version.
         */
        private volatile Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers1;
        private volatile Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers2;
        private volatile Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers3;

        private Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>>of(
                context.getInstance(Protocol16FetchQuerySerialiser.class),
                context.getInstance(FetchQueryResultSerialiser.class)
            );
        }

        private Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers1(SerialisationContext context) {
            Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> r = this.serialisers1;

            if (r != null) {
                return r;
            }

            return this.serialisers1 = Pair.<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>>of(
                context.getInstance(Protocol17FetchQuerySerialiser.class),
                context.getInstance(FetchQueryResultSerialiser.class)
            );
        }

        private Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers2(SerialisationContext context) {
            Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> r = this.serialisers2;

            if (r != null) {
                return r;
            }

            return this.serialisers2 = Pair.<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>>of(
                context.getInstance(Protocol18FetchQuerySerialiser.class),
                context.getInstance(FetchQueryResultSerialiser.class)
            );
        }

        private Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers3(SerialisationContext context) {
            Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> r = this.serialisers3;

            if (r != null) {
                return r;
            }

            // The suffix does not follow the protocol number: serialisers3 holds the Protocol15
            // request serialiser. All four pairs share FetchQueryResultSerialiser, so only the
            // request encoding varies with the version.
            return this.serialisers3 = Pair.<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>>of(
                context.getInstance(Protocol15FetchQuerySerialiser.class),
                context.getInstance(FetchQueryResultSerialiser.class)
            );
        }

        /**
         * The request serialiser changes with the protocol version; the response serialiser is the
         * same for every version.
         */
        @Override
        public Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // Checks run from the newest protocol down and the first match wins. A JAVA client at
            // version 19 gets the Protocol18 pair, at 17 the Protocol17 pair, and at 16 the
            // Protocol16 pair.
            if (protocolVersion >= 18  &&  clientType != ClientType.PYTHON) {
                return this.serialisers2(context);
            }

            if (protocolVersion >= 17  &&  clientType != ClientType.PYTHON) {
                return this.serialisers1(context);
            }

            // Only the listed types get the Protocol16 pair here. The pairs above already took
            // every non-PYTHON client at 17 or above, so this branch only decides version 16.
            if (protocolVersion >= 16) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            // An IOS client at exactly version 16 is not listed in the switch above, so it falls
            // through to here and gets the Protocol15 pair. PYTHON is excluded in every branch, so
            // a PYTHON client gets null for this service at any version.
            if (protocolVersion >= 15  &&  clientType != ClientType.PYTHON) {
                return this.serialisers3(context);
            }

            return null;
        }
    }

    private static final class ServiceDefinition118 extends ServiceDefinitionImpl<SetTopicRequest, Void> {
        ServiceDefinition118() {
            super(118, "SET_TOPIC", null, "true");
        }

        private volatile Pair<Serialiser<SetTopicRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<SetTopicRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<SetTopicRequest>, Serialiser<Void>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<SetTopicRequest>, Serialiser<Void>>of(
                context.getInstance(SetTopicRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
        }

        /**
         * Returns null for a client type not listed or for a version below that type's minimum.
         */
        @Override
        public Pair<Serialiser<SetTopicRequest>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // PYTHON needs version 22. A PYTHON client below that gets null, because the switch
            // further down does not list PYTHON.
            if (protocolVersion >= 22 && clientType == ClientType.PYTHON) {
                return this.serialisers0(context);
            }

            // IOS needs version 16, one above the types in the switch below.
            if (protocolVersion >= 16  &&  clientType == ClientType.IOS) {
                return this.serialisers0(context);
            }

            // JAVA needs version 15 here, while the session lock services accept JAVA from 14. A
            // JAVA client at 14 gets null.
            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }

    private static final class ServiceDefinition119 extends ServiceDefinitionImpl<AuthenticatorRegistrationRequest, Void> {
        ServiceDefinition119() {
            super(119, "AUTHENTICATOR_REGISTRATION", null, "true");
        }

        private volatile Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>>of(
                context.getInstance(AuthenticatorRegistrationRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
        }

        /**
         * Returns null when the client type or version does not qualify.
         */
        @Override
        public Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // JAVASCRIPT_BROWSER needs version 16, one above JAVA, DOTNET and C. IOS and PYTHON
            // are never listed, so they get null at any version.
            if (protocolVersion >= 16  &&  clientType == ClientType.JAVASCRIPT_BROWSER) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }

    private static final class ServiceDefinition120 extends ServiceDefinitionImpl<AuthenticatorRequest, AuthenticatorResponse> {
        ServiceDefinition120() {
            super(120, "AUTHENTICATOR", null, null);
        }

        private volatile Pair<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>> serialisers0;

        private Pair<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>>of(
                context.getInstance(AuthenticatorRequestSerialiser.class),
                context.getInstance(AuthenticatorResponseSerialiser.class)
            );
        }

        @Override
        public Pair<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // Same client and version rules as AUTHENTICATOR_REGISTRATION: JAVASCRIPT_BROWSER from
            // 16, JAVA, DOTNET and C from 15, and null for IOS and PYTHON.
            if (protocolVersion >= 16  &&  clientType == ClientType.JAVASCRIPT_BROWSER) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }

    private static final class ServiceDefinition121 extends ServiceDefinitionImpl<AuthenticatorRegistrationParameters, Void> {
        ServiceDefinition121() {
            super(121, "AUTHENTICATOR_DEREGISTRATION", null, "true");
        }

        private volatile Pair<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>>of(
                context.getInstance(AuthenticatorRegistrationParametersSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
        }

        @Override
        public Pair<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // Same client and version rules as AUTHENTICATOR_REGISTRATION. IOS and PYTHON get null
            // at any version.
            if (protocolVersion >= 16  &&  clientType == ClientType.JAVASCRIPT_BROWSER) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }

    private static final class ServiceDefinition122 extends ServiceDefinitionImpl<AddAndSetTopicRequest, TopicControl.AddTopicResult> {
        ServiceDefinition122() {
            super(122, "ADD_AND_SET_TOPIC", null, "true");
        }

        private volatile Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>> serialisers0;

        private Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>>of(
                context.getInstance(AddAndSetTopicRequestSerialiser.class),
                context.getInstance(AddTopicResultSerialiser.class)
            );
        }

        /**
         * Returns null for a client type not listed or for a version below that type's minimum.
         */
        @Override
        public Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // PYTHON needs version 20 here but 22 for SET_TOPIC. A PYTHON client at 20 or 21 can
            // use this service but gets null from SET_TOPIC.
            if (protocolVersion >= 20 && clientType == ClientType.PYTHON) {
                return this.serialisers0(context);
            }

            // IOS needs version 16, one above the types in the switch below.
            if (protocolVersion >= 16  &&  clientType == ClientType.IOS) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }

    private static final class ServiceDefinition123 extends ServiceDefinitionImpl<ChangeAuthorisationRolesRequest, Void> {
        ServiceDefinition123() {
            super(123, "CHANGE_AUTHORISATION_ROLES", null, "true");
        }

        private volatile Pair<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>>of(
                context.getInstance(ChangeAuthorisationRolesRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
        }

        @Override
        public Pair<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // JAVASCRIPT_BROWSER needs version 16 and JAVA, DOTNET and C need 15. IOS and PYTHON
            // get null at any version.
            if (protocolVersion >= 16  &&  clientType == ClientType.JAVASCRIPT_BROWSER) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }

    private static final class ServiceDefinition124 extends ServiceDefinitionImpl<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors> {
        ServiceDefinition124() {
            super(124, "CHANGE_AUTHORISATION_ROLES_FILTER", null, "true");
        }

        private volatile Pair<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>> serialisers0;

        private Pair<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>>of(
                context.getInstance(ChangeAuthorisationRolesFilterRequestSerialiser.class),
                context.getInstance(CountOrParserErrorsSerialiser.class)
            );
        }

        @Override
        public Pair<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // Same client and version rules as CHANGE_AUTHORISATION_ROLES. IOS and PYTHON get null
            // at any version.
            if (protocolVersion >= 16  &&  clientType == ClientType.JAVASCRIPT_BROWSER) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }

    /**
     * The CREATE_UPDATE_STREAM service.
     */
    private static final class ServiceDefinition125
            extends ServiceDefinitionImpl<CreateUpdateStreamRequest, CreateUpdateStreamResponse> {
        ServiceDefinition125() {
            super(125, "CREATE_UPDATE_STREAM", null, "true");
        }

        /**
         * Cached serialisers for protocol versions before 19, and for Python clients.
         */
        private volatile Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>>
            serialisers0;

        /**
         * Builds and caches the pair for versions below 19. The request serialiser is the same one
         * serialisers1 uses; only the response serialiser differs.
         */
        private Pair<Serialiser<CreateUpdateStreamRequest>,
            Serialiser<CreateUpdateStreamResponse>> serialisers0(SerialisationContext serialisers) {
            // Reads the volatile field once into a local, so the null test and the return see the
            // same value.
            Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> result = serialisers0;
            if (result == null) {
                // Two threads may both find the cache empty and both build a pair. No lock is
                // taken, and the pair written last is the one that stays cached.
                result = Pair.of(
                    serialisers.getInstance(CreateUpdateStreamRequestSerialiser.class),
                    serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class));

                // The pair is only stored once both serialisers have been fetched, so the volatile
                // write publishes a complete pair.
                serialisers0 = result;
            }
            return result;
        }

        /**
         * Cached serialisers for protocol version 19 and above, except for Python clients.
         */
        private volatile Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>>
            serialisers1;

        private Pair<Serialiser<CreateUpdateStreamRequest>,
            Serialiser<CreateUpdateStreamResponse>> serialisers1(SerialisationContext serialisers) {
            Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> result = serialisers1;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(CreateUpdateStreamRequestSerialiser.class),
                    serialisers.getInstance(Protocol19CreateUpdateStreamResponseSerialiser.class));

                serialisers1 = result;
            }
            return result;
        }

        /**
         * Picks a pair for this client type and protocol version, or returns null when none
         * applies. The tests run from the highest version down, and the first match wins.
         */
        @Override
        public Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisersFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // This must stay first. At 19 and above, every client type except Python gets the
            // protocol 19 response serialiser, including types not listed below. Python fails this
            // test at any version and matches neither switch below, so it gets null.
            if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers1(serialisers);
            }
            // iOS needs at least 16. An iOS client at 15 is not in the next switch and gets null.
            // Switching on a null type throws NullPointerException, although the test above lets a
            // null type through at 19 and above.
            if (protocol >= 16) {
                switch (type) {
                case IOS:
                    return serialisers0(serialisers);
                }
            }
            // From 15 up to 18, these four types get the protocol 15 response serialiser. Any
            // other type drops out of the switch.
            if (protocol >= 15) {
                switch (type) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(serialisers);
                }
            }
            // Reached for versions below 15 and for client types that no branch lists.
            return null;
        }
    }

    /**
     * The CREATE_UPDATE_STREAM_AND_SET service.
     */
    private static final class ServiceDefinition126
            extends ServiceDefinitionImpl<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> {
        ServiceDefinition126() {
            super(126, "CREATE_UPDATE_STREAM_AND_SET", null, "true");
        }

        /**
         * Cached serialisers for protocol versions before 19, and for Python clients.
         */
        private volatile Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>>
            serialisers0;

        /**
         * Builds and caches the pair for versions below 19. It shares its request serialiser with
         * serialisers1.
         */
        private Pair<Serialiser<CreateUpdateStreamAndSetRequest>,
            Serialiser<CreateUpdateStreamResponse>> serialisers0(SerialisationContext serialisers) {
            Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>>
                result = serialisers0;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(CreateUpdateStreamAndSetRequestSerialiser.class),
                    serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class));

                serialisers0 = result;
            }
            return result;
        }

        /**
         * Cached serialisers for protocol version 19 and above, except for Python clients.
         */
        private volatile Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>>
            serialisers1;

        private Pair<Serialiser<CreateUpdateStreamAndSetRequest>,
            Serialiser<CreateUpdateStreamResponse>> serialisers1(SerialisationContext serialisers) {
            Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>>
                result = serialisers1;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(CreateUpdateStreamAndSetRequestSerialiser.class),
                    serialisers.getInstance(Protocol19CreateUpdateStreamResponseSerialiser.class));

                serialisers1 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>>
                serialisersFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // Same selection as CREATE_UPDATE_STREAM. Non-Python clients at 19 and above get the
            // protocol 19 response. Python never matches a branch and gets null.
            if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers1(serialisers);
            }
            // iOS is served from 16, and the four types below from 15. Both get the protocol 15
            // response serialiser.
            if (protocol >= 16) {
                switch (type) {
                case IOS:
                    return serialisers0(serialisers);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(serialisers);
                }
            }
            return null;
        }
    }

    /**
     * The CHECK_UPDATE_STREAM service.
     */
    private static final class ServiceDefinition127
            extends ServiceDefinitionImpl<UpdateStreamId, Void> {
        ServiceDefinition127() {
            super(127, "CHECK_UPDATE_STREAM", null, "true");
        }

        /**
         * Cached serialisers for protocol version 15 and above.
         */
        private volatile Pair<Serialiser<UpdateStreamId>, Serialiser<Void>>
            serialisers0;

        /**
         * The response side uses NullSerialiser because this service answers with Void.
         */
        private Pair<Serialiser<UpdateStreamId>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
            Pair<Serialiser<UpdateStreamId>, Serialiser<Void>> result = serialisers0;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(UpdateStreamIdSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class));

                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<UpdateStreamId>, Serialiser<Void>> serialisersFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // There is no version 19 branch here, so every accepted version shares the one pair.
            // iOS needs 16 or above. Python and unlisted types always get null.
            if (protocol >= 16) {
                switch (type) {
                case IOS:
                    return serialisers0(serialisers);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(serialisers);
                }
            }
            return null;
        }
    }

    /**
     * The STREAM_SET_TOPIC service.
     */
    private static final class ServiceDefinition128
            extends ServiceDefinitionImpl<UpdateStreamRequest, Void> {
        ServiceDefinition128() {
            super(128, "STREAM_SET_TOPIC", null, "true");
        }

        /**
         * Cached serialisers for protocol version 15 and above.
         */
        private volatile Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>>
            serialisers0;

        private Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
            Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> result = serialisers0;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(UpdateStreamRequestSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class));

                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // Same rules as CHECK_UPDATE_STREAM. iOS is served from 16, and Java, .NET, browser
            // and C from 15, all with one pair. Everyone else gets null.
            if (protocol >= 16) {
                switch (type) {
                case IOS:
                    return serialisers0(serialisers);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(serialisers);
                }
            }
            return null;
        }
    }

    /**
     * The STREAM_APPLY_DELTA service.
     */
    private static final class ServiceDefinition129
            extends ServiceDefinitionImpl<UpdateStreamRequest, Void> {
        ServiceDefinition129() {
            super(129, "STREAM_APPLY_DELTA", null, "true");
        }

        /**
         * Cached serialisers for protocol version 15 and above.
         */
        private volatile Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>>
            serialisers0;

        private Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
            Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> result = serialisers0;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(UpdateStreamRequestSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class));

                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // Uses the same request and response serialisers as STREAM_SET_TOPIC and the same
            // version and type rules. Only the service id and name differ.
            if (protocol >= 16) {
                switch (type) {
                case IOS:
                    return serialisers0(serialisers);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(serialisers);
                }
            }
            return null;
        }
    }

    /**
     * The STREAM_ADD_TOPIC service.
     */
    private static final class ServiceDefinition130
            extends ServiceDefinitionImpl<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> {
        ServiceDefinition130() {
            super(130, "STREAM_ADD_TOPIC", null, "true");
        }

        /**
         * Cached serialisers for protocol versions before 19, and for Python clients.
         */
        private volatile Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>>
            serialisers0;

        private Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>>
                serialisers0(
            SerialisationContext serialisers) {
            Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>>
                result = serialisers0;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(UpdateStreamAddTopicRequestSerialiser.class),
                    serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class));

                serialisers0 = result;
            }
            return result;
        }

        /**
         * Cached serialisers for protocol version 19 and above, except for Python clients.
         */
        private volatile Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>>
            serialisers1;

        private Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>>
                serialisers1(
            SerialisationContext serialisers) {
            Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>>
                result = serialisers1;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(UpdateStreamAddTopicRequestSerialiser.class),
                    serialisers.getInstance(Protocol19UpdateStreamAddTopicResponseSerialiser.class));

                serialisers1 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisersFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // This must stay first, as in CREATE_UPDATE_STREAM. Non-Python clients at 19 and above
            // get the protocol 19 add-topic response serialiser. Python gets null at every
            // version.
            if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers1(serialisers);
            }
            // iOS from 16 and the four types below from 15 get the protocol 15 add-topic response
            // serialiser.
            if (protocol >= 16) {
                switch (type) {
                case IOS:
                    return serialisers0(serialisers);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(serialisers);
                }
            }
            return null;
        }
    }

    /**
     * The STREAM_ADD_AND_SET_TOPIC service.
     */
    private static final class ServiceDefinition131
            extends ServiceDefinitionImpl<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> {
        ServiceDefinition131() {
            super(131, "STREAM_ADD_AND_SET_TOPIC", null, "true");
        }

        /**
         * Cached serialisers for protocol versions before 19, and for Python clients.
         */
        private volatile Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>>
            serialisers0;

        private Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers0(
            SerialisationContext serialisers) {
            Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>>
                result = serialisers0;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(AddAndSetTopicRequestSerialiser.class),
                    serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class));

                serialisers0 = result;
            }
            return result;
        }

        /**
         * Cached serialisers for protocol version 19 and above, except for Python clients.
         */
        private volatile Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>>
            serialisers1;

        private Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers1(
            SerialisationContext serialisers) {
            Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>>
                result = serialisers1;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(AddAndSetTopicRequestSerialiser.class),
                    serialisers.getInstance(Protocol19UpdateStreamAddTopicResponseSerialiser.class));

                serialisers1 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisersFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // Same order as STREAM_ADD_TOPIC. Moving the version 19 test below the others would
            // send newer clients the protocol 15 response serialiser.
            if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers1(serialisers);
            }
            // An iOS client at 15, a Python client and any unlisted type all fall through to null.
            if (protocol >= 16) {
                switch (type) {
                case IOS:
                    return serialisers0(serialisers);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(serialisers);
                }
            }
            return null;
        }
    }

    /**
     * The FETCH_LOG_ENTRIES service.
     */
    private static final class ServiceDefinition132
            extends ServiceDefinitionImpl<LogEntriesRequest, LogEntriesResponse> {
        ServiceDefinition132() {
            super(132, "FETCH_LOG_ENTRIES", null, null);
        }

        /**
         * Cached serialisers for protocol version 18 and above.
         */
        private volatile Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>>
            serialisers0;

        /**
         * Builds and caches the pair with the protocol 18 response serialiser. Note that here
         * serialisers0 is the newer pair, the opposite of the update stream services.
         */
        private Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> serialisers0(
            SerialisationContext serialisers) {
            Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> result = serialisers0;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(LogEntriesRequestSerialiser.class),
                    serialisers.getInstance(Protocol18LogEntriesResponseSerialiser.class));

                serialisers0 = result;
            }
            return result;
        }

        /**
         * Cached serialisers for protocol versions 15 to 17.
         */
        private volatile Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>>
            serialisers1;

        private Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> serialisers1(
            SerialisationContext serialisers) {
            Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> result = serialisers1;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(LogEntriesRequestSerialiser.class),
                    serialisers.getInstance(Protocol15LogEntriesResponseSerialiser.class));

                serialisers1 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> serialisersFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // This must come before the 15 test, which would otherwise also catch 18 and above and
            // hand them the protocol 15 response serialiser. Only Java and browser clients are
            // served at any version.
            if (protocol >= 18) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(serialisers);
                }
            }
            // Versions 15 to 17 get the protocol 15 response serialiser.
            if (protocol >= 15) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers1(serialisers);
                }
            }
            return null;
        }
    }

    /**
     * The ENSURE_PARTITION_REPLICATED service.
     */
    private static final class ServiceDefinition133
            extends ServiceDefinitionImpl<Integer, Void> {
        ServiceDefinition133() {
            super(133, "ENSURE_PARTITION_REPLICATED", null, null);
        }

        /**
         * Cached serialisers for Java clients at protocol version 15 and above.
         */
        private volatile Pair<Serialiser<Integer>, Serialiser<Void>>
            serialisers0;

        /**
         * Builds and caches the pair of an Integer request serialiser and a Void response
         * serialiser.
         */
        private Pair<Serialiser<Integer>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
            Pair<Serialiser<Integer>, Serialiser<Void>> result = serialisers0;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(IntegerSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class));

                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<Integer>, Serialiser<Void>> serialisersFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // Only Java clients at 15 or above are served. Every other type or lower version gets
            // null. The comparison with a constant cannot throw on a null type.
            if (protocol >= 15 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * The PUT_SESSION_METRIC_COLLECTOR service: a SessionMetricCollector request and an
     * ErrorReportList response. It keeps two serialiser pairs and chooses between them by protocol
     * version, and below 24 also by client type.
     */
    private static final class ServiceDefinition135 extends ServiceDefinitionImpl<Metrics.SessionMetricCollector, ErrorReportList> {
        ServiceDefinition135() {
            super(135, "PUT_SESSION_METRIC_COLLECTOR", null, "true");
        }

        /**
         * The instances of serialisers to be used in the earlier versions, with the protocol 16
         * session metric collector serialiser.
         */
        private volatile Pair<Serialiser<Metrics.SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers0;

        /**
         * The instances of serialisers to be used in this version.
         */
        private volatile Pair<Serialiser<Metrics.SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers1;

        /**
         * Builds and caches the pair of the protocol 16 session metric collector serialiser and
         * the error report list serialiser. It follows the same single-read, racy-but-complete
         * publication as the other caches.
         */
        private Pair<Serialiser<Metrics.SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers0(
            SerialisationContext serialisers) {
            Pair<Serialiser<Metrics.SessionMetricCollector>, Serialiser<ErrorReportList>> result = serialisers0;
            if (result == null) {
                result = Pair.of(
                    serialisers.getInstance(Protocol16SessionMetricCollectorSerialiser.class),
                    serialisers.getInstance(ErrorReportListSerialiser.class));

                serialisers0 = result;
            }
            return result;
        }

        /**
         * Lazily created serialisers.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<Metrics.SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers1(SerialisationContext serialisationContext) {
            // The field is volatile, so a pair written by one thread is seen fully built by any
            // thread that reads it. The null check and the write are separate steps, so concurrent
            // first callers may each build a pair from the context, and the later write replaces
            // the earlier.
            if (serialisers1 == null) {
                serialisers1 = Pair.of(
                    serialisationContext.getInstance(SessionMetricCollectorSerialiser.class),
                    serialisationContext.getInstance(ErrorReportListSerialiser.class)
                );
            }

            return serialisers1;
        }

        @Override
        public Pair<Serialiser<Metrics.SessionMetricCollector>, Serialiser<ErrorReportList>> serialisersFor(
            SerialisationContext serialisationContext,
            ClientType clientType,
            int protocolVersion) {
            // Checked before the per-client branches so that at protocol 24 or above every client
            // type, Python and C included, gets serialisers1. If this test moved below the others,
            // those clients would get the older serialisers.
            if (protocolVersion >= 24) {
                // Always use this version if the protocol version is 24 or greater regardless of the client type
                return serialisers1(serialisationContext);
            }

            // A switch with no default simply ends when the client type is not listed. A Java
            // client at protocol 23 therefore drops through to the protocol 16 branch and still
            // gets serialisers0. A null client type makes this switch throw NullPointerException.
            if (protocolVersion >= 22) {
                switch (clientType) {
                    // The .NET, iOS, C and Python clients as of protocol 22
                    case DOTNET:
                    case IOS:
                    case C:
                    case PYTHON:
                        return serialisers0(serialisationContext);
                }
            }

            // This branch is reached for every version from 16 to 23. A Python client at protocol
            // 20 lands here, is not listed, and gets null.
            if (protocolVersion >= 16) {
                switch (clientType) {
                    // The Java and browser (messages) clients as of protocol 16
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisationContext);
                }
            }

            // This service is not supported at this protocol version / client type
            return null;
        }

    }

    /**
     * Definition for REMOVE_SESSION_METRIC_COLLECTOR: the request is a String and the response is
     * Void. The same pair serves every client that is admitted.
     */
    private static final class ServiceDefinition136 extends ServiceDefinitionImpl<String, Void> {

        /**
         * The instances of serialisers to be used.
         */
        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        /**
         * Constructor
         */
        ServiceDefinition136() {
            // The id passed here matches the number in the class name, as in every definition in
            // this registry.
            super(136, "REMOVE_SESSION_METRIC_COLLECTOR", null, "true");
        }

        /**
         * Lazily created serialisers.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(SerialisationContext serialisationContext) {
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisationContext.getInstance(StringSerialiser.class),
                    serialisationContext.getInstance(NullSerialiser.class)
                );
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(
            SerialisationContext serialisationContext,
            ClientType clientType,
            int protocolVersion) {
            // This service has a single pair, so the branches here differ only in which clients
            // they admit. Java and browser clients at 22 or above fall through and are admitted by
            // the protocol 16 branch.
            if (protocolVersion >= 22) {
                switch (clientType) {
                    // The .NET, iOS, C and Python clients as of protocol 22
                    case DOTNET:
                    case IOS:
                    case C:
                    case PYTHON:
                        return serialisers0(serialisationContext);
                }
            }

            if (protocolVersion >= 16) {
                switch (clientType) {
                    // The Java and browser (messages) clients as of protocol 16
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisationContext);
                }
            }

            // This service is not supported at this protocol version / client type
            return null;
        }

    }

    /**
     * Definition for LIST_SESSION_METRIC_COLLECTORS: the request is empty and the response is a
     * SessionMetricCollectorList. From protocol 24 the response uses a different list serialiser.
     */
    private static final class ServiceDefinition137 extends ServiceDefinitionImpl<Void, SessionMetricCollectorList> {

        /**
         * The instances of serialisers to be used in the earlier versions.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<SessionMetricCollectorList>> serialisers0;

        /**
         * The instances of serialisers to be used in this version.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<SessionMetricCollectorList>> serialisers1;

        /**
         * Constructor
         */
        ServiceDefinition137() {
            super(137, "LIST_SESSION_METRIC_COLLECTORS", null, null);
        }

        /**
         * Lazily created serialisers for the earlier versions.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<Void>, Serialiser<SessionMetricCollectorList>> serialisers0(SerialisationContext serialisationContext) {
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisationContext.getInstance(NullSerialiser.class),
                    serialisationContext.getInstance(Protocol16SessionMetricCollectorListSerialiser.class)
                );
            }

            return serialisers0;
        }

        /**
         * Lazily created serialisers.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<Void>, Serialiser<SessionMetricCollectorList>> serialisers1(SerialisationContext serialisationContext) {
            if (serialisers1 == null) {
                serialisers1 = Pair.of(
                    serialisationContext.getInstance(NullSerialiser.class),
                    serialisationContext.getInstance(SessionMetricCollectorListSerialiser.class)
                );
            }

            return serialisers1;
        }

        @Override
        public Pair<Serialiser<Void>, Serialiser<SessionMetricCollectorList>> serialisersFor(
            SerialisationContext serialisationContext,
            ClientType clientType,
            int protocolVersion) {
            // The request side is NullSerialiser in both pairs; only the format of the returned
            // list changes at protocol 24.
            if (protocolVersion >= 24) {
                // Always use this version if the protocol version is 24 or greater regardless of the client type
                return serialisers1(serialisationContext);
            }

            // As with the other collector services, unlisted client types fall through to the next
            // branch. A null client type throws here before any serialiser is chosen.
            if (protocolVersion >= 22) {
                switch (clientType) {
                    // The .NET, iOS, C and Python clients as of protocol 22
                    case DOTNET:
                    case IOS:
                    case C:
                    case PYTHON:
                        return serialisers0(serialisationContext);
                }
            }

            if (protocolVersion >= 16) {
                switch (clientType) {
                    // The Java and browser (messages) clients as of protocol 16
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisationContext);
                }
            }

            // This service is not supported at this protocol version / client type
            return null;
        }

    }

    /**
     * Definition for CREATE_TOPIC_VIEW, taking a NamedTopicViewSpecification and returning a
     * CreateTopicViewResult, with one pair for all admitted clients.
     */
    private static final class ServiceDefinition138 extends ServiceDefinitionImpl<NamedTopicViewSpecification, CreateTopicViewResult> {

        /**
         * The instances of serialisers to be used.
         */
        private volatile Pair<Serialiser<NamedTopicViewSpecification>, Serialiser<CreateTopicViewResult>> serialisers0;

        /**
         * Constructor
         */
        ServiceDefinition138() {
            super(138, "CREATE_TOPIC_VIEW", null, "true");
        }

        /**
         * Lazily created serialisers.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<NamedTopicViewSpecification>, Serialiser<CreateTopicViewResult>> serialisers0(SerialisationContext serialisationContext) {
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisationContext.getInstance(NamedTopicViewSpecificationSerialiser.class),
                    serialisationContext.getInstance(CreateTopicViewResultSerialiser.class)
                );
            }

            return serialisers0;
        }

        /**
         * Python is refused at every version, including 24 and above. Every other client type at
         * 16 or above, C included, gets the same pair. Because this is a plain comparison rather
         * than a switch, a null client type passes the test and gets the serialisers.
         */
        @Override
        public Pair<Serialiser<NamedTopicViewSpecification>, Serialiser<CreateTopicViewResult>> serialisersFor(
            SerialisationContext serialisationContext,
            ClientType clientType,
            int protocolVersion) {
            // The Python client is not supported
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            }

            // This service is not supported at this protocol version / client type
            return null;
        }

    }

    /**
     * Definition for REMOVE_TOPIC_VIEW: the request is a String and the response is Void. It uses
     * the same client rule as CREATE_TOPIC_VIEW.
     */
    private static final class ServiceDefinition139 extends ServiceDefinitionImpl<String, Void> {

        /**
         * The instances of serialisers to be used.
         */
        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        /**
         * Constructor
         */
        ServiceDefinition139() {
            super(139, "REMOVE_TOPIC_VIEW", null, "true");
        }

        /**
         * Lazily created serialisers.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(SerialisationContext serialisationContext) {
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisationContext.getInstance(StringSerialiser.class),
                    serialisationContext.getInstance(NullSerialiser.class)
                );
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(
            SerialisationContext serialisationContext,
            ClientType clientType,
            int protocolVersion) {
            // The Python client is not supported
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            }

            // This service is not supported at this protocol version / client type
            return null;
        }

    }

    /**
     * Definition for LIST_TOPIC_VIEWS: the request is empty and the response is a
     * ListTopicViewsResult. Python is excluded at every version.
     */
    private static final class ServiceDefinition141 extends ServiceDefinitionImpl<Void, ListTopicViewsResult> {

        /**
         * The instances of serialisers to be used.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<ListTopicViewsResult>> serialisers0;

        /**
         * Constructor
         */
        ServiceDefinition141() {
            super(141, "LIST_TOPIC_VIEWS", null, null);
        }

        /**
         * Lazily created serialisers.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<Void>, Serialiser<ListTopicViewsResult>> serialisers0(SerialisationContext serialisationContext) {
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisationContext.getInstance(NullSerialiser.class),
                    serialisationContext.getInstance(ListTopicViewsResultSerialiser.class)
                );
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<Void>, Serialiser<ListTopicViewsResult>> serialisersFor(
            SerialisationContext serialisationContext,
            ClientType clientType,
            int protocolVersion) {
            // The Python client is not supported
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            }

            // This service is not supported at this protocol version / client type
            return null;
        }

    }

    /**
     * Definition for GET_SERVER_METRICS: the request is empty and the response is ServerMetrics,
     * offered to Java and browser clients only.
     */
    private static final class ServiceDefinition142 extends ServiceDefinitionImpl<Void, ServerMetrics> {

        /**
         * The instances of serialisers to be used.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<ServerMetrics>> serialisers0;

        /**
         * Constructor
         */
        ServiceDefinition142() {
            super(142, "GET_SERVER_METRICS", null, "false");
        }

        /**
         * Lazily created serialisers.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<Void>, Serialiser<ServerMetrics>> serialisers0(SerialisationContext serialisationContext) {
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisationContext.getInstance(NullSerialiser.class),
                    serialisationContext.getInstance(ServerMetricsSerialiser.class)
                );
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<Void>, Serialiser<ServerMetrics>> serialisersFor(
            SerialisationContext serialisationContext,
            ClientType clientType,
            int protocolVersion) {
            // Only Java and browser clients are served. Every other client type at any version,
            // and these two below protocol 16, get null.
            if (protocolVersion >= 16) {
                switch (clientType) {
                    // The Java and browser (messages) clients as of protocol 16
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisationContext);
                }
            }

            // This service is not supported at this protocol version / client type
            return null;
        }

    }

    /**
     * Definition for LIST_GLOBAL_PERMISSIONS: the request is empty and the response is a
     * GlobalPermissionsSet. Every client type except Python is admitted from protocol 16.
     */
    private static final class ServiceDefinition143 extends ServiceDefinitionImpl<Void, GlobalPermissionsSet> {

        /**
         * The instances of serialisers to be used.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<GlobalPermissionsSet>> serialisers0;

        /**
         * Constructor
         */
        ServiceDefinition143() {
            super(143, "LIST_GLOBAL_PERMISSIONS", null, "false");
        }

        /**
         * Lazily created serialisers.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<Void>, Serialiser<GlobalPermissionsSet>> serialisers0(SerialisationContext serialisationContext) {
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisationContext.getInstance(NullSerialiser.class),
                    serialisationContext.getInstance(GlobalPermissionsSetSerialiser.class)
                );
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<Void>, Serialiser<GlobalPermissionsSet>> serialisersFor(
            SerialisationContext serialisationContext,
            ClientType clientType,
            int protocolVersion) {
            // The Python client is not supported
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            }

            // This service is not supported at this protocol version / client type
            return null;
        }

    }

    /**
     * Definition for LIST_PATH_PERMISSIONS: the request is a String and the response is a
     * PathPermissionsSet. The request serialiser is the same in both pairs; only the response
     * format differs between the Protocol14 and Protocol22 variants.
     */
    private static final class ServiceDefinition144 extends ServiceDefinitionImpl<String, PathPermissionsSet> {

        /**
         * The instances of serialisers to be used in the earlier versions.
         */
        private volatile Pair<Serialiser<String>, Serialiser<PathPermissionsSet>> serialisers0;

        /**
         * Constructor
         */
        ServiceDefinition144() {
            super(144, "LIST_PATH_PERMISSIONS", null, "false");
        }

        /**
         * The instances of serialisers to be used in this version.
         */
        private volatile Pair<Serialiser<String>, Serialiser<PathPermissionsSet>> serialisers1;

        /**
         * Lazily created serialisers for the earlier versions.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<String>, Serialiser<PathPermissionsSet>> serialisers0(SerialisationContext serialisationContext) {
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisationContext.getInstance(StringSerialiser.class),
                    serialisationContext.getInstance(Protocol14PathPermissionsSetSerialiser.class)
                );
            }

            return serialisers0;
        }

        /**
         * Lazily created serialisers.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<String>, Serialiser<PathPermissionsSet>> serialisers1(SerialisationContext serialisationContext) {
            if (serialisers1 == null) {
                serialisers1 = Pair.of(
                    serialisationContext.getInstance(StringSerialiser.class),
                    serialisationContext.getInstance(Protocol22PathPermissionsSetSerialiser.class)
                );
            }

            return serialisers1;
        }

        @Override
        public Pair<Serialiser<String>, Serialiser<PathPermissionsSet>> serialisersFor(
            SerialisationContext serialisationContext,
            ClientType clientType,
            int protocolVersion) {
            // Only these four client types get the Protocol22 response format at 22 or above. A C
            // client at protocol 22 is not listed, so it falls through and gets the Protocol14
            // format from serialisers0.
            if (protocolVersion >= 22) {
                switch (clientType) {
                    // The Java, .NET, iOS and browser (messages) clients as of protocol 22
                    case JAVA:
                    case DOTNET:
                    case IOS:
                    case JAVASCRIPT_BROWSER:
                        return serialisers1(serialisationContext);
                }
            }

            // Protocol 16 is the default for all other clients except Python, which is not supported
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                // This is reached both by unlisted clients at 22 or above and by every client at
                // 16 to 21. Python gets null at every version, and so does any client below 16.
                return serialisers0(serialisationContext);
            }

            // This service is not supported at this protocol version / client type
            return null;
        }

    }

    /**
     * Definition for GET_MEASURED_ENTITY_CLASS_METRICS, whose request format changes at protocol
     * 21 for Java and browser clients.
     */
    private static final class ServiceDefinition145 extends ServiceDefinitionImpl<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics> {

        /**
         * The instances of serialisers to be used in the earlier versions.
         */
        private volatile Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> serialisers0;

        /**
         * Constructor
         */
        ServiceDefinition145() {
            super(145, "GET_MEASURED_ENTITY_CLASS_METRICS", null, null);
        }

        /**
         * The instances of serialisers to be used in this version.
         */
        private volatile Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> serialisers1;

        /**
         * Lazily created serialisers for the earlier versions.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> serialisers0(SerialisationContext serialisationContext) {
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisationContext.getInstance(Protocol16MeasuredEntityClassMetricsRequestSerialiser.class),
                    serialisationContext.getInstance(MeasuredEntityClassMetricsSerialiser.class)
                );
            }

            return serialisers0;
        }

        /**
         * Lazily created serialisers.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> serialisers1(SerialisationContext serialisationContext) {
            if (serialisers1 == null) {
                serialisers1 = Pair.of(
                    serialisationContext.getInstance(Protocol21MeasuredEntityClassMetricsRequestSerialiser.class),
                    serialisationContext.getInstance(MeasuredEntityClassMetricsSerialiser.class)
                );
            }

            return serialisers1;
        }

        @Override
        public Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> serialisersFor(
            SerialisationContext serialisationContext,
            ClientType clientType,
            int protocolVersion) {
            // This must stay ahead of the protocol 16 check, because a Java client at 21 satisfies
            // both and the first match decides. The two pairs differ only in the request
            // serialiser; the response serialiser is MeasuredEntityClassMetricsSerialiser in both.
            if (protocolVersion >= 21) {
                switch (clientType) {
                    // The Java and browser (messages) clients as of protocol 21
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers1(serialisationContext);
                }
            }

            // Java and browser clients from 16 to 20 get the Protocol16 request format. .NET, iOS,
            // C and Python get null at every version.
            if (protocolVersion >= 16) {
                switch (clientType) {
                    // The Java and browser (messages) clients as of protocol 16
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisationContext);
                }
            }

            // This service is not supported at this protocol version / client type
            return null;
        }

    }

    /**
     * Definition for PUT_TOPIC_METRIC_COLLECTOR: the request is a TopicMetricCollector and the
     * response is Void. Only the request serialiser differs between the two pairs.
     */
    private static final class ServiceDefinition146 extends ServiceDefinitionImpl<Metrics.TopicMetricCollector, Void> {

        /**
         * The instances of serialisers to be used in the earlier versions.
         */
        private volatile Pair<Serialiser<Metrics.TopicMetricCollector>, Serialiser<Void>> serialisers0;

        /**
         * Constructor
         */
        ServiceDefinition146() {
            super(146, "PUT_TOPIC_METRIC_COLLECTOR", null, "true");
        }

        /**
         * The instances of serialisers to be used in this version.
         */
        private volatile Pair<Serialiser<Metrics.TopicMetricCollector>, Serialiser<Void>> serialisers1;

        /**
         * Lazily created serialisers for the earlier versions.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<Metrics.TopicMetricCollector>, Serialiser<Void>> serialisers0(SerialisationContext serialisationContext) {
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisationContext.getInstance(Protocol16TopicMetricCollectorSerialiser.class),
                    serialisationContext.getInstance(NullSerialiser.class)
                );
            }

            return serialisers0;
        }

        /**
         * Lazily created serialisers.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<Metrics.TopicMetricCollector>, Serialiser<Void>> serialisers1(SerialisationContext serialisationContext) {
            if (serialisers1 == null) {
                serialisers1 = Pair.of(
                    serialisationContext.getInstance(TopicMetricCollectorSerialiser.class),
                    serialisationContext.getInstance(NullSerialiser.class)
                );
            }

            return serialisers1;
        }

        @Override
        public Pair<Serialiser<Metrics.TopicMetricCollector>, Serialiser<Void>> serialisersFor(
            SerialisationContext serialisationContext,
            ClientType clientType,
            int protocolVersion) {
            // As for the session collector definition, protocol 24 or above selects the current
            // format for every client type. Below 24, only the listed clients get the Protocol16
            // collector serialiser and all others get null.
            if (protocolVersion >= 24) {
                // Always use this version if the protocol version is 24 or greater regardless of the client type
                return serialisers1(serialisationContext);
            }

            // Java and browser clients are not listed here, so at 22 or 23 they fall through to
            // the protocol 16 branch and get the same serialisers0.
            if (protocolVersion >= 22) {
                switch (clientType) {
                    // The .NET, iOS, C and Python clients as of protocol 22
                    case DOTNET:
                    case IOS:
                    case C:
                    case PYTHON:
                        return serialisers0(serialisationContext);
                }
            }

            if (protocolVersion >= 16) {
                switch (clientType) {
                    // The Java and browser (messages) clients as of protocol 16
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisationContext);
                }
            }

            // This service is not supported at this protocol version / client type
            return null;
        }

    }

    /**
     * Definition for REMOVE_TOPIC_METRIC_COLLECTOR: the request is a String and the response is
     * Void, built from the same serialiser types as the other remove services. DOTNET, IOS, C and
     * PYTHON clients are served from protocol 22. JAVA and JAVASCRIPT_BROWSER clients are served
     * from protocol 16.
     */
    private static final class ServiceDefinition147 extends ServiceDefinitionImpl<String, Void> {

        /**
         * The instances of serialisers to be used.
         */
        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        /**
         * Constructor
         */
        ServiceDefinition147() {
            super(147, "REMOVE_TOPIC_METRIC_COLLECTOR", null, "true");
        }

        /**
         * Lazily created serialisers.
         *
         * @param serialisationContext the context
         *
         * @return the serialisers to use
         */
        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(SerialisationContext serialisationContext) {
            // The pair is built once per definition instance and then reused for every later call.
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisationContext.getInstance(StringSerialiser.class),
                    serialisationContext.getInstance(NullSerialiser.class)
                );
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The checks run from the highest protocol threshold down. A type not listed in a
            // switch falls through the empty default to the next check. So a JAVA client at
            // protocol 22 skips this block and is matched by the protocol 16 block below.
            if (protocol >= 22) {
                switch (type) {
                case DOTNET:
                case IOS:
                case C:
                case PYTHON:
                    return serialisers0(serialisers);
                default:
                }
            }
            if (protocol >= 16) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(serialisers);
                default:
                }
            }
            // Any other type gets null, and so does a listed type below its threshold, for example
            // PYTHON at 21.
            return null;
        }

    }

    /**
     * Takes no request value and answers with a TopicMetricCollectorList. There are two wire
     * formats: the Protocol16 list serialiser, and the plain list serialiser used from protocol
     * 24.
     */
    private static final class ServiceDefinition148 extends ServiceDefinitionImpl<Void, TopicMetricCollectorList> {

        ServiceDefinition148() {
            super(
                    148,
                    "LIST_TOPIC_METRIC_COLLECTORS",
                    null,
                    null
                    );
        }

        @Override
        public Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // From protocol 24 every client type gets the newer list serialiser, so this check
            // must stay ahead of the type-specific ones. For example, PYTHON at 24 gets
            // serialisers1, PYTHON at 23 gets serialisers0, and PYTHON at 21 gets null.
            if (protocol >= 24) {
                return serialisers1(serialisers);
            }
            if (protocol >= 22) {
                switch (type) {
                case DOTNET:
                case IOS:
                case C:
                case PYTHON:
                    return serialisers0(serialisers);
                default:
                }
            }
            // JAVA and JAVASCRIPT_BROWSER at protocol 16 to 23 land here after falling through the
            // switch above.
            if (protocol >= 16) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(serialisers);
                default:
                }
            }
            return null;
        }

        /**
         * The pair is built on first use and then cached. The field is volatile so a pair stored
         * by one thread is seen fully built by other threads.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisers0;

        /**
         * No lock is held here. Concurrent first calls may each build and store a pair, and the
         * later store wins. The request side uses NullSerialiser because Void carries no value.
         */
        private Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisers0(SerialisationContext serialisers) {

            // The field is never set back to null, so once a pair is stored it is returned for
            // every later call.
            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> tmp = Pair.of(
                    serialisers.getInstance(NullSerialiser.class),
                    serialisers.getInstance(Protocol16TopicMetricCollectorListSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

        /**
         * Cache for the protocol 24 pair, following the same rules as serialisers0.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisers1;

        private Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisers1(SerialisationContext serialisers) {

            if (this.serialisers1 != null) {
                return this.serialisers1;
            }
            Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> tmp = Pair.of(
                    serialisers.getInstance(NullSerialiser.class),
                    serialisers.getInstance(TopicMetricCollectorListSerialiser.class));
            serialisers1 = tmp;
            return tmp;
        }

    }

    /**
     * Fetches JMX values, but only for JAVA and JAVASCRIPT_BROWSER clients. All other types get
     * null at any protocol.
     */
    private static final class ServiceDefinition149 extends ServiceDefinitionImpl<JmxFetchRequest, JmxFetchResponse> {

        ServiceDefinition149() {
            super(
                    149,
                    "FETCH_JMX_VALUES",
                    null,
                    "false"
                    );
        }

        @Override
        public Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The protocol 20 format is checked first. Protocol 17 to 19 falls through to the
            // Protocol17 serialisers, and anything below 17 gets null. For example, JAVA at 19
            // gets serialisers0 and JAVA at 20 gets serialisers1.
            if (protocol >= 20) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers1(serialisers);
                default:
                }
            }
            if (protocol >= 17) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(serialisers);
                default:
                }
            }
            return null;
        }

        private volatile Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers0;

        /**
         * Builds and caches the Protocol17 request and response serialisers on first use. The
         * protocol 20 pair is held separately in serialisers1.
         */
        private Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> tmp = Pair.of(
                    serialisers.getInstance(Protocol17JmxFetchRequestSerialiser.class),
                    serialisers.getInstance(Protocol17JmxFetchResponseSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

        private volatile Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers1;

        private Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers1(SerialisationContext serialisers) {

            if (this.serialisers1 != null) {
                return this.serialisers1;
            }
            Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> tmp = Pair.of(
                    serialisers.getInstance(Protocol20JmxFetchRequestSerialiser.class),
                    serialisers.getInstance(Protocol20JmxFetchResponseSerialiser.class));
            serialisers1 = tmp;
            return tmp;
        }

    }

    /**
     * Only JAVA clients at protocol 17 or later get serialisers. Every other type, and any earlier
     * protocol, gets null.
     */
    private static final class ServiceDefinition150 extends ServiceDefinitionImpl<PeerAuthenticatorRequest, PeerAuthenticatorResponse> {

        ServiceDefinition150() {
            super(
                    150,
                    "PEER_AUTHENTICATOR",
                    null,
                    null
                    );
        }

        @Override
        public Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> serialisers0;

        private Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> tmp = Pair.of(
                    serialisers.getInstance(PeerAuthenticatorRequestSerialiser.class),
                    serialisers.getInstance(PeerAuthenticatorResponseSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Applies to every client type except PYTHON from protocol 17. The response is an Integer
     * written with IntegerSerialiser.
     */
    private static final class ServiceDefinition151 extends ServiceDefinitionImpl<ApplyJSONPatchRequest, Integer> {

        ServiceDefinition151() {
            super(
                    151,
                    "APPLY_JSON_PATCH",
                    null,
                    "true"
                    );
        }

        @Override
        public Pair<Serialiser<ApplyJSONPatchRequest>, Serialiser<Integer>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 17 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<ApplyJSONPatchRequest>, Serialiser<Integer>> serialisers0;

        private Pair<Serialiser<ApplyJSONPatchRequest>, Serialiser<Integer>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<ApplyJSONPatchRequest>, Serialiser<Integer>> tmp = Pair.of(
                    serialisers.getInstance(ApplyJSONPatchRequestSerialiser.class),
                    serialisers.getInstance(IntegerSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Only JAVA clients from protocol 23 get serialisers. The response side is NullSerialiser
     * because there is no response value.
     */
    private static final class ServiceDefinition152 extends ServiceDefinitionImpl<MissingTopicEvent, Void> {

        ServiceDefinition152() {
            super(
                    152,
                    "PEER_HANDLE_MISSING_TOPIC",
                    null,
                    null
                    );
        }

        @Override
        public Pair<Serialiser<MissingTopicEvent>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The threshold here is 23, higher than the 17 used by the neighbouring JAVA-only
            // services. A JAVA client at protocol 17 to 22 gets null for this service.
            if (protocol >= 23 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<MissingTopicEvent>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<MissingTopicEvent>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<MissingTopicEvent>, Serialiser<Void>> tmp = Pair.of(
                    serialisers.getInstance(MissingTopicEventSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Only JAVA clients from protocol 17 get serialisers. The event has no response value, so the
     * response side is NullSerialiser.
     */
    private static final class ServiceDefinition153 extends ServiceDefinitionImpl<TopicRemovalStateChangeEvent, Void> {

        ServiceDefinition153() {
            super(
                    153,
                    "NOTIFY_TOPIC_REMOVAL_STATE_CHANGE",
                    null,
                    "true"
                    );
        }

        @Override
        public Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> tmp = Pair.of(
                    serialisers.getInstance(TopicRemovalStateChangeEventSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Only JAVA clients from protocol 17 get serialisers. The response serialiser is shared with
     * the cluster-wide query below.
     */
    private static final class ServiceDefinition154 extends ServiceDefinitionImpl<TopicRemovalStateRequest, TopicRemovalStateResponse> {

        ServiceDefinition154() {
            super(
                    154,
                    "QUERY_TOPIC_REMOVAL_STATE",
                    null,
                    null
                    );
        }

        @Override
        public Pair<Serialiser<TopicRemovalStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<TopicRemovalStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisers0;

        private Pair<Serialiser<TopicRemovalStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<TopicRemovalStateRequest>, Serialiser<TopicRemovalStateResponse>> tmp = Pair.of(
                    serialisers.getInstance(TopicRemovalStateRequestSerialiser.class),
                    serialisers.getInstance(TopicRemovalStateResponseSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Uses the same TopicRemovalStateResponse serialiser as QUERY_TOPIC_REMOVAL_STATE. A change to
     * that serialiser changes the response format of both services.
     */
    private static final class ServiceDefinition155 extends ServiceDefinitionImpl<TopicRemovalClusterStateRequest, TopicRemovalStateResponse> {

        ServiceDefinition155() {
            super(
                    155,
                    "QUERY_CLUSTER_TOPIC_REMOVAL_STATE",
                    null,
                    null
                    );
        }

        @Override
        public Pair<Serialiser<TopicRemovalClusterStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<TopicRemovalClusterStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisers0;

        private Pair<Serialiser<TopicRemovalClusterStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<TopicRemovalClusterStateRequest>, Serialiser<TopicRemovalStateResponse>> tmp = Pair.of(
                    serialisers.getInstance(TopicRemovalClusterStateRequestSerialiser.class),
                    serialisers.getInstance(TopicRemovalStateResponseSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Only JAVA clients from protocol 18 get serialisers. Every other type, and protocol 17 or
     * below, gets null.
     */
    private static final class ServiceDefinition156 extends ServiceDefinitionImpl<PeerMessagingSendRequest, MessagingResponse> {

        ServiceDefinition156() {
            super(
                    156,
                    "PEER_MESSAGING_SEND",
                    null,
                    null
                    );
        }

        @Override
        public Pair<Serialiser<PeerMessagingSendRequest>, Serialiser<MessagingResponse>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 18 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<PeerMessagingSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        private Pair<Serialiser<PeerMessagingSendRequest>, Serialiser<MessagingResponse>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<PeerMessagingSendRequest>, Serialiser<MessagingResponse>> tmp = Pair.of(
                    serialisers.getInstance(PeerMessagingSendRequestSerialiser.class),
                    serialisers.getInstance(MessagingResponseSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Serves every client type except PYTHON from protocol 18. It has two wire formats, split at
     * protocol 23.
     */
    private static final class ServiceDefinition157 extends ServiceDefinitionImpl<RemoteServerDefinition, CreateRemoteServerResult> {

        ServiceDefinition157() {
            super(
                    157,
                    "CREATE_REMOTE_SERVER",
                    null,
                    "true"
                    );
        }

        @Override
        public Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Both checks exclude PYTHON, so PYTHON always gets null. The protocol 23 check must
            // come first, otherwise the protocol 18 check would also match and newer clients would
            // get the older format. For example, JAVA at 22 gets the Protocol18 serialisers and
            // JAVA at 23 gets the Protocol23 ones.
            if (protocol >= 23 && type != ClientType.PYTHON) {
                return serialisers1(serialisers);
            }
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisers0;

        private Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> tmp = Pair.of(
                    serialisers.getInstance(Protocol18RemoteServerDefinitionSerialiser.class),
                    serialisers.getInstance(Protocol18CreateRemoteServerResultSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

        private volatile Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisers1;

        /**
         * Builds and caches the Protocol23 pair. It is kept apart from serialisers0 so that
         * clients at protocol 18 to 22 keep the Protocol18 format.
         */
        private Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisers1(SerialisationContext serialisers) {

            if (this.serialisers1 != null) {
                return this.serialisers1;
            }
            Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> tmp = Pair.of(
                    serialisers.getInstance(Protocol23RemoteServerDefinitionSerialiser.class),
                    serialisers.getInstance(Protocol23CreateRemoteServerResultSerialiser.class));
            serialisers1 = tmp;
            return tmp;
        }

    }

    /**
     * The request is a String and there is no response value. It serves every client type except
     * PYTHON from protocol 18.
     */
    private static final class ServiceDefinition158 extends ServiceDefinitionImpl<String, Void> {

        ServiceDefinition158() {
            super(
                    158,
                    "REMOVE_REMOTE_SERVER",
                    null,
                    "true"
                    );
        }

        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        /**
         * Builds and caches the String and Null serialiser pair on first use. Concurrent first
         * calls may each build one, and the later store wins.
         */
        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<String>, Serialiser<Void>> tmp = Pair.of(
                    serialisers.getInstance(StringSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    private static final class ServiceDefinition159
            extends ServiceDefinitionImpl<IBytes, ReplaceLicenceResponse> {

        ServiceDefinition159() {
            super(
                    159,
                    "REPLACE_LICENCE",
                    null,
                    "true"
                    );
        }

        /**
         * Cached pair of request serialiser and response serialiser, filled on first use. It is
         * volatile so that a thread reading a non-null value also sees the Pair fully built.
         */
        private volatile Pair<
                Serialiser<IBytes>,
                Serialiser<ReplaceLicenceResponse>> serialisers0;

        /**
         * Builds the pair lazily from the first SerialisationContext passed, then reuses it for
         * every later call, whatever context those calls pass. Concurrent first calls may each
         * build a Pair. The last write is kept, and every caller still returns a complete Pair.
         */
        private Pair<
                Serialiser<IBytes>,
                Serialiser<ReplaceLicenceResponse>> serialisers0(final SerialisationContext serialisers) {
            // Reads the volatile field once, so the null check and the returned value refer to the
            // same Pair.
            Pair<
                    Serialiser<IBytes>,
                    Serialiser<ReplaceLicenceResponse>> result = serialisers0;
            if (result == null) {
                serialisers0 = result = Pair.of(
                    serialisers.getInstance(IBytesSerialiser.class),
                    serialisers.getInstance(ReplaceLicenceResponseSerialiser.class)
                );
            }

            return result;
        }

        @Override
        public Pair<
                Serialiser<IBytes>,
                Serialiser<ReplaceLicenceResponse>> serialisersFor(
                    final SerialisationContext serialisers,
                    final ClientType type,
                    final int protocolVersion) {
            // Only JAVA and JAVASCRIPT_BROWSER clients at protocol 18 or above get serialisers.
            // The switch has no default, so any other type drops out to the null return. For
            // example, JAVA at 18 gets the pair, while JAVA at 17 and PYTHON at 20 both get null.
            if (protocolVersion >= 18) {
                switch (type) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER: return serialisers0(serialisers);
                }
            }

            return null;
        }

    }

    /**
     * Service 160 takes a MessagingClientFilterSendRequest and answers with an Integer.
     */
    private static final class ServiceDefinition160
            extends ServiceDefinitionImpl<MessagingClientFilterSendRequest, Integer> {

        ServiceDefinition160() {
            super(
                160,
                "PEER_MESSAGING_SEND_FILTER",
                null,
                null
            );
        }

        private volatile Pair<
                Serialiser<MessagingClientFilterSendRequest>,
                Serialiser<Integer>> serialisers0;

        private Pair<
                Serialiser<MessagingClientFilterSendRequest>,
                Serialiser<Integer>> serialisers0(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<MessagingClientFilterSendRequest>,
                    Serialiser<Integer>> result = serialisers0;
            if (result == null) {
                serialisers0 = result = Pair.of(
                    serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class),
                    serialisers.getInstance(IntegerSerialiser.class)
                );
            }

            return result;
        }

        @Override
        public Pair<
                Serialiser<MessagingClientFilterSendRequest>,
                Serialiser<Integer>> serialisersFor(
                    final SerialisationContext serialisers,
                    final ClientType type,
                    final int protocolVersion) {
            // Serialisers go only to Java clients at protocol 18 or above. Every other client
            // type, and any version below 18, gets null.
            if (protocolVersion >= 18 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }

            return null;
        }

    }

    /**
     * Service 161 takes a MessagingClientSendRequest and answers with a MessagingResponse.
     */
    private static final class ServiceDefinition161
            extends ServiceDefinitionImpl<MessagingClientSendRequest, MessagingResponse> {

        ServiceDefinition161() {
            super(
                161,
                "PEER_MESSAGING_SEND_CLIENT",
                null,
                null
            );
        }

        private volatile Pair<
                Serialiser<MessagingClientSendRequest>,
                Serialiser<MessagingResponse>> serialisers0;

        private Pair<
                Serialiser<MessagingClientSendRequest>,
                Serialiser<MessagingResponse>> serialisers0(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<MessagingClientSendRequest>,
                    Serialiser<MessagingResponse>> result = serialisers0;
            if (result == null) {
                serialisers0 = result = Pair.of(
                    serialisers.getInstance(MessagingClientSendRequestSerialiser.class),
                    serialisers.getInstance(MessagingResponseSerialiser.class)
                );
            }

            return result;
        }

        @Override
        public Pair<
                Serialiser<MessagingClientSendRequest>,
                Serialiser<MessagingResponse>> serialisersFor(
                    final SerialisationContext serialisers,
                    final ClientType type,
                    final int protocolVersion) {
            // Serialisers go only to Java clients at protocol 18 or above. Other types and lower
            // versions get null.
            if (protocolVersion >= 18 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }

            return null;
        }

    }

    /**
     * Service 162 takes a String and answers with a CountOrParserErrors.
     */
    private static final class ServiceDefinition162
            extends ServiceDefinitionImpl<String, CountOrParserErrors> {

        ServiceDefinition162() {
            super(
                162,
                "CLOSE_CLIENT_FILTER",
                null,
                "true"
            );
        }

        private volatile Pair<
                Serialiser<String>,
                Serialiser<CountOrParserErrors>> serialisers0;

        private Pair<
                Serialiser<String>,
                Serialiser<CountOrParserErrors>> serialisers0(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<String>,
                    Serialiser<CountOrParserErrors>> result = serialisers0;
            if (result == null) {
                serialisers0 = result = Pair.of(
                    serialisers.getInstance(StringSerialiser.class),
                    serialisers.getInstance(CountOrParserErrorsSerialiser.class)
                );
            }

            return result;
        }

        @Override
        public Pair<
                Serialiser<String>,
                Serialiser<CountOrParserErrors>> serialisersFor(
                    final SerialisationContext serialisers,
                    final ClientType type,
                    final int protocolVersion) {
            // Only PYTHON is excluded, so every other ClientType value qualifies from protocol 18.
            if (protocolVersion >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }

            return null;
        }

    }

    /**
     * Service 163 answers with the same CountOrParserErrors serialiser as service 162, but uses a
     * different request serialiser.
     */
    private static final class ServiceDefinition163
            extends ServiceDefinitionImpl<SetClientQueueConflationFilterRequest, CountOrParserErrors> {

        ServiceDefinition163() {
            super(
                163,
                "SET_CLIENT_CONFLATION_FILTER",
                null,
                "true"
            );
        }

        private volatile Pair<
                Serialiser<SetClientQueueConflationFilterRequest>,
                Serialiser<CountOrParserErrors>> serialisers0;

        private Pair<
                Serialiser<SetClientQueueConflationFilterRequest>,
                Serialiser<CountOrParserErrors>> serialisers0(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<SetClientQueueConflationFilterRequest>,
                    Serialiser<CountOrParserErrors>> result = serialisers0;
            if (result == null) {
                serialisers0 = result = Pair.of(
                    serialisers.getInstance(SetClientQueueConflationFilterRequestSerialiser.class),
                    serialisers.getInstance(CountOrParserErrorsSerialiser.class)
                );
            }

            return result;
        }

        @Override
        public Pair<
                Serialiser<SetClientQueueConflationFilterRequest>,
                Serialiser<CountOrParserErrors>> serialisersFor(
                    final SerialisationContext serialisers,
                    final ClientType type,
                    final int protocolVersion) {
            // Every client type except PYTHON qualifies from protocol 18.
            if (protocolVersion >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }

            return null;
        }

    }

    /**
     * Service 164 has no request body; NullSerialiser handles the Void side. The result serialiser
     * depends on the protocol version.
     */
    private static final class ServiceDefinition164
            extends ServiceDefinitionImpl<Void, ListRemoteServersResult> {

        ServiceDefinition164() {
            super(
                164,
                "LIST_REMOTE_SERVERS",
                null,
                null
            );
        }

        /**
         * Pair used for protocol 18 to 22.
         */
        private volatile Pair<
                Serialiser<Void>,
                Serialiser<ListRemoteServersResult>> serialisers0;

        private Pair<
                Serialiser<Void>,
                Serialiser<ListRemoteServersResult>> serialisers0(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<Void>,
                    Serialiser<ListRemoteServersResult>> result = serialisers0;
            if (result == null) {
                serialisers0 = result = Pair.of(
                    serialisers.getInstance(NullSerialiser.class),
                    serialisers.getInstance(Protocol18ListRemoteServersResultSerialiser.class)
                );
            }

            return result;
        }

        /**
         * Pair used from protocol 23. It reuses NullSerialiser for the request and switches the
         * result to Protocol23ListRemoteServersResultSerialiser.
         */
        private volatile Pair<
                Serialiser<Void>,
                Serialiser<ListRemoteServersResult>> serialisers1;

        private Pair<
                Serialiser<Void>,
                Serialiser<ListRemoteServersResult>> serialisers1(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<Void>,
                    Serialiser<ListRemoteServersResult>> result = serialisers1;
            if (result == null) {
                serialisers1 = result = Pair.of(
                    serialisers.getInstance(NullSerialiser.class),
                    serialisers.getInstance(Protocol23ListRemoteServersResultSerialiser.class)
                );
            }

            return result;
        }

        @Override
        public Pair<
                Serialiser<Void>,
                Serialiser<ListRemoteServersResult>> serialisersFor(
                    final SerialisationContext serialisers,
                    final ClientType type,
                    final int protocolVersion) {
            // This check must come before the protocol 18 branch, because any version that passes
            // it also passes the next one. Swapping them would give protocol 23+ clients the
            // protocol 18 result serialiser. For example, version 25 gets serialisers1, 20 gets
            // serialisers0, and 17 gets null.
            if (protocolVersion >= 23 && type != ClientType.PYTHON) {
                return serialisers1(serialisers);
            }
            if (protocolVersion >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }

            return null;
        }

    }

    /**
     * Service 165 takes a String and answers with a RemoteServers.CheckRemoteServerResult.
     */
    private static final class ServiceDefinition165
            extends ServiceDefinitionImpl<String, RemoteServers.CheckRemoteServerResult> {

        ServiceDefinition165() {
            super(
                165,
                "CHECK_REMOTE_SERVER",
                null,
                "true"
            );
        }

        private volatile Pair<
                Serialiser<String>,
                Serialiser<RemoteServers.CheckRemoteServerResult>> serialisers0;

        private Pair<
                Serialiser<String>,
                Serialiser<RemoteServers.CheckRemoteServerResult>> serialisers0(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<String>,
                    Serialiser<RemoteServers.CheckRemoteServerResult>> result = serialisers0;
            if (result == null) {
                serialisers0 = result = Pair.of(
                    serialisers.getInstance(StringSerialiser.class),
                    serialisers.getInstance(CheckRemoteServerResultSerialiser.class)
                );
            }

            return result;
        }

        @Override
        public Pair<
                Serialiser<String>,
                Serialiser<RemoteServers.CheckRemoteServerResult>> serialisersFor(
                    final SerialisationContext serialisers,
                    final ClientType type,
                    final int protocolVersion) {
            // Every client type except PYTHON qualifies from protocol 18.
            if (protocolVersion >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }

            return null;
        }

    }

    /**
     * Service 166 takes a TimeSeriesTimestampAppendRequest and answers with event metadata,
     * written by TimeSeriesUpdateResponseSerialiser.
     */
    private static final class ServiceDefinition166
            extends ServiceDefinitionImpl<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata> {

        ServiceDefinition166() {
            super(
                166,
                "TIME_SERIES_TIMESTAMP_APPEND",
                null,
                "true"
            );
        }

        private volatile Pair<
                Serialiser<TimeSeriesTimestampAppendRequest>,
                Serialiser<TimeSeries.EventMetadata>> serialisers0;

        private Pair<
                Serialiser<TimeSeriesTimestampAppendRequest>,
                Serialiser<TimeSeries.EventMetadata>> serialisers0(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<TimeSeriesTimestampAppendRequest>,
                    Serialiser<TimeSeries.EventMetadata>> result = serialisers0;
            if (result == null) {
                serialisers0 = result = Pair.of(
                    serialisers.getInstance(TimeSeriesTimestampAppendRequestSerialiser.class),
                    serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class)
                );
            }

            return result;
        }

        @Override
        public Pair<
                Serialiser<TimeSeriesTimestampAppendRequest>,
                Serialiser<TimeSeries.EventMetadata>> serialisersFor(
                    final SerialisationContext serialisers,
                    final ClientType type,
                    final int protocolVersion) {
            // Starts at protocol 19, not 18. At 18, every client type gets null.
            if (protocolVersion >= 19 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }

            return null;
        }

    }

    /**
     * Service 167 carries an MQTTPublishRequest and has no response body; NullSerialiser handles
     * the Void side.
     */
    private static final class ServiceDefinition167
            extends ServiceDefinitionImpl<MQTTPublishRequest, Void> {

        ServiceDefinition167() {
            super(
                167,
                "FORWARD_MQTT_PUBLISH",
                null,
                null
            );
        }

        private volatile Pair<
                Serialiser<MQTTPublishRequest>,
                Serialiser<Void>> serialisers0;

        private Pair<
                Serialiser<MQTTPublishRequest>,
                Serialiser<Void>> serialisers0(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<MQTTPublishRequest>,
                    Serialiser<Void>> result = serialisers0;
            if (result == null) {
                serialisers0 = result = Pair.of(
                    serialisers.getInstance(MQTTPublishRequestSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class)
                );
            }

            return result;
        }

        @Override
        public Pair<
                Serialiser<MQTTPublishRequest>,
                Serialiser<Void>> serialisersFor(
                    final SerialisationContext serialisers,
                    final ClientType type,
                    final int protocolVersion) {
            // Java clients only, from protocol 20. Any other type, or JAVA at 19 or below, gets
            // null.
            if (protocolVersion >= 20 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }

            return null;
        }

    }

    /**
     * Service 168 takes a SessionFetchQuery and answers with a SessionFetchQueryResult.
     */
    private static final class ServiceDefinition168
            extends ServiceDefinitionImpl<SessionFetchQuery, SessionFetchQueryResult> {

        ServiceDefinition168() {
            super(
                168,
                "SESSION_FETCH",
                null,
                null
            );
        }

        private volatile Pair<
                Serialiser<SessionFetchQuery>,
                Serialiser<SessionFetchQueryResult>> serialisers0;

        private Pair<
                Serialiser<SessionFetchQuery>,
                Serialiser<SessionFetchQueryResult>> serialisers0(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<SessionFetchQuery>,
                    Serialiser<SessionFetchQueryResult>> result = serialisers0;
            if (result == null) {
                serialisers0 = result = Pair.of(
                    serialisers.getInstance(SessionFetchQuerySerialiser.class),
                    serialisers.getInstance(SessionFetchQueryResultSerialiser.class)
                );
            }

            return result;
        }

        @Override
        public Pair<
                Serialiser<SessionFetchQuery>,
                Serialiser<SessionFetchQueryResult>> serialisersFor(
                    final SerialisationContext serialisers,
                    final ClientType type,
                    final int protocolVersion) {
            // Browser clients need protocol 21 while Java clients need only 20, and both branches
            // share one cached pair. For example, JAVASCRIPT_BROWSER at 20 gets null, while JAVA
            // at 20 gets the pair.
            if (protocolVersion >= 21 && type == ClientType.JAVASCRIPT_BROWSER) {
                return serialisers0(serialisers);
            }
            if (protocolVersion >= 20 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }

            return null;
        }

    }

    /**
     * Service 169 takes an MQTTSessionNotification and answers with an MQTTSessionTakeOverResult.
     */
    private static final class ServiceDefinition169
            extends ServiceDefinitionImpl<MQTTSessionNotification, MQTTSessionTakeOverResult> {

        ServiceDefinition169() {
            super(
                169,
                "MQTT_SESSION_TAKE_OVER",
                null,
                null
            );
        }

        private volatile Pair<
                Serialiser<MQTTSessionNotification>,
                Serialiser<MQTTSessionTakeOverResult>> serialisers0;

        private Pair<
                Serialiser<MQTTSessionNotification>,
                Serialiser<MQTTSessionTakeOverResult>> serialisers0(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<MQTTSessionNotification>,
                    Serialiser<MQTTSessionTakeOverResult>> result = serialisers0;
            if (result == null) {
                serialisers0 = result = Pair.of(
                    serialisers.getInstance(MQTTSessionNotificationSerialiser.class),
                    serialisers.getInstance(MQTTSessionTakeOverResultSerialiser.class)
                );
            }

            return result;
        }

        @Override
        public Pair<
                Serialiser<MQTTSessionNotification>,
                Serialiser<MQTTSessionTakeOverResult>> serialisersFor(
                    final SerialisationContext serialisers,
                    final ClientType type,
                    final int protocolVersion) {
            // Java clients only, from protocol 20.
            if (protocolVersion >= 20 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }

            return null;
        }

    }

    /**
     * Service 170 keeps the same request serialiser across versions, and only the response
     * serialiser changes with the protocol version.
     */
    private static final class ServiceDefinition170
            extends ServiceDefinitionImpl<GatewayClientRequest, GatewayResponse> {

        ServiceDefinition170() {
            super(
                170,
                "GATEWAY_CLIENT_REQUEST",
                null,
                null
            );
        }

        /**
         * Pair used for protocol 21 to 23.
         */
        private volatile Pair<
                Serialiser<GatewayClientRequest>,
                Serialiser<GatewayResponse>> serialisers0;

        private Pair<
                Serialiser<GatewayClientRequest>,
                Serialiser<GatewayResponse>> serialisers0(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<GatewayClientRequest>,
                    Serialiser<GatewayResponse>> result = serialisers0;
            if (result == null) {
                serialisers0 = result = Pair.of(
                    serialisers.getInstance(GatewayClientRequestSerialiser.class),
                    serialisers.getInstance(GatewayResponseSerialiser.class)
                );
            }

            return result;
        }

        /**
         * Pair used from protocol 24. It differs from serialisers0 only in the response
         * serialiser.
         */
        private volatile Pair<
                Serialiser<GatewayClientRequest>,
                Serialiser<GatewayResponse>> serialisers1;

        private Pair<
                Serialiser<GatewayClientRequest>,
                Serialiser<GatewayResponse>> serialisers1(final SerialisationContext serialisers) {
            Pair<
                    Serialiser<GatewayClientRequest>,
                    Serialiser<GatewayResponse>> result = serialisers1;
            if (result == null) {
                serialisers1 = result = Pair.of(
                    serialisers.getInstance(GatewayClientRequestSerialiser.class),
                    serialisers.getInstance(Protocol24GatewayResponseSerialiser.class)
                );
            }

            return result;
        }

        @Override
        public Pair<
                Serialiser<GatewayClientRequest>,
                Serialiser<GatewayResponse>> serialisersFor(
                    final SerialisationContext serialisers,
                    final ClientType type,
                    final int protocolVersion) {
            // This must stay ahead of the protocol 21 check, since any version of 24 or more also
            // matches that one. For example, JAVA at 24 gets the
            // Protocol24GatewayResponseSerialiser pair, and JAVA at 23 gets the
            // GatewayResponseSerialiser pair. A type not listed falls out of both switches, so
            // PYTHON gets null at any version.
            if (protocolVersion >= 24) {
                switch (type) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER: return serialisers1(serialisers);
                }
            }
            // Reached only for versions 21 to 23, or for a type that did not match the switch
            // above. Protocol 20 and below get null for every type.
            if (protocolVersion >= 21) {
                switch (type) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER: return serialisers0(serialisers);
                }
            }

            return null;
        }

    }

    /**
     * Service 171 provides gateway request and response serialisers, for JAVA clients only, chosen
     * by protocol version.
     */
    private static final class ServiceDefinition171
        extends ServiceDefinitionImpl<GatewayRequest, GatewayResponse> {

        ServiceDefinition171() {
            super(
                171,
                "GATEWAY_REQUEST",
                null,
                null
            );
        }

        // Serialiser pairs are created lazily and cached
        private volatile Pair<Serialiser<GatewayRequest>, Serialiser<GatewayResponse>> serialisers0;
        /**
         * serialisers1 differs from serialisers0 only in its response serialiser,
         * Protocol24GatewayResponseSerialiser. The request serialiser class is the same in both.
         */
        private volatile Pair<Serialiser<GatewayRequest>, Serialiser<GatewayResponse>> serialisers1;

        /**
         * The cache belongs to the definition, not to the context. The context passed on the first
         * call supplies the serialisers, and the context given on any later call is not consulted.
         */
        private Pair<Serialiser<GatewayRequest>, Serialiser<GatewayResponse>> serialisers0(
            SerialisationContext context) {
            // The volatile field is read once into a local, so the null test and the returned
            // value use the same reference. No lock is taken. Threads that arrive before the cache
            // is set may each build and store a pair, and the last write stays. Every caller still
            // receives a fully built pair because the field is volatile.
            Pair<Serialiser<GatewayRequest>, Serialiser<GatewayResponse>> s =
                serialisers0;
            if (s == null) {
                s = serialisers0 = Pair.<Serialiser<GatewayRequest>, Serialiser<GatewayResponse>>of(
                    context.getInstance(GatewayRequestSerialiser.class),
                    context.getInstance(GatewayResponseSerialiser.class));
            }
            return s;
        }

        private Pair<Serialiser<GatewayRequest>, Serialiser<GatewayResponse>> serialisers1(
            SerialisationContext context) {
            Pair<Serialiser<GatewayRequest>, Serialiser<GatewayResponse>> s =
                serialisers1;
            if (s == null) {
                s = serialisers1 = Pair.<Serialiser<GatewayRequest>, Serialiser<GatewayResponse>>of(
                    context.getInstance(GatewayRequestSerialiser.class),
                    context.getInstance(Protocol24GatewayResponseSerialiser.class));
            }
            return s;
        }

        /**
         * Returns the request and response serialisers for this client type and protocol version.
         * A null result means this service has no serialisers for that combination.
         */
        @Override
        public Pair<Serialiser<GatewayRequest>, Serialiser<GatewayResponse>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {
            // Version 24 must be tested before 21. A JAVA client at version 25 passes both tests,
            // so swapping them would give it the older response serialiser. For example, JAVA at
            // 25 gets Protocol24GatewayResponseSerialiser, JAVA at 22 gets
            // GatewayResponseSerialiser, and JAVA at 20 or any other client type gets null.
            if (protocolVersion >= 24 && clientType == ClientType.JAVA) {
                return serialisers1(context);
            }
            if (protocolVersion >= 21 && clientType == ClientType.JAVA) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * Service 172 pairs a gateway client request with a gateway response, for JAVA clients only.
     * Its version split matches service 171.
     */
    private static final class ServiceDefinition172
        extends ServiceDefinitionImpl<GatewayClientRequest, GatewayResponse> {

        /**
         * As in service 171, serialisers1 differs from serialisers0 only in its response
         * serialiser, which is Protocol24GatewayResponseSerialiser.
         */
        private volatile Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>> serialisers0;
        private volatile Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>> serialisers1;

        ServiceDefinition172() {
            super(
                172,
                "PEER_GATEWAY_CLIENT_REQUEST",
                null,
                null);
        }

        private Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>> p =
                serialisers0;
            if (p == null) {
                p = serialisers0 = Pair.of(
                    context.getInstance(GatewayClientRequestSerialiser.class),
                    context.getInstance(GatewayResponseSerialiser.class));
            }
            return p;
        }

        private Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>> serialisers1(
            SerialisationContext context) {
            Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>> p =
                serialisers1;
            if (p == null) {
                p = serialisers1 = Pair.of(
                    context.getInstance(GatewayClientRequestSerialiser.class),
                    context.getInstance(Protocol24GatewayResponseSerialiser.class));
            }
            return p;
        }

        @Override
        public Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {
            // The same ordering rule as service 171 applies here. The 24 test has to come first,
            // or serialisers1 could never be returned.
            if (protocolVersion >= 24 && clientType == ClientType.JAVA) {
                return serialisers1(context);
            }
            if (protocolVersion >= 21 && clientType == ClientType.JAVA) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * Service 173 takes a gateway client key and has no response body, so it uses NullSerialiser
     * for the Void response.
     */
    private static final class ServiceDefinition173
        extends ServiceDefinitionImpl<GatewayClientKey, Void> {

        private volatile Pair<Serialiser<GatewayClientKey>, Serialiser<Void>> serialisers0;

        ServiceDefinition173() {
            super(
                173,
                "REGISTER_GATEWAY_CLIENT",
                null,
                "true");
        }

        private Pair<Serialiser<GatewayClientKey>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<GatewayClientKey>, Serialiser<Void>> serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = serialisers0 = Pair.of(
                    context.getInstance(GatewayClientKeySerialiser.class),
                    context.getInstance(NullSerialiser.class));
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<GatewayClientKey>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {

            // Only JAVA and JAVASCRIPT_BROWSER clients at protocol 21 or later are served. Every
            // other client type reaches the default branch and ends with null.
            if (protocolVersion >= 21) {
                // Switching on a null client type throws NullPointerException at version 21 or
                // later. The == tests in the other definitions return null for it instead. Below
                // 21 the switch is never reached, so a null client type returns null there.
                switch (clientType) {
                case JAVA:
                    // fall-through
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Service 174 uses the same key and Void pairing as service 173, with the same client and
     * version rule.
     */
    private static final class ServiceDefinition174
        extends ServiceDefinitionImpl<GatewayClientKey, Void> {

        private volatile Pair<Serialiser<GatewayClientKey>, Serialiser<Void>> serialisers0;

        ServiceDefinition174() {
            super(
                174,
                "REMOVE_GATEWAY_CLIENT",
                null,
                "true");
        }

        private Pair<Serialiser<GatewayClientKey>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<GatewayClientKey>, Serialiser<Void>> serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = serialisers0 = Pair.<Serialiser<GatewayClientKey>, Serialiser<Void>>of(
                    context.getInstance(GatewayClientKeySerialiser.class),
                    context.getInstance(NullSerialiser.class));
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<GatewayClientKey>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {

            // This applies the same rule as service 173: JAVA or JAVASCRIPT_BROWSER at 21 or
            // later. A null client type throws at 21 and above.
            if (protocolVersion >= 21) {
                switch (clientType) {
                case JAVA:
                    // fall-through
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Service 175 has no request body, so it uses NullSerialiser for the Void request, and it
     * returns a gateway client list.
     */
    private static final class ServiceDefinition175
        extends ServiceDefinitionImpl<Void, GatewayClientList> {

        private volatile Pair<Serialiser<Void>, Serialiser<GatewayClientList>> serialisers0;

        ServiceDefinition175() {
            super(
                175,
                "GET_GATEWAY_CLIENTS",
                null,
                null);
        }

        private Pair<Serialiser<Void>, Serialiser<GatewayClientList>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<GatewayClientList>> serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = serialisers0 = Pair.<Serialiser<Void>, Serialiser<GatewayClientList>>of(
                    context.getInstance(NullSerialiser.class),
                    context.getInstance(GatewayClientListSerialiser.class));
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<Void>, Serialiser<GatewayClientList>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {

            // This applies the same rule as service 173: JAVA or JAVASCRIPT_BROWSER at 21 or
            // later. A null client type throws at 21 and above.
            if (protocolVersion >= 21) {
                switch (clientType) {
                case JAVA:
                    // fall-through
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Service 176 sends a branch mapping table and receives no body in reply.
     */
    private static final class ServiceDefinition176
        extends ServiceDefinitionImpl<SessionTrees.BranchMappingTable, Void> {

        private volatile Pair<Serialiser<SessionTrees.BranchMappingTable>, Serialiser<Void>> serialisers0;

        ServiceDefinition176() {
            super(
                176,
                "PUT_BRANCH_MAPPING_TABLE",
                null,
                "true");
        }

        private Pair<Serialiser<SessionTrees.BranchMappingTable>, Serialiser<Void>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<SessionTrees.BranchMappingTable>, Serialiser<Void>> serialisers =
                serialisers0;
            if (serialisers == null) {
                serialisers = serialisers0 =
                    Pair.<Serialiser<SessionTrees.BranchMappingTable>, Serialiser<Void>>of(
                        context.getInstance(BranchMappingTableSerialiser.class),
                        context.getInstance(NullSerialiser.class));
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<SessionTrees.BranchMappingTable>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {

            // There is no client type test, so any client type, including null, is served from
            // protocol 22. Below 22 the result is null.
            if (protocolVersion >= 22) {
                return serialisers0(context);
            }

            return null;
        }
    }

    /**
     * Service 177 takes no request body and returns the session tree branch list.
     */
    private static final class ServiceDefinition177
        extends ServiceDefinitionImpl<Void, SessionTreeBranchList> {

        private volatile Pair<Serialiser<Void>, Serialiser<SessionTreeBranchList>> serialisers0;

        ServiceDefinition177() {
            super(
                177,
                "GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS",
                null,
                null);
        }

        private Pair<Serialiser<Void>, Serialiser<SessionTreeBranchList>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SessionTreeBranchList>> serialisers = serialisers0;
            if (serialisers == null) {
                serialisers = serialisers0 = Pair.<Serialiser<Void>, Serialiser<SessionTreeBranchList>>of(
                    context.getInstance(NullSerialiser.class),
                    context.getInstance(SessionTreeBranchListSerialiser.class));
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<Void>, Serialiser<SessionTreeBranchList>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {

            // Any client type is served from protocol 22, and anything older gets null.
            if (protocolVersion >= 22) {
                return serialisers0(context);
            }

            return null;
        }
    }

    /**
     * Service 178 takes a String and returns a branch mapping table.
     */
    private static final class ServiceDefinition178
        extends ServiceDefinitionImpl<String, SessionTrees.BranchMappingTable> {

        private volatile Pair<Serialiser<String>, Serialiser<SessionTrees.BranchMappingTable>> serialisers0;

        ServiceDefinition178() {
            super(
                178,
                "GET_BRANCH_MAPPING_TABLE",
                null,
                null);
        }

        private Pair<Serialiser<String>, Serialiser<SessionTrees.BranchMappingTable>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<String>, Serialiser<SessionTrees.BranchMappingTable>> serialisers =
                serialisers0;
            if (serialisers == null) {
                serialisers = serialisers0 =
                    Pair.<Serialiser<String>, Serialiser<SessionTrees.BranchMappingTable>>of(
                        context.getInstance(StringSerialiser.class),
                        context.getInstance(BranchMappingTableSerialiser.class));
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<String>, Serialiser<SessionTrees.BranchMappingTable>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {

            // Any client type is served from protocol 22, and anything older gets null.
            if (protocolVersion >= 22) {
                return serialisers0(context);
            }

            return null;
        }
    }

    /**
     * Service 179 carries a missing topic event and has no response body.
     */
    private static final class ServiceDefinition179
        extends ServiceDefinitionImpl<MissingTopicEvent, Void> {

        private volatile Pair<Serialiser<MissingTopicEvent>, Serialiser<Void>> serialisers0;

        ServiceDefinition179() {
            super(
                179,
                "MISSING_TOPIC_PROPAGATOR",
                null,
                null);
        }

        private Pair<Serialiser<MissingTopicEvent>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<MissingTopicEvent>, Serialiser<Void>> serialisers =
                serialisers0;
            if (serialisers == null) {
                serialisers = serialisers0 =
                    Pair.<Serialiser<MissingTopicEvent>, Serialiser<Void>>of(
                        context.getInstance(MissingTopicEventSerialiser.class),
                        context.getInstance(NullSerialiser.class));
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<MissingTopicEvent>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {

            // Only JAVA at 23 or later is served. A null client type fails the == test and gets
            // null rather than throwing.
            if (protocolVersion >= 23 && clientType == ClientType.JAVA) {
                return serialisers0(context);
            }

            return null;
        }
    }

    /**
     * Service 180 registers a gateway client and returns a registration response.
     */
    private static final class ServiceDefinition180
        extends ServiceDefinitionImpl<GatewayClient, GatewayRegistrationResponse> {

        private volatile Pair<Serialiser<GatewayClient>, Serialiser<GatewayRegistrationResponse>> serialisers0;

        ServiceDefinition180() {
            super(
                180,
                "GATEWAY_REGISTRATION",
                null,
                "true");
        }

        private Pair<Serialiser<GatewayClient>, Serialiser<GatewayRegistrationResponse>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<GatewayClient>, Serialiser<GatewayRegistrationResponse>> serialisers =
                serialisers0;
            if (serialisers == null) {
                serialisers = serialisers0 =
                    Pair.<Serialiser<GatewayClient>, Serialiser<GatewayRegistrationResponse>>of(
                        context.getInstance(GatewayClientSerialiser.class),
                        context.getInstance(GatewayRegistrationResponseSerialiser.class));
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<GatewayClient>, Serialiser<GatewayRegistrationResponse>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {

            // Only JAVA at 23 or later is served. Everything else, including a null client type,
            // gets null.
            if (protocolVersion >= 23 && clientType == ClientType.JAVA) {
                return serialisers0(context);
            }

            return null;
        }
    }

    /**
     * Service 181 sends a gateway client and has no response body.
     */
    private static final class ServiceDefinition181
        extends ServiceDefinitionImpl<GatewayClient, Void> {

        private volatile Pair<Serialiser<GatewayClient>, Serialiser<Void>> serialisers0;

        ServiceDefinition181() {
            super(
                181,
                "GATEWAY_SAVE_CONFIGURATION",
                null,
                "true");
        }

        private Pair<Serialiser<GatewayClient>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<GatewayClient>, Serialiser<Void>> serialisers =
                serialisers0;
            if (serialisers == null) {
                serialisers = serialisers0 =
                    Pair.<Serialiser<GatewayClient>, Serialiser<Void>>of(
                        context.getInstance(GatewayClientSerialiser.class),
                        context.getInstance(NullSerialiser.class));
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<GatewayClient>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {

            // Only JAVA at 23 or later is served. Everything else, including a null client type,
            // gets null.
            if (protocolVersion >= 23 && clientType == ClientType.JAVA) {
                return serialisers0(context);
            }

            return null;
        }
    }

    /**
     * Service 182 takes a String and returns a topic view result.
     */
    private static final class ServiceDefinition182
        extends ServiceDefinitionImpl<String, GetTopicViewResult> {

        private volatile Pair<Serialiser<String>, Serialiser<GetTopicViewResult>> serialisers0;

        ServiceDefinition182() {
            super(
                182,
                "GET_TOPIC_VIEW",
                null,
                null);
        }

        private Pair<Serialiser<String>, Serialiser<GetTopicViewResult>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<String>, Serialiser<GetTopicViewResult>> serialisers =
                serialisers0;
            if (serialisers == null) {
                serialisers = serialisers0 =
                    Pair.<Serialiser<String>, Serialiser<GetTopicViewResult>>of(
                        context.getInstance(StringSerialiser.class),
                        context.getInstance(GetTopicViewResultSerialiser.class));
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<String>, Serialiser<GetTopicViewResult>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {

            // Only PYTHON is excluded. From version 24, every other client type is served,
            // including JAVASCRIPT_BROWSER and a null client type. At version 23 or lower the
            // result is null for all client types.
            if (protocolVersion >= 24 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }

            return null;
        }
    }

    /**
     * Service 183 sends a validation request and returns a validation response.
     */
    private static final class ServiceDefinition183
        extends ServiceDefinitionImpl<GatewayValidationRequest, Gateway.GatewayValidationResponse> {

        private volatile Pair<Serialiser<GatewayValidationRequest>, Serialiser<Gateway.GatewayValidationResponse>>
            serialisers0;

        ServiceDefinition183() {
            super(
                183,
                "GATEWAY_VALIDATION",
                null,
                "true");
        }

        private Pair<Serialiser<GatewayValidationRequest>, Serialiser<Gateway.GatewayValidationResponse>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<GatewayValidationRequest>, Serialiser<Gateway.GatewayValidationResponse>> serialisers =
                serialisers0;
            if (serialisers == null) {
                serialisers = serialisers0 =
                    Pair.<Serialiser<GatewayValidationRequest>, Serialiser<Gateway.GatewayValidationResponse>>of(
                        context.getInstance(GatewayValidationRequestSerialiser.class),
                        context.getInstance(GatewayValidationResponseSerialiser.class));
            }
            return serialisers;
        }

        @Override
        public Pair<Serialiser<GatewayValidationRequest>, Serialiser<Gateway.GatewayValidationResponse>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int protocolVersion) {

            // Only JAVA at 24 or later is served. Everything else, including a null client type,
            // gets null.
            if (protocolVersion >= 24 && clientType == ClientType.JAVA) {
                return serialisers0(context);
            }

            return null;
        }
    }

    /* -----------------------------------------------------------
        Notify client of unsubscription
       ----------------------------------------------------------- */
    /**
     * Service 42, NOTIFY_UNSUBSCRIPTION, is a one-way definition. Each accessor caches a single
     * serialiser rather than a request and response pair.
     */
    private static final class ServiceDefinition42
        extends ServiceDefinitionImpl<UnsubscriptionNotification, Void>
        implements OneWayServiceDefinition<UnsubscriptionNotification> {

        /**
         * The index in the field name does not follow the protocol number. serialiser0 holds the
         * Protocol14 serialiser, serialiser1 the Protocol5 serialiser, serialiser2 the Protocol22
         * serialiser and serialiser3 the Protocol9 serialiser. Check the accessor body rather than
         * the name when choosing one.
         */
        private volatile Serialiser<UnsubscriptionNotification> serialiser0;
        private volatile Serialiser<UnsubscriptionNotification> serialiser1;
        private volatile Serialiser<UnsubscriptionNotification> serialiser2;
        private volatile Serialiser<UnsubscriptionNotification> serialiser3;

        ServiceDefinition42() {
            super(
                42,
                "NOTIFY_UNSUBSCRIPTION",
                null,
                null);
        }

        /**
         * This uses the same single-read lazy cache as the pair accessors: racing first calls may
         * each fetch an instance, and the last write stays.
         */
        private Serialiser<UnsubscriptionNotification> serialiser0(SerialisationContext context) {
            Serialiser<UnsubscriptionNotification> serialiser =
                serialiser0;
            if (serialiser == null) {
                serialiser = serialiser0 =
                    context.getInstance(Protocol14UnsubscriptionNotificationSerialiser.class);
            }

            return serialiser;
        }

        private Serialiser<UnsubscriptionNotification> serialiser1(SerialisationContext context) {
            Serialiser<UnsubscriptionNotification> serialiser =
                serialiser1;
            if (serialiser == null) {
                serialiser = serialiser1 =
                    context.getInstance(Protocol5UnsubscriptionNotificationSerialiser.class);
            }

            return serialiser;
        }

        private Serialiser<UnsubscriptionNotification> serialiser2(SerialisationContext context) {
            Serialiser<UnsubscriptionNotification> serialiser =
                serialiser2;
            if (serialiser == null) {
                serialiser = serialiser2 =
                    context.getInstance(Protocol22UnsubscriptionNotificationSerialiser.class);
            }

            return serialiser;
        }

        /**
         * Lazy lookup cached in a volatile field. Two threads may both see null and both call
         * getInstance, and the last write wins. Volatile makes the stored reference visible to
         * other threads. The context argument is used only until a non-null result is cached.
         * After that, every call returns the cached instance, whatever context it passes. A null
         * result is stored but fails the check, so the lookup repeats on the next call.
         */
        private Serialiser<UnsubscriptionNotification> serialiser3(SerialisationContext serialisers) {
            Serialiser<UnsubscriptionNotification> retval = serialiser3;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol9UnsubscriptionNotificationSerialiser.class);

            return serialiser3 = retval;
        }

        @Override
        public Serialiser<UnsubscriptionNotification>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Branches run from the highest protocol down, and the first match wins, so a new
            // threshold must go above every lower one it overrides. From protocol 22, every client
            // type gets serialiser2, PYTHON included.
            if (protocol >= 22) {
                return serialiser2(serialisers);
            }
            else if (protocol >= 19 && type == ClientType.PYTHON) {
                return serialiser0(serialisers);
            }
            else if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return serialiser0(serialisers);
            }
            else if (protocol >= 14) {
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case IOS:
                    case C:
                        return serialiser0(serialisers);
                    default:
                        break;
                }
            }
            // Reached only when nothing above returned. DOTNET at protocol 13 gets serialiser3
            // here. DOTNET at 9 to 12 is absent from the switch below and gets serialiser1.
            if (protocol >= 13 && type == ClientType.DOTNET) {
                return serialiser3(serialisers);
            }
            if (protocol >= 9) {
                switch (type) {
                    case JAVA:
                    case IOS:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialiser3(serialisers);
                    default:
                        break;
                }
            }
            // PYTHON never gets a serialiser below protocol 19, because it is excluded here and
            // absent from both switches above. Any client type not named above gets serialiser1
            // from protocol 4 upwards.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialiser1(serialisers);
            }
            // Null means no serialiser applies to this client type and protocol. serialisersFor
            // passes this on as a null pair.
            return null;
        }

        @Override
        public Pair<Serialiser<UnsubscriptionNotification>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The second element is null because the response type is Void, so there is no
            // response serialiser. An unsupported client yields null rather than a pair holding
            // null, so callers test one reference.
            Serialiser<UnsubscriptionNotification> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition70
        extends ServiceDefinitionImpl<SessionPropertiesEvent, Void>
        implements OneWayServiceDefinition<SessionPropertiesEvent> {
        private volatile Serialiser<SessionPropertiesEvent> sessionPropertiesEventSerialiser;

        ServiceDefinition70() {
            super(70, "SESSION_PROPERTIES_EVENT", "6.3", null);
        }

        private Serialiser<SessionPropertiesEvent> sessionPropertiesEventSerialiser(
            SerialisationContext serialisers) {
            // Cached lazily, with the same race and context rules as in ServiceDefinition42.
            Serialiser<SessionPropertiesEvent> retval = sessionPropertiesEventSerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(SessionPropertiesEventSerialiser.class);

            return sessionPropertiesEventSerialiser = retval;
        }

        @Override
        public Serialiser<SessionPropertiesEvent>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Only JAVA, DOTNET, JAVASCRIPT_BROWSER and C are served, from protocol 4. IOS and
            // PYTHON get null at every protocol.
            if (protocol >= 4) {
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return sessionPropertiesEventSerialiser(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Pair<Serialiser<SessionPropertiesEvent>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<SessionPropertiesEvent> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition82
        extends ServiceDefinitionImpl<SessionPropertiesEventBatch, Void>
        implements OneWayServiceDefinition<SessionPropertiesEventBatch> {
        private volatile Serialiser<SessionPropertiesEventBatch> protocol16Serialiser;
        private volatile Serialiser<SessionPropertiesEventBatch> protocol15Serialiser;

        ServiceDefinition82() {
            super(82, "SESSION_PROPERTIES_EVENT_2", null, null);
        }

        private Serialiser<SessionPropertiesEventBatch> protocol16Serialiser(SerialisationContext serialisers) {
            // Both batch serialisers are cached independently, so one can be fetched without the
            // other.
            Serialiser<SessionPropertiesEventBatch> retval = protocol16Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol16SessionPropertiesEventBatchSerialiser.class);

            return protocol16Serialiser = retval;
        }

        private Serialiser<SessionPropertiesEventBatch> protocol15Serialiser(SerialisationContext serialisers) {
            Serialiser<SessionPropertiesEventBatch> retval = protocol15Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol15SessionPropertiesEventBatchSerialiser.class);

            return protocol15Serialiser = retval;
        }

        @Override
        public Serialiser<SessionPropertiesEventBatch> serialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // IOS gets the protocol 16 batch format only from protocol 18. IOS at 16 or 17 enters
            // the switch below and finds no case. IOS is also absent from the protocol 4 switch,
            // so it gets null and never gets the protocol 15 serialiser.
            if (protocol >= 18 && type == ClientType.IOS) {
                return protocol16Serialiser(serialisers);
            }
            else if (protocol >= 16) {
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return protocol16Serialiser(serialisers);
                    default:
                        break;
                }
            }
            // The listed types below protocol 16 use the protocol 15 format. For example, JAVA at
            // protocol 15 gets protocol15Serialiser and at 16 gets protocol16Serialiser. PYTHON
            // gets null at every protocol.
            if (protocol >= 4) {
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return protocol15Serialiser(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Pair<Serialiser<SessionPropertiesEventBatch>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<SessionPropertiesEventBatch> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition87
        extends ServiceDefinitionImpl<TopicSpecificationInfo, Void>
        implements OneWayServiceDefinition<TopicSpecificationInfo> {
        /**
         * Each field is filled only when its branch in serialiserFor is first taken.
         */
        private volatile Serialiser<TopicSpecificationInfo> protocol14Serialiser;
        private volatile Serialiser<TopicSpecificationInfo> protocol12Serialiser;

        ServiceDefinition87() {
            super(87, "NOTIFY_SUBSCRIPTION", null, null);
        }

        private Serialiser<TopicSpecificationInfo> protocol14Serialiser(SerialisationContext serialisers) {
            Serialiser<TopicSpecificationInfo> retval = protocol14Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol14TopicSpecificationInfoSerialiser.class);

            return protocol14Serialiser = retval;
        }

        private Serialiser<TopicSpecificationInfo> protocol12Serialiser(SerialisationContext serialisers) {
            Serialiser<TopicSpecificationInfo> retval = protocol12Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol12TopicSpecificationInfoSerialiser.class);

            return protocol12Serialiser = retval;
        }

        @Override
        public Serialiser<TopicSpecificationInfo>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // This is a separate if, not part of the chain below, so C at 22 or above returns
            // here. C at 14 to 21 reaches the same serialiser through the switch.
            if (protocol >= 22 && type == ClientType.C) {
                return protocol14Serialiser(serialisers);
            }
            if (protocol >= 19 && type == ClientType.PYTHON) {
                return protocol14Serialiser(serialisers);
            }
            else if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return protocol14Serialiser(serialisers);
            }
            else if (protocol >= 14) {
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case IOS:
                    case C:
                        return protocol14Serialiser(serialisers);
                    default:
                        break;
                }
            }
            // Fallback to the protocol 12 format for any non-PYTHON type that did not return
            // above. This covers JAVASCRIPT_BROWSER at 14 or 15 and any such type at 12 or 13.
            // PYTHON below 19 gets null.
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return protocol12Serialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<TopicSpecificationInfo>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<TopicSpecificationInfo> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition92
        extends ServiceDefinitionImpl<TopicNotificationEvent, Void>
        implements OneWayServiceDefinition<TopicNotificationEvent> {
        private volatile Serialiser<TopicNotificationEvent> protocol12Serialiser;
        private volatile Serialiser<TopicNotificationEvent> protocol14Serialiser;

        ServiceDefinition92() {
            super(92, "TOPIC_NOTIFICATION_EVENTS", null, null);
        }

        private Serialiser<TopicNotificationEvent> protocol12Serialiser(SerialisationContext serialisers) {
            Serialiser<TopicNotificationEvent> retval = protocol12Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol12TopicNotificationEventSerialiser.class);

            return protocol12Serialiser = retval;
        }

        private Serialiser<TopicNotificationEvent> protocol14Serialiser(SerialisationContext serialisers) {
            Serialiser<TopicNotificationEvent> retval = protocol14Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol14TopicNotificationEventSerialiser.class);

            return protocol14Serialiser = retval;
        }

        @Override
        public Serialiser<TopicNotificationEvent>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // PYTHON is excluded from both tests. Other types get the protocol 14 format from 14,
            // the protocol 12 format at 12 and 13, and null below 12.
            if (protocol >= 14 && type != ClientType.PYTHON) {
                return protocol14Serialiser(serialisers);
            }
            else if (protocol >= 12 && type != ClientType.PYTHON) {
                return protocol12Serialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<TopicNotificationEvent>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<TopicNotificationEvent> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition93
        extends ServiceDefinitionImpl<TopicDescendantEvent, Void>
        implements OneWayServiceDefinition<TopicDescendantEvent> {
        private volatile Serialiser<TopicDescendantEvent> topicDescendantEventSerialiser;

        ServiceDefinition93() {
            super(93, "TOPIC_DESCENDANT_EVENTS", null, null);
        }

        private Serialiser<TopicDescendantEvent> topicDescendantEventSerialiser(
            SerialisationContext serialisers) {
            Serialiser<TopicDescendantEvent> retval = topicDescendantEventSerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(TopicDescendantEventSerialiser.class);

            return topicDescendantEventSerialiser = retval;
        }

        @Override
        public Serialiser<TopicDescendantEvent>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Any non-PYTHON type from protocol 12; otherwise null.
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return topicDescendantEventSerialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<TopicDescendantEvent>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<TopicDescendantEvent> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition103
        extends ServiceDefinitionImpl<FilterResponse, Void>
        implements OneWayServiceDefinition<FilterResponse> {
        private volatile Serialiser<FilterResponse> filterResponseSerialiser;

        ServiceDefinition103() {
            super(103, "FILTER_RESPONSE", null, null);
        }

        private Serialiser<FilterResponse> filterResponseSerialiser(SerialisationContext serialisers) {
            Serialiser<FilterResponse> retval = filterResponseSerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(FilterResponseSerialiser.class);

            return filterResponseSerialiser = retval;
        }

        @Override
        public Serialiser<FilterResponse>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Every branch returns the same serialiser, and only the minimum protocol differs by
            // type: PYTHON 19, C 15, DOTNET and IOS 13, JAVA and JAVASCRIPT_BROWSER 12. C at 12 to
            // 14 gets null because it is absent from both switches below.
            if (protocol >= 19 && type == ClientType.PYTHON) {
                return filterResponseSerialiser(serialisers);
            }
            else if (protocol >= 15 && type == ClientType.C) {
                return filterResponseSerialiser(serialisers);
            }
            else if (protocol >= 13) {
                switch (type) {
                    case DOTNET:
                    case IOS:
                        return filterResponseSerialiser(serialisers);
                    default:
                        break;
                }
            }
            if (protocol >= 12) {
                switch (type) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return filterResponseSerialiser(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Pair<Serialiser<FilterResponse>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<FilterResponse> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition104
        extends ServiceDefinitionImpl<PartitionEvent, Void>
        implements OneWayServiceDefinition<PartitionEvent> {
        private volatile Serialiser<PartitionEvent> partitionEventSerialiser;

        ServiceDefinition104() {
            super(104, "PARTITION_EVENT", null, null);
        }

        private Serialiser<PartitionEvent> partitionEventSerialiser(SerialisationContext serialisers) {
            Serialiser<PartitionEvent> retval = partitionEventSerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(PartitionEventSerialiser.class);

            return partitionEventSerialiser = retval;
        }

        @Override
        public Serialiser<PartitionEvent> serialiserFor(SerialisationContext serialisers, ClientType type,
            int protocol) {
            // Only JAVA clients from protocol 12; every other type gets null.
            if (protocol >= 12 && type == ClientType.JAVA) {
                return partitionEventSerialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<PartitionEvent>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<PartitionEvent> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition107
        extends ServiceDefinitionImpl<TopicSpecificationInfo, Void>
        implements OneWayServiceDefinition<TopicSpecificationInfo> {
        private volatile Serialiser<TopicSpecificationInfo> protocol14Serialiser;

        ServiceDefinition107() {
            super(107, "REPLICATION_STREAM_TOPIC_ADDED", null, null);
        }

        private Serialiser<TopicSpecificationInfo> protocol14Serialiser(SerialisationContext serialisers) {
            Serialiser<TopicSpecificationInfo> retval = protocol14Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(
                Protocol14TopicSpecificationInfoSerialiser.class);

            return protocol14Serialiser = retval;
        }

        @Override
        public Serialiser<TopicSpecificationInfo>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Only JAVA from protocol 14. This definition keeps its own cache, so it fetches
            // Protocol14TopicSpecificationInfoSerialiser separately from ServiceDefinition87.
            if (protocol >= 14 && type == ClientType.JAVA) {
                return protocol14Serialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<TopicSpecificationInfo>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<TopicSpecificationInfo> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition108
        extends ServiceDefinitionImpl<TopicRemoved, Void>
        implements OneWayServiceDefinition<TopicRemoved> {
        private volatile Serialiser<TopicRemoved> topicRemovedSerialiser;

        ServiceDefinition108() {
            super(108, "REPLICATION_STREAM_TOPIC_REMOVED", null, null);
        }

        private Serialiser<TopicRemoved> topicRemovedSerialiser(SerialisationContext serialisers) {
            Serialiser<TopicRemoved> retval = topicRemovedSerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(TopicRemovedSerialiser.class);

            return topicRemovedSerialiser = retval;
        }

        @Override
        public Serialiser<TopicRemoved> serialiserFor(SerialisationContext serialisers, ClientType type,
            int protocol) {
            // Only JAVA clients from protocol 12, as in ServiceDefinition104.
            if (protocol >= 12 && type == ClientType.JAVA) {
                return topicRemovedSerialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<TopicRemoved>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<TopicRemoved> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition134
        extends ServiceDefinitionImpl<SerialisedObject, Void>
        implements OneWayServiceDefinition<SerialisedObject> {
        private volatile Serialiser<SerialisedObject> serialisedObjectSerialiser;

        ServiceDefinition134() {
            super(134, "SEND_SERIALISED_OBJECT", null, null);
        }

        private Serialiser<SerialisedObject> serialisedObjectSerialiser(SerialisationContext serialisers) {
            Serialiser<SerialisedObject> retval = serialisedObjectSerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(SerialisedObjectSerialiser.class);

            return serialisedObjectSerialiser = retval;
        }

        @Override
        public Serialiser<SerialisedObject> serialiserFor(SerialisationContext serialisers, ClientType type,
            int protocol) {
            // Only JAVA clients from protocol 16; every other type gets null.
            if (protocol >= 16 && type == ClientType.JAVA) {
                return serialisedObjectSerialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<SerialisedObject>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<SerialisedObject> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition140
        extends ServiceDefinitionImpl<SerialisedKey, Void>
        implements OneWayServiceDefinition<SerialisedKey> {
        private volatile Serialiser<SerialisedKey> serialisedKeySerialiser;

        ServiceDefinition140() {
            super(140, "REMOVE_SERIALISED_OBJECT", null, null);
        }

        private Serialiser<SerialisedKey> serialisedKeySerialiser(SerialisationContext serialisers) {
            Serialiser<SerialisedKey> retval = serialisedKeySerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(SerialisedKeySerialiser.class);

            return serialisedKeySerialiser = retval;
        }

        @Override
        public Serialiser<SerialisedKey>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Same gate as ServiceDefinition134: only JAVA from protocol 16.
            if (protocol >= 16 && type == ClientType.JAVA) {
                return serialisedKeySerialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<SerialisedKey>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<SerialisedKey> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }
}
