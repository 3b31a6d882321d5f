/*
 * Maps numeric service IDs to definitions that choose, for a connection's client type and protocol
 * version, the serialiser for a service's request and, on two-way services, its response. Each
 * definition is a nested class. Its constructor passes an ID and a name up to
 * ServiceDefinitionImpl. Its serialiser methods test protocol thresholds and client types in turn,
 * then either ask the SerialisationContext for a serialiser instance by class or return null. The
 * public constants are built first, and the static block then stores each one into BY_SERVICE_ID
 * at its ID, so a lookup by ID and a reference to the constant reach the same object.
 */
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
import com.dortaria.diffusion.command.commands.Protocol29TopicSelectionRequestSerialiser;
import com.dortaria.diffusion.command.commands.Protocol29UnsubscribeAllRequestSerialiser;
import com.dortaria.diffusion.command.commands.Protocol5UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol9UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.commands.TopicSelectionRequestSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscribeAllRequest;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponseSerialiser;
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
import com.dortaria.diffusion.command.commands.control.client.Protocol28SessionEventListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol29SubscriptionByFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol29SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol29UnsubscribeAllByFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol29UnsubscribeAllControlRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol5CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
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
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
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
import com.dortaria.diffusion.command.commands.control.topics.Protocol29GetSelectorsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol29GetSelectorsResultSerialiser;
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
import com.dortaria.diffusion.command.commands.fetch.Protocol28FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol28FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListSerialiser;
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
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.commands.security.Protocol14PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.Protocol22PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.ReauthenticateRequest;
import com.dortaria.diffusion.command.commands.security.ReauthenticateRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.RevokeAuthenticationRequest;
import com.dortaria.diffusion.command.commands.security.RevokeAuthenticationRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLockResult;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLocksResult;
import com.dortaria.diffusion.command.commands.sessionlocks.Protocol29GetSessionLockResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionlocks.Protocol29GetSessionLocksResultSerialiser;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinition;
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
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.Protocol29ListMetricAlertsResultSerialiser;
import com.dortaria.diffusion.metrics.alerts.Protocol29SetMetricAlertRequestSerialiser;
import com.dortaria.diffusion.metrics.alerts.Protocol29SetMetricAlertResultSerialiser;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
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
import com.dortaria.diffusion.servers.Protocol25CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol25ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol25RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistration;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistrationSerialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableSerialiser;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchList;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchListSerialiser;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsSerialiser;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.Protocol16MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol21MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol26MetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol26MetricsResultSerialiser;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.ServerMetricsSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol24TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol16SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol16TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol24TopicMetricCollectorListSerialiser;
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
import com.dortaria.diffusion.topics.info.Protocol12TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27SetTopicRequestSerialiser;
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
import com.dortaria.diffusion.topics.update.update.stream.Protocol26CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol26CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol26UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol27CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol27CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol27UpdateStreamAddTopicRequestSerialiser;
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
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotSerialiser;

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
 * <p>
 * Each nested ServiceDefinitionN class is built with the ID N and picks its request and response
 * serialisers from the client type and protocol version, returning null where the service is not
 * offered for that pair. Within a method the checks run from the highest protocol down and the
 * first match wins, so a new protocol tier must go above the existing checks, or the older
 * serialiser will shadow it.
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
     * <p>
     * Changes the reported principal for a session.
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
     * <p>
     * Adds an event listener that will be notified on certain queue events.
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
     * <p>
     * This allows the queue conflation parameters to be adjusted after the client has
     * connected.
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

    /**
     * Remove gateway client.
     */
    public static final ServiceDefinition<GatewayClientKey, Void> REMOVE_GATEWAY_CLIENT =
            new ServiceDefinition174();

    /**
     * Get gateway clients.
     */
    public static final ServiceDefinition<Void, GatewayClientList> GET_GATEWAY_CLIENTS =
            new ServiceDefinition175();

    /**
     * Put branch mapping table.
     */
    public static final ServiceDefinition<SessionTrees.BranchMappingTable, Void> PUT_BRANCH_MAPPING_TABLE =
            new ServiceDefinition176();

    /**
     * Get session tree branches with mappings.
     */
    public static final ServiceDefinition<Void, SessionTreeBranchList>
            GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS =
            new ServiceDefinition177();

    /**
     * Get branch mapping table.
     */
    public static final ServiceDefinition<String, SessionTrees.BranchMappingTable> GET_BRANCH_MAPPING_TABLE =
            new ServiceDefinition178();

    /**
     * Missing topic propagator.
     */
    public static final ServiceDefinition<MissingTopicEvent, Void> MISSING_TOPIC_PROPAGATOR =
            new ServiceDefinition179();

    /**
     * Gateway registration.
     */
    public static final ServiceDefinition<GatewayClient, GatewayRegistrationResponse> GATEWAY_REGISTRATION =
            new ServiceDefinition180();

    /**
     * Gateway save configuration.
     */
    public static final ServiceDefinition<GatewayClient, Void> GATEWAY_SAVE_CONFIGURATION =
            new ServiceDefinition181();

    /**
     * Get topic view.
     */
    public static final ServiceDefinition<String, GetTopicViewResult> GET_TOPIC_VIEW =
            new ServiceDefinition182();

    /**
     * Gateway validation.
     */
    public static final ServiceDefinition<GatewayValidationRequest, Gateway.GatewayValidationResponse>
            GATEWAY_VALIDATION =
            new ServiceDefinition183();

    /**
     * Secondary acceptor registration.
     */
    public static final ServiceDefinition<SecondaryAcceptorRegistration, Void>
            SECONDARY_ACCEPTOR_REGISTRATION =
            new ServiceDefinition184();

    /**
     * Get gateway client detail list.
     */
    public static final ServiceDefinition<GatewayClientDetailListRequest, GatewayClientDetailList>
            GET_GATEWAY_CLIENT_DETAIL_LIST =
            new ServiceDefinition185();

    /**
     * Get metrics.
     */
    public static final ServiceDefinition<SerializableMetricsRequest, MetricsResultImpl> GET_METRICS =
            new ServiceDefinition186();

    /**
     * Set metric alert.
     */
    public static final ServiceDefinition<SetMetricAlertRequest, SetMetricAlertResult> SET_METRIC_ALERT =
            new ServiceDefinition187();

    /**
     * List metric alerts.
     */
    public static final ServiceDefinition<Void, ListMetricAlertsResult> LIST_METRIC_ALERTS =
            new ServiceDefinition188();

    /**
     * Register for session events.
     */
    public static final ServiceDefinition<SessionEventListenerRegistrationRequest, ErrorReportList>
            SESSION_EVENT_REGISTRATION =
            new ServiceDefinition189();

    /**
     * Deregister from session events.
     */
    public static final ServiceDefinition<ConversationId, Void> SESSION_EVENT_DEREGISTRATION =
            new ServiceDefinition190();

    /**
     * Remove metric alert.
     */
    public static final ServiceDefinition<String, Void> REMOVE_METRIC_ALERT =
            new ServiceDefinition191();

    /**
     * Usage snapshot.
     */
    public static final ServiceDefinition<UsageSnapshot, Void> USAGE_SNAPSHOT =
            new ServiceDefinition195();

    /**
     * Get a session lock.
     */
    public static final ServiceDefinition<String, GetSessionLockResult> GET_SESSION_LOCK =
            new ServiceDefinition196();

    /**
     * Get session locks.
     */
    public static final ServiceDefinition<Void, GetSessionLocksResult> GET_SESSION_LOCKS =
            new ServiceDefinition197();

    /**
     * Get selectors.
     */
    public static final ServiceDefinition<GetSelectorsRequest, GetSelectorsResult> GET_SELECTORS =
            new ServiceDefinition198();

    /**
     * Unsubscribe all.
     */
    public static final ServiceDefinition<UnsubscribeAllRequest, Void> UNSUBSCRIBE_ALL =
            new ServiceDefinition199();

    /**
     * Unsubscribe all by filter.
     */
    public static final ServiceDefinition<UnsubscribeAllByFilterRequest, CountOrParserErrors>
            UNSUBSCRIBE_ALL_BY_FILTER =
            new ServiceDefinition200();

    /**
     * Unsubscribe all control.
     */
    public static final ServiceDefinition<UnsubscribeAllControlRequest, Void> UNSUBSCRIBE_ALL_CONTROL =
            new ServiceDefinition201();

    /**
     * Get own session properties.
     */
    public static final ServiceDefinition<Void, GetSessionPropertiesResult> GET_OWN_SESSION_PROPERTIES =
            new ServiceDefinition202();

    /**
     * Re-authenticate.
     */
    public static final ServiceDefinition<ReauthenticateRequest, Boolean> RE_AUTHENTICATE =
            new ServiceDefinition203();

    /**
     * Revoke authentication.
     */
    public static final ServiceDefinition<RevokeAuthenticationRequest, Void> REVOKE_AUTHENTICATION =
            new ServiceDefinition204();

    /**
     * Unsubscription notification.
     */
    public static final OneWayServiceDefinition<UnsubscriptionNotification> NOTIFY_UNSUBSCRIPTION =
            new ServiceDefinition42();

    /**
     * Session properties event.
     */
    @Deprecated
    public static final OneWayServiceDefinition<SessionPropertiesEvent> SESSION_PROPERTIES_EVENT =
            new ServiceDefinition70();

    /**
     * Session properties event batch.
     */
    public static final OneWayServiceDefinition<SessionPropertiesEventBatch> SESSION_PROPERTIES_EVENT_2 =
            new ServiceDefinition82();

    /**
     * Subscription notification.
     */
    public static final OneWayServiceDefinition<TopicSpecificationInfo> NOTIFY_SUBSCRIPTION =
            new ServiceDefinition87();

    /**
     * Topic notification events.
     */
    public static final OneWayServiceDefinition<TopicNotificationEvent> TOPIC_NOTIFICATION_EVENTS =
            new ServiceDefinition92();

    /**
     * Topic descendant events.
     */
    public static final OneWayServiceDefinition<TopicDescendantEvent> TOPIC_DESCENDANT_EVENTS =
            new ServiceDefinition93();

    /**
     * Filter response.
     */
    public static final OneWayServiceDefinition<FilterResponse> FILTER_RESPONSE =
            new ServiceDefinition103();

    static {
        // Each index written in this block must equal the ID that the matching nested class passes
        // to its own constructor. Nothing in this file compares the two, so a mistyped index would
        // file a definition under another service's ID and leave its own slot null. Every index in
        // the block is written exactly once, so the order of the stores has no effect on the final
        // contents of the array.
        BY_SERVICE_ID[3] = SUBSCRIBE;
        BY_SERVICE_ID[4] = UNSUBSCRIBE;
        BY_SERVICE_ID[5] = CHANGE_PRINCIPAL;
        // IDs 6 to 9 are not stored between 5 and 10, and neither is 12 between 11 and 13, so a
        // lookup of any of them returns null like any other unused slot.
        BY_SERVICE_ID[10] = SUBSCRIBE_CONTROL;
        BY_SERVICE_ID[11] = UNSUBSCRIBE_CONTROL;
        BY_SERVICE_ID[13] = QUEUE_EVENT_HANDLER;
        BY_SERVICE_ID[14] = CLOSE_CLIENT;
        BY_SERVICE_ID[15] = SET_CLIENT_CONFLATION;
        // IDs 16 and 17 are skipped here, so those slots stay null, and a caller handed ID 17 sees
        // the same null it would see for any other ID that has no definition.
        BY_SERVICE_ID[18] = SERVER_CONTROL_REGISTRATION;
        BY_SERVICE_ID[19] = SERVER_CONTROL_DEREGISTRATION;
        BY_SERVICE_ID[20] = TOPIC_CONTROL_REGISTRATION;
        BY_SERVICE_ID[21] = TOPIC_CONTROL_DEREGISTRATION;
        // The jump from 21 to 49 leaves 22 to 48 null, apart from 42, which the one-way group at
        // the end of this block fills with NOTIFY_UNSUBSCRIPTION.
        BY_SERVICE_ID[49] = MISSING_TOPIC_PROPAGATION;
        BY_SERVICE_ID[50] = MISSING_TOPIC;
        BY_SERVICE_ID[55] = SYSTEM_PING;
        BY_SERVICE_ID[56] = USER_PING;
        BY_SERVICE_ID[57] = GET_SYSTEM_AUTHENTICATION;
        BY_SERVICE_ID[58] = UPDATE_SYSTEM_AUTHENTICATION;
        BY_SERVICE_ID[59] = GET_SECURITY;
        BY_SERVICE_ID[60] = UPDATE_SECURITY;
        // Slots 63 and 64 hold the deprecated message receiver registration constants, while 97
        // and 98 hold the non-deprecated constants with the same request types. All four stay
        // reachable by ID, so a peer sending 63 still resolves to a definition.
        BY_SERVICE_ID[63] = MESSAGE_RECEIVER_CONTROL_REGISTRATION;
        BY_SERVICE_ID[64] = MESSAGE_RECEIVER_CONTROL_DEREGISTRATION;
        BY_SERVICE_ID[65] = FILTER_SUBSCRIBE;
        BY_SERVICE_ID[66] = FILTER_UNSUBSCRIBE;
        BY_SERVICE_ID[67] = GET_SESSION_PROPERTIES;
        BY_SERVICE_ID[68] = SET_TOPIC_DETAILS_LEVEL;
        // Slots 69 and 81 both take a SessionPropertiesListenerRegistrationRequest; 69 holds the
        // deprecated constant. Slot 70, which lies between them numerically, holds a one-way event
        // that is stored near the end of the block.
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
        BY_SERVICE_ID[97] = MESSAGING_RECEIVER_CONTROL_REGISTRATION;
        BY_SERVICE_ID[98] = MESSAGING_RECEIVER_CONTROL_DEREGISTRATION;
        BY_SERVICE_ID[99] = TIME_SERIES_APPEND;
        BY_SERVICE_ID[100] = TIME_SERIES_EDIT;
        BY_SERVICE_ID[102] = MESSAGING_FILTER_SENDER;
        BY_SERVICE_ID[105] = SET_SESSION_PROPERTIES;
        BY_SERVICE_ID[106] = SET_SESSION_PROPERTIES_FILTER;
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
        // Slots 128 and 129 share UpdateStreamRequest and Void and even the same serialisers, so
        // code holding one of these definitions tells set from delta only by its ID or by which
        // constant it took.
        BY_SERVICE_ID[128] = STREAM_SET_TOPIC;
        BY_SERVICE_ID[129] = STREAM_APPLY_DELTA;
        BY_SERVICE_ID[130] = STREAM_ADD_TOPIC;
        BY_SERVICE_ID[131] = STREAM_ADD_AND_SET_TOPIC;
        BY_SERVICE_ID[132] = FETCH_LOG_ENTRIES;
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
        BY_SERVICE_ID[151] = APPLY_JSON_PATCH;
        BY_SERVICE_ID[157] = CREATE_REMOTE_SERVER;
        BY_SERVICE_ID[158] = REMOVE_REMOTE_SERVER;
        BY_SERVICE_ID[159] = REPLACE_LICENCE;
        // Slot 162 takes a plain String request, while CLOSE_CLIENT at 14 takes a
        // CloseClientRequest; like the other constants named for filters in this class, it answers
        // with CountOrParserErrors.
        BY_SERVICE_ID[162] = CLOSE_CLIENT_FILTER;
        BY_SERVICE_ID[163] = SET_CLIENT_CONFLATION_FILTER;
        BY_SERVICE_ID[164] = LIST_REMOTE_SERVERS;
        BY_SERVICE_ID[165] = CHECK_REMOTE_SERVER;
        BY_SERVICE_ID[166] = TIME_SERIES_TIMESTAMP_APPEND;
        BY_SERVICE_ID[168] = SESSION_FETCH;
        BY_SERVICE_ID[170] = GATEWAY_CLIENT_REQUEST;
        BY_SERVICE_ID[171] = GATEWAY_REQUEST;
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
        BY_SERVICE_ID[184] = SECONDARY_ACCEPTOR_REGISTRATION;
        BY_SERVICE_ID[185] = GET_GATEWAY_CLIENT_DETAIL_LIST;
        BY_SERVICE_ID[186] = GET_METRICS;
        BY_SERVICE_ID[187] = SET_METRIC_ALERT;
        BY_SERVICE_ID[188] = LIST_METRIC_ALERTS;
        BY_SERVICE_ID[189] = SESSION_EVENT_REGISTRATION;
        BY_SERVICE_ID[190] = SESSION_EVENT_DEREGISTRATION;
        BY_SERVICE_ID[191] = REMOVE_METRIC_ALERT;
        // IDs 192 to 194 are not stored. The highest index written, 204, is the last one that the
        // 205-slot array can hold, so storing a new ID of 205 or more would throw
        // ArrayIndexOutOfBoundsException during class initialisation unless the array length were
        // raised first.
        BY_SERVICE_ID[195] = USAGE_SNAPSHOT;
        BY_SERVICE_ID[196] = GET_SESSION_LOCK;
        BY_SERVICE_ID[197] = GET_SESSION_LOCKS;
        BY_SERVICE_ID[198] = GET_SELECTORS;
        BY_SERVICE_ID[199] = UNSUBSCRIBE_ALL;
        BY_SERVICE_ID[200] = UNSUBSCRIBE_ALL_BY_FILTER;
        BY_SERVICE_ID[201] = UNSUBSCRIBE_ALL_CONTROL;
        BY_SERVICE_ID[202] = GET_OWN_SESSION_PROPERTIES;
        BY_SERVICE_ID[203] = RE_AUTHENTICATE;
        BY_SERVICE_ID[204] = REVOKE_AUTHENTICATION;
        // The one-way definitions are stored after the two-way ones. Their IDs, 42, 70, 82, 87,
        // 92, 93 and 103, fall in gaps that the earlier stores left, so none of them overwrites a
        // two-way slot.
        BY_SERVICE_ID[42] = NOTIFY_UNSUBSCRIPTION;
        BY_SERVICE_ID[70] = SESSION_PROPERTIES_EVENT;
        BY_SERVICE_ID[82] = SESSION_PROPERTIES_EVENT_2;
        BY_SERVICE_ID[87] = NOTIFY_SUBSCRIPTION;
        BY_SERVICE_ID[92] = TOPIC_NOTIFICATION_EVENTS;
        BY_SERVICE_ID[93] = TOPIC_DESCENDANT_EVENTS;
        BY_SERVICE_ID[103] = FILTER_RESPONSE;
    }

    /**
     * The private constructor stops the class from being instantiated. All of its state is the
     * static constants and the array, which are built once when the class initialises.
     */
    private CommonServices() {}

    /**
     * Selects serialisers for SUBSCRIBE in three tiers, tried from the highest protocol down. From
     * 29, non-Python clients get the protocol 29 request format. From 19, any client type gets
     * TopicSelectionRequestSerialiser. From 4, non-Python clients get that same serialiser. The
     * middle tier is what admits PYTHON, and because PYTHON at 29 fails the first test and lands
     * there, PYTHON never receives the protocol 29 format.
     */
    private static final class ServiceDefinition3 extends ServiceDefinitionImpl<TopicSelectionRequest, Void> {
        /**
         * Passes ID 3, which must equal the index used for SUBSCRIBE in the static block, along
         * with the name; the null third argument and the string "true" go to ServiceDefinitionImpl
         * unchanged.
         */
        ServiceDefinition3() {
            super(
                3,
                "SUBSCRIBE",
                null,
                "true");
        }

        @Override
        public Serialiser<TopicSelectionRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {
            // Worked cases: JAVA at 29 returns the protocol 29 serialiser; PYTHON at 29 skips it
            // and gets TopicSelectionRequestSerialiser from the next test; JAVA at 18 passes only
            // the last test; PYTHON at 18 fails all three. A null clientType compares unequal to
            // PYTHON, so it is treated like any non-Python type.
            if (protocolVersion >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29TopicSelectionRequestSerialiser.class);
            }
            // This test reads no client type, so every type from 19 upwards is served here unless
            // the protocol 29 test above has already answered.
            if (protocolVersion >= 19) {
                return serialisers.getInstance(TopicSelectionRequestSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                // null used for Python below protocol 19.
                return serialisers.getInstance(TopicSelectionRequestSerialiser.class);
            }
            // Reached for every type below protocol 4, and for PYTHON below 19.
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // Every tier returns NullSerialiser, so the response carries no value. The tiers copy
            // the request's three tests exactly, which keeps the response offered for precisely
            // the pairs of type and protocol that get a request serialiser.
            if (protocolVersion >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocolVersion >= 19) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                // null used for Python below protocol 19.
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Makes the same choices as the SUBSCRIBE definition above, test for test; only the ID 4 and
     * the name differ. Because the two share TopicSelectionRequest and Void, the ID is the only
     * thing that separates an unsubscribe from a subscribe.
     */
    private static final class ServiceDefinition4 extends ServiceDefinitionImpl<TopicSelectionRequest, Void> {
        ServiceDefinition4() {
            super(
                4,
                "UNSUBSCRIBE",
                null,
                "true");
        }

        @Override
        public Serialiser<TopicSelectionRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {
            // As in SUBSCRIBE, PYTHON at 29 or above fails this test and gets
            // TopicSelectionRequestSerialiser from the 19 test, so the protocol 29 format goes
            // only to non-Python types.
            if (protocolVersion >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29TopicSelectionRequestSerialiser.class);
            }
            if (protocolVersion >= 19) {
                return serialisers.getInstance(TopicSelectionRequestSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                // null used for Python below protocol 19.
                return serialisers.getInstance(TopicSelectionRequestSerialiser.class);
            }
            // Null for protocol 3 or lower, and for PYTHON below 19.
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // NullSerialiser from each tier, matching the request side's three gates one for one.
            if (protocolVersion >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocolVersion >= 19) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                // null used for Python below protocol 19.
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Serialisers for ChangePrincipalRequest with a Boolean response. Both sides apply the same
     * gate: version 4 or later and not PYTHON. The ID 5 must match the slot assigned in the static
     * block.
     */
    private static final class ServiceDefinition5 extends ServiceDefinitionImpl<ChangePrincipalRequest, Boolean> {
        ServiceDefinition5() {
            super(
                5,
                "CHANGE_PRINCIPAL",
                null,
                "true");
        }

        @Override
        public Serialiser<ChangePrincipalRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // The local starts as null and is replaced only inside the gate, so JAVA at 3 and
            // PYTHON at any protocol both come back null. With only one gate, no protocol above 4
            // changes the request format.
            Serialiser<ChangePrincipalRequest> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers
                    .getInstance(ChangePrincipalRequestSerialiser.class);
            }
            return serialiser;
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // The reply is a single Boolean. Since the gate is identical to the request's, any
            // pair that can send a change principal request also gets the serialiser for its
            // reply.
            Serialiser<Boolean> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers.getInstance(BooleanSerialiser.class);
            }
            return serialiser;
        }
    };

    /**
     * Selects serialisers for SUBSCRIBE_CONTROL. The request format moves to the protocol 29
     * serialiser at 29, while the Void response keeps one NullSerialiser gate from protocol 4.
     * PYTHON is excluded in every branch, so it never gets either serialiser.
     */
    private static final class ServiceDefinition10
        extends ServiceDefinitionImpl<SubscriptionRequest, Void> {

        ServiceDefinition10() {
            super(
                10,
                "SUBSCRIBE_CONTROL",
                null,
                "true");
        }

        @Override
        public Serialiser<SubscriptionRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Example: JAVA at 29 gets Protocol29SubscriptionRequestSerialiser, JAVA at 28 falls
            // through to SubscriptionRequestSerialiser, and JAVA at 3 gets null. The 29 test must
            // stay above the 4 test, because the 4 test also accepts protocol 29.
            if (protocolVersion >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(
                    Protocol29SubscriptionRequestSerialiser.class);
            }

            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers
                    .getInstance(SubscriptionRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // One gate serves the response because its format is the same NullSerialiser under
            // both request tiers; the gate's floor of 4 and its Python exclusion equal those of
            // the lower request tier.
            Serialiser<Void> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers.getInstance(NullSerialiser.class);
            }
            return serialiser;
        }

    };

    /**
     * Mirrors SUBSCRIBE_CONTROL under ID 11. Both take SubscriptionRequest and Void, so only the
     * constant chosen, or the ID, distinguishes an unsubscribe from a subscribe here.
     */
    private static final class ServiceDefinition11
        extends ServiceDefinitionImpl<SubscriptionRequest, Void> {

        ServiceDefinition11() {
            super(
                11,
                "UNSUBSCRIBE_CONTROL",
                null,
                "true");
        }

        @Override
        public Serialiser<SubscriptionRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // PYTHON fails both tests at any protocol. A null clientType passes the inequality and
            // is served like a non-Python type.
            if (protocolVersion >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(
                    Protocol29SubscriptionRequestSerialiser.class);
            }

            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers
                    .getInstance(SubscriptionRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // This is the same single gate as the request's lower tier, giving NullSerialiser from
            // protocol 4 for every type except PYTHON.
            Serialiser<Void> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers.getInstance(NullSerialiser.class);
            }
            return serialiser;
        }

    };

    /**
     * QUEUE_EVENT_HANDLER is served only to DOTNET, IOS, JAVA and ANDROID, from protocol 4.
     * JAVASCRIPT_BROWSER, C, PYTHON and any other type fall into the empty default and reach the
     * final null on both sides.
     */
    private static final class ServiceDefinition13
        extends ServiceDefinitionImpl<QueueEventRequest, Void> {

        ServiceDefinition13() {
            super(
                13,
                "QUEUE_EVENT_HANDLER",
                null,
                "false");
        }

        @Override
        public Serialiser<QueueEventRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // The switch is entered only from protocol 4. Switching on an enum reads it, so a null
            // clientType at 4 or above throws NullPointerException here, while below 4 the method
            // returns null without looking at the type.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                    return serialisers
                        .getInstance(QueueEventRequestSerialiser.class);
                default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // The response switch lists the same four types as the request switch, so the two
            // sides agree: C at protocol 20, for example, gets null from both.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }
            return null;
        }

    };

    /**
     * CLOSE_CLIENT changes its request format at protocol 12. From 12, every non-Python type gets
     * CloseClientRequestSerialiser. From 4 to 11, only DOTNET, JAVA, ANDROID and
     * JAVASCRIPT_BROWSER get the protocol 5 serialiser. IOS and C therefore have no request
     * serialiser until 12.
     */
    private static final class ServiceDefinition14
        extends ServiceDefinitionImpl<CloseClientRequest, Void> {

        ServiceDefinition14() {
            super(
                14,
                "CLOSE_CLIENT",
                null,
                "true");
        }

        @Override
        public Serialiser<CloseClientRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Traces: C at 12 gets CloseClientRequestSerialiser; C at 11 fails this test, enters
            // the switch, matches no case and gets null; PYTHON at 20 fails this test and also
            // finds no case below, so it gets null at every protocol.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers
                    .getInstance(CloseClientRequestSerialiser.class);
            }

            // Reached below 12, or by PYTHON at any protocol. The four listed types keep the
            // protocol 5 format here, which is why the 12 test has to be tried first.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(
                        Protocol5CloseClientRequestSerialiser.class);
                default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // The response tiers use the same tests as the request tiers and both return
            // NullSerialiser, so the two sides are offered together; only the request format
            // differs between the tiers.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }
            return null;
        }

    };

    /**
     * SET_CLIENT_CONFLATION uses one request serialiser throughout, and the tiers differ only in
     * which types they admit. From 18, IOS and JAVASCRIPT_BROWSER join DOTNET, JAVA and ANDROID,
     * which are served from 4. C and PYTHON are listed in neither switch, so they never get a
     * serialiser.
     */
    private static final class ServiceDefinition15
        extends ServiceDefinitionImpl<SetClientQueueConflationRequest, Void> {

        ServiceDefinition15() {
            super(
                15,
                "SET_CLIENT_CONFLATION",
                null,
                "true");
        }

        @Override
        public Serialiser<SetClientQueueConflationRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Example: IOS at 18 matches here; IOS at 17 skips this block, misses the second
            // switch and gets null. JAVA at 18 matches here and never reaches the second block,
            // although it would get the same serialiser there.
            if (protocolVersion >= 18) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(
                        SetClientQueueConflationRequestSerialiser.class);
                default:
                }
            }

            // Reached below 18, or at 18 and above by a type the first switch did not list. Only
            // DOTNET, JAVA and ANDROID match; the empty default leads to the final null.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(
                        SetClientQueueConflationRequestSerialiser.class);
                default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // The response tiers list exactly the same types at the same floors as the request
            // tiers and answer with NullSerialiser in each case.
            if (protocolVersion >= 18) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }

            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }
            return null;
        }

    };

    /**
     * SERVER_CONTROL_REGISTRATION has a single tier. From protocol 4, DOTNET, IOS, JAVA, ANDROID
     * and JAVASCRIPT_BROWSER get serialisers; C, PYTHON and any other type get null on both sides.
     */
    private static final class ServiceDefinition18
        extends ServiceDefinitionImpl<ControlRegistrationRequestImpl, Void> {

        ServiceDefinition18() {
            super(
                18,
                "SERVER_CONTROL_REGISTRATION",
                null,
                "true");
        }

        @Override
        public Serialiser<ControlRegistrationRequestImpl> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Example: IOS at 4 gets ControlRegistrationRequestImplSerialiser, IOS at 3 gets null,
            // and C at 30 gets null because it matches no case. With no higher tier, the format is
            // the same at every supported protocol.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(
                        ControlRegistrationRequestImplSerialiser.class);
                default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // The response switch lists the same five types as the request switch, so any pair
            // served on one side is served on the other.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }
            return null;
        }

    };

    /**
     * Deregistration pair of SERVER_CONTROL_REGISTRATION under ID 19. It has the same floor of 4
     * and the same five client types, but it takes only ControlRegistrationParameters rather than
     * the full registration request.
     */
    private static final class ServiceDefinition19
        extends ServiceDefinitionImpl<ControlRegistrationParameters, Void> {

        ServiceDefinition19() {
            super(
                19,
                "SERVER_CONTROL_DEREGISTRATION",
                null,
                "true");
        }

        @Override
        public Serialiser<ControlRegistrationParameters> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Because the type list and floor match those of the registration definition, any pair
            // of type and protocol that gets a registration serialiser also gets a deregistration
            // serialiser here.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(
                        ControlRegistrationParametersSerialiser.class);
                default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // NullSerialiser for the same five types; the response carries no value.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }
            return null;
        }

    };

    /**
     * TOPIC_CONTROL_REGISTRATION uses one test for both sides: protocol 4 or later and not PYTHON.
     * Unlike SERVER_CONTROL_REGISTRATION, no switch narrows the list, so C, IOS and any other
     * non-Python type are admitted.
     */
    private static final class ServiceDefinition20
        extends ServiceDefinitionImpl<TopicControlRegistrationRequest, Void> {

        ServiceDefinition20() {
            super(
                20,
                "TOPIC_CONTROL_REGISTRATION",
                null,
                "true");
        }

        @Override
        public Serialiser<TopicControlRegistrationRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Example: C at 4 gets TopicControlRegistrationRequestSerialiser, INTERNAL at 4 also
            // passes, and PYTHON at any protocol gets null.
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(
                    TopicControlRegistrationRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // The local starts as null and is set only when the gate passes; because the gate is
            // the request's, both sides agree for every pair.
            Serialiser<Void> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers.getInstance(NullSerialiser.class);
            }

            return serialiser;
        }

    };

    /**
     * Deregistration pair of TOPIC_CONTROL_REGISTRATION, with the identical gate; its request
     * carries only the registration parameters.
     */
    private static final class ServiceDefinition21
        extends ServiceDefinitionImpl<TopicControlRegistrationParameters, Void> {

        ServiceDefinition21() {
            super(
                21,
                "TOPIC_CONTROL_DEREGISTRATION",
                null,
                "true");
        }

        @Override
        public Serialiser<TopicControlRegistrationParameters> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // As for registration, PYTHON and any protocol below 4 get null.
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(
                    TopicControlRegistrationParametersSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Starts as null and is set to NullSerialiser only under the request's gate.
            Serialiser<Void> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers.getInstance(NullSerialiser.class);
            }

            return serialiser;
        }

    };

    /**
     * MISSING_TOPIC_PROPAGATION is served to JAVA and ANDROID only, from protocol 4, on both
     * sides. Every other type, including C, DOTNET and JAVASCRIPT_BROWSER, gets null at any
     * protocol.
     */
    private static final class ServiceDefinition49
        extends ServiceDefinitionImpl<MissingTopicPropagationRequest, Boolean> {

        ServiceDefinition49() {
            super(
                49,
                "MISSING_TOPIC_PROPAGATION",
                null,
                "false");
        }

        @Override
        public Serialiser<MissingTopicPropagationRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Only the switch narrows the types here. A null clientType at 4 or above throws
            // NullPointerException when the switch reads it.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers
                        .getInstance(MissingTopicPropagationRequestSerialiser.class);
                default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // The same two types and the same floor, answering with a Boolean.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers
                        .getInstance(BooleanSerialiser.class);
                default:
                }
            }

            return null;
        }
    };

    /**
     * MISSING_TOPIC moves its request to a protocol 23 format, while its Boolean response keeps
     * one format from 4. PYTHON is excluded in every branch on both sides.
     */
    private static final class ServiceDefinition50
        extends ServiceDefinitionImpl<MissingTopicRequest, Boolean> {

        ServiceDefinition50() {
            super(
                50,
                "MISSING_TOPIC",
                null,
                "false");
        }

        @Override
        public Serialiser<MissingTopicRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // JAVA at 23 gets Protocol23MissingTopicRequestSerialiser, and JAVA at 22 falls to
            // MissingTopicRequestSerialiser. The 23 test must come before the 4 test, which also
            // accepts 23.
            if (protocolVersion >= 23 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(
                    Protocol23MissingTopicRequestSerialiser.class);
            }

            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers
                    .getInstance(MissingTopicRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // The Boolean format did not change with the request, so one gate from 4 serves both
            // request tiers.
            Serialiser<Boolean> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers.getInstance(BooleanSerialiser.class);
            }

            return serialiser;
        }
    };

    /**
     * SYSTEM_PING uses one serialiser pair at every protocol. Its two tiers exist only to widen
     * the set of types: from 19 any type, PYTHON included, and from 4 to 18 any type except
     * PYTHON.
     */
    private static final class ServiceDefinition55
        extends ServiceDefinitionImpl<PingRequest, PingResponse> {

        ServiceDefinition55() {
            super(55, "SYSTEM_PING", null, "false");
        }

        @Override
        public Serialiser<PingRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // The 19 test reads no client type, so a null clientType at 19 or above still gets
            // PingRequestSerialiser. Example: PYTHON at 19 passes here, while PYTHON at 18 fails
            // both tests and gets null.
            if (protocolVersion >= 19) {
                return serialisers.getInstance(PingRequestSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(PingRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<PingResponse> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // These are the same two tiers as the request's, so PYTHON gets a response serialiser
            // from 19, exactly when it gets a request serialiser.
            if (protocolVersion >= 19) {
                return serialisers.getInstance(PingResponseSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(PingResponseSerialiser.class);
            }
            return null;
        }
    }

    /**
     * USER_PING matches SYSTEM_PING in request type, response type, serialisers and tiers. The two
     * constants differ only in ID, 56 against 55, and in name, so only the ID tells the two pings
     * apart.
     */
    private static final class ServiceDefinition56
        extends ServiceDefinitionImpl<PingRequest, PingResponse> {

        ServiceDefinition56() {
            super(56, "USER_PING", null, "false");
        }

        @Override
        public Serialiser<PingRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Example: JAVA at 4 gets PingRequestSerialiser from the second test, while PYTHON is
            // served only from 19 by the first.
            if (protocolVersion >= 19) {
                return serialisers.getInstance(PingRequestSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(PingRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<PingResponse> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // Same tiers as the request; PYTHON below 19 and any type below 4 get null.
            if (protocolVersion >= 19) {
                return serialisers.getInstance(PingResponseSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(PingResponseSerialiser.class);
            }
            return null;
        }
    }

    /**
     * GET_SYSTEM_AUTHENTICATION takes no request value and returns the system authentication
     * configuration, whose format depends on both protocol and type. DOTNET, JAVA, ANDROID,
     * JAVASCRIPT_BROWSER and C are served from 4; IOS, PYTHON and any other type get null on both
     * sides.
     */
    private static final class ServiceDefinition57 extends ServiceDefinitionImpl<
        Void,
        SystemAuthenticationControl.SystemAuthenticationConfiguration> {

        ServiceDefinition57() {
            super(
                57,
                "GET_SYSTEM_AUTHENTICATION",
                null,
                "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // The Void request needs only NullSerialiser. Its switch lists the same five types at
            // the same floor as every response tier, so the request is offered exactly where a
            // response serialiser exists.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // From 18, C is split off and kept on the protocol 17 format while the other four
            // types move to protocol 18. Traces: JAVA at 20 gets the protocol 18 serialiser; C at
            // 20 gets the protocol 17 one; JAVA at 17 gets protocol 17; JAVA at 16 falls to the
            // protocol 4 serialiser.
            if (protocolVersion >= 18) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(
                        Protocol18SystemAuthenticationConfigurationSerialiser.class);
                case C:
                    return serialisers.getInstance(
                        Protocol17SystemAuthenticationConfigurationSerialiser.class);
                default:
                }
            }
            // At exactly 17 all five types share the protocol 17 format; at 18 and above only C is
            // still handed it, by the switch above.
            if (protocolVersion >= 17) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(
                        Protocol17SystemAuthenticationConfigurationSerialiser.class);
                default:
                }
            }
            // The lowest tier applies from 4 up to 16. A type listed in no case, such as IOS,
            // passes through all three switches and reaches the final null.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(
                        Protocol4SystemAuthenticationConfigurationSerialiser.class);
                default:
                }
            }
            return null;
        }
    }

    /**
     * UPDATE_SYSTEM_AUTHENTICATION sends a SecurityCommandScript and gets back an ErrorReportList.
     * A single tier from 4 serves DOTNET, JAVA, ANDROID, JAVASCRIPT_BROWSER and C, the same five
     * types that GET_SYSTEM_AUTHENTICATION serves.
     */
    private static final class ServiceDefinition58 extends ServiceDefinitionImpl<SecurityCommandScript, ErrorReportList> {

        ServiceDefinition58() {
            super(
                58,
                "UPDATE_SYSTEM_AUTHENTICATION",
                null,
                "true");
        }

        @Override
        public Serialiser<SecurityCommandScript> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // IOS and PYTHON match no case and get null at any protocol; a null clientType at 4 or
            // above throws at the switch.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(SecurityCommandScriptSerialiser.class);
                default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<ErrorReportList> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // The response list matches the request list, so for any pair both serialisers are
            // present or both are null.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(ErrorReportListSerialiser.class);
                default:
                }
            }
            return null;
        }
    }

    /**
     * GET_SECURITY starts at protocol 14, not 4, and admits JAVASCRIPT_BROWSER only from 16, while
     * DOTNET, JAVA, ANDROID and C are served from 14. The response format changes at 16, 17, 18
     * and 22, and each tier returns a different SecurityConfiguration serialiser.
     */
    private static final class ServiceDefinition59 extends ServiceDefinitionImpl<Void, SecurityControl.SecurityConfiguration> {

        ServiceDefinition59() {
            super(
                59,
                "GET_SECURITY",
                null,
                "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // Example: JAVASCRIPT_BROWSER at 16 matches here, but at 15 it skips this block,
            // misses the second switch and gets null. JAVA at 15 is matched by the second switch.
            // The explicit break in each default leaves the switch and moves on to the next test.
            if (protocolLevel >= 16) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }
            if (protocolLevel >= 14) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case C:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<SecurityControl.SecurityConfiguration> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // Traces: any of the five types at 22 or later gets the protocol 22 serialiser; at 18
            // to 21 the protocol 18 one; at 17 the protocol 17 one; at 16 the protocol 16 one;
            // DOTNET at 14 or 15 the protocol 14 one. JAVASCRIPT_BROWSER at 15 gets null, as its
            // request does.
            if (protocolLevel >= 22) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(Protocol22SecurityConfigurationSerialiser.class);

                default:
                    break;
                }
            }
            if (protocolLevel >= 18) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(Protocol18SecurityConfigurationSerialiser.class);

                default:
                    break;
                }
            }
            if (protocolLevel >= 17) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(Protocol17SecurityConfigurationSerialiser.class);

                default:
                    break;
                }
            }
            if (protocolLevel >= 16) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(Protocol16SecurityConfigurationSerialiser.class);

                default:
                    break;
                }
            }
            // This last tier omits JAVASCRIPT_BROWSER, matching the request's protocol 14 tier, so
            // the browser type has no response serialiser before 16.
            if (protocolLevel >= 14) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case C:
                    return serialisers.getInstance(Protocol14SecurityConfigurationSerialiser.class);

                default:
                    break;
                }
            }
            return null;
        }
    }

    /**
     * UPDATE_SECURITY has the same request and response types as UPDATE_SYSTEM_AUTHENTICATION, the
     * same serialisers and the same gate: from 4, for DOTNET, JAVA, ANDROID, JAVASCRIPT_BROWSER
     * and C. Only the constant or the ID 60 distinguishes it.
     */
    private static final class ServiceDefinition60 extends ServiceDefinitionImpl<SecurityCommandScript, ErrorReportList> {

        ServiceDefinition60() {
            super(60, "UPDATE_SECURITY", null, "true");
        }

        @Override
        public Serialiser<SecurityCommandScript> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // This update is offered from protocol 4, while reading the security configuration
            // through GET_SECURITY needs 14; the two definitions are gated independently of each
            // other.
            if (protocolLevel >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(SecurityCommandScriptSerialiser.class);

                default:
                    break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<ErrorReportList> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // Same five types and floor as the request, answering with an ErrorReportList.
            if (protocolLevel >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(ErrorReportListSerialiser.class);

                default:
                    break;
                }
            }
            return null;
        }
    }

    /**
     * Deprecated registration of a control client for a message type, gated on protocol 4 or later
     * and not PYTHON on both sides. It passes a non-null third constructor argument; among the
     * definitions here, only those whose constants are marked deprecated do so.
     */
    private static final class ServiceDefinition63 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {

        ServiceDefinition63() {
            super(63, "MESSAGE_RECEIVER_CONTROL_REGISTRATION", "6.2", "false");
        }

        @Override
        public Serialiser<MessageReceiverControlRegistrationRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // Example: JAVA at 4 or later gets
            // MessageReceiverControlRegistrationRequestSerialiser.
            // MESSAGING_RECEIVER_CONTROL_REGISTRATION at 97 uses the same serialiser but starts at
            // 12 with narrower type lists.
            if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // NullSerialiser under the request's gate, so PYTHON and protocols below 4 get null on
            // both sides.
            if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Deprecated deregistration under ID 64, with a gate identical to that of 63. Its request type
     * and serialiser are also used by MESSAGING_RECEIVER_CONTROL_DEREGISTRATION at 98.
     */
    private static final class ServiceDefinition64 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void> {

        ServiceDefinition64() {
            super(64, "MESSAGE_RECEIVER_CONTROL_DEREGISTRATION", "6.2", "false");
        }

        @Override
        public Serialiser<MessageReceiverControlRegistrationParameters> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // PYTHON and protocols below 4 get null.
            if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // The response side repeats the request's gate.
            if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * FILTER_SUBSCRIBE moves its request format to the protocol 29 serialiser at 29, while its
     * CountOrParserErrors response uses CountOrParserErrorsSerialiser2 from 4. PYTHON is excluded
     * in every branch.
     */
    private static final class ServiceDefinition65 extends ServiceDefinitionImpl<SubscriptionByFilterRequest, CountOrParserErrors> {

        ServiceDefinition65() {
            super(65, "FILTER_SUBSCRIBE", null, "true");
        }

        @Override
        public Serialiser<SubscriptionByFilterRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // JAVA at 29 gets the protocol 29 request serialiser, JAVA at 28 gets
            // SubscriptionByFilterRequestSerialiser, and PYTHON at 29 fails both tests and gets
            // null.
            if (protocolLevel >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29SubscriptionByFilterRequestSerialiser.class);
            }
            if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(SubscriptionByFilterRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // The response format stays the same under both request tiers, so one gate is enough.
            // Other definitions here that return CountOrParserErrors choose
            // CountOrParserErrorsSerialiser or NullCountOrParserSerialiser instead, so the
            // serialiser class varies between definitions that share this response type.
            if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            }
            return null;
        }
    }

    /**
     * FILTER_UNSUBSCRIBE matches FILTER_SUBSCRIBE in types, serialisers and every gate; only the
     * ID 66 and the name differ.
     */
    private static final class ServiceDefinition66 extends ServiceDefinitionImpl<SubscriptionByFilterRequest, CountOrParserErrors> {

        ServiceDefinition66() {
            super(66, "FILTER_UNSUBSCRIBE", null, "true");
        }

        @Override
        public Serialiser<SubscriptionByFilterRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // JAVA at 29 gets the protocol 29 format and JAVA at 4 to 28 the older one; PYTHON
            // never gets either.
            if (protocolLevel >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29SubscriptionByFilterRequestSerialiser.class);
            }
            if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(SubscriptionByFilterRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // The response serialiser is the same at every supported protocol.
            if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            }
            return null;
        }
    }

    /**
     * GET_SESSION_PROPERTIES uses one serialiser pair at every protocol, and the tiers govern only
     * which types are served. From 18, every type except PYTHON is served, including IOS. From 4
     * to 17, only DOTNET, JAVA, ANDROID, JAVASCRIPT_BROWSER and C are served.
     */
    private static final class ServiceDefinition67 extends ServiceDefinitionImpl<GetSessionPropertiesRequest, GetSessionPropertiesResult> {

        ServiceDefinition67() {
            super(67, "GET_SESSION_PROPERTIES", null, "false");
        }

        @Override
        public Serialiser<GetSessionPropertiesRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // Example: IOS at 18 passes here, while IOS at 17 fails, enters the switch, matches no
            // case and gets null. PYTHON is rejected by the first test and listed in no case, so
            // it never gets a serialiser.
            if (protocolLevel >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(GetSessionPropertiesRequestSerialiser.class);
            }
            if (protocolLevel >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(GetSessionPropertiesRequestSerialiser.class);

                default:
                    break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<GetSessionPropertiesResult> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // The response tiers repeat the request's tests exactly, pairing
            // GetSessionPropertiesResultSerialiser with the request at every supported pair.
            if (protocolLevel >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(GetSessionPropertiesResultSerialiser.class);
            }
            if (protocolLevel >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(GetSessionPropertiesResultSerialiser.class);

                default:
                    break;
                }
            }
            return null;
        }
    }

    /**
     * SET_TOPIC_DETAILS_LEVEL has one tier from 4 for DOTNET, JAVA, ANDROID and C.
     * JAVASCRIPT_BROWSER, IOS and PYTHON are not listed, so they get null at every protocol.
     */
    private static final class ServiceDefinition68 extends ServiceDefinitionImpl<SetTopicDetailsLevelRequest, Void> {

        ServiceDefinition68() {
            super(68, "SET_TOPIC_DETAILS_LEVEL", null, "false");
        }

        @Override
        public Serialiser<SetTopicDetailsLevelRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // A null clientType at 4 or above throws at the switch, while below 4 null is returned
            // without reading it.
            if (protocolLevel >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case C:
                    return serialisers.getInstance(SetTopicDetailsLevelRequestSerialiser.class);

                default:
                    break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // The same four types answer with NullSerialiser, so both sides are offered together.
            if (protocolLevel >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case C:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }
            return null;
        }
    }

    /**
     * Deprecated session properties listener registration, with one tier from 4 for DOTNET, JAVA,
     * ANDROID, JAVASCRIPT_BROWSER and C. SESSION_PROPERTIES_REGISTRATION_2 at 81 uses the same
     * request serialiser with wider type support from 18.
     */
    private static final class ServiceDefinition69 extends ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void> {

        ServiceDefinition69() {
            super(69, "SESSION_PROPERTIES_REGISTRATION", "6.3", "false");
        }

        @Override
        public Serialiser<SessionPropertiesListenerRegistrationRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // IOS and PYTHON match no case at any protocol and get null.
            if (protocolLevel >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class);

                default:
                    break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // NullSerialiser for the same five types.
            if (protocolLevel >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }
            return null;
        }
    }

    /**
     * SESSION_PROPERTIES_REGISTRATION_2 keeps the serialisers of the deprecated definition 69.
     * From 18 it admits every type except PYTHON, which brings in IOS; below 18 it serves the same
     * five types that 69 serves.
     */
    private static final class ServiceDefinition81 extends ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void> {

        ServiceDefinition81() {
            super(81, "SESSION_PROPERTIES_REGISTRATION_2", null, "true");
        }

        @Override
        public Serialiser<SessionPropertiesListenerRegistrationRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // Example: IOS at 18 matches here, while IOS at 17 gets null because the switch below
            // omits it. C at 4 is served by the switch.
            if (protocolLevel >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class);
            }
            if (protocolLevel >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class);

                default:
                    break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // The same tests as the request, each returning NullSerialiser.
            if (protocolLevel >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocolLevel >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }
            return null;
        }
    }

    /**
     * TOPIC_REMOVAL sends a RemoveTopicsRequest and gets back an Integer whose serialiser depends
     * on both protocol and type. The request has one format, given to any type from 20 and to any
     * type except PYTHON from 4. The response format changes at 20 and again at 21.
     */
    private static final class ServiceDefinition83 extends ServiceDefinitionImpl<RemoveTopicsRequest, Integer> {

        ServiceDefinition83() {
            super(83, "TOPIC_REMOVAL", null, "true");
        }

        @Override
        public Serialiser<RemoveTopicsRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // The 20 test reads no type, so PYTHON gets the request serialiser from 20, and a null
            // clientType passes as well. PYTHON at 19 fails both tests.
            if (protocolLevel >= 20) {
                return serialisers.getInstance(RemoveTopicsRequestSerialiser.class);
            }
            if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(RemoveTopicsRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Integer> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // From 21 every type gets IntegerSerialiser. At exactly 20 the switch splits the
            // types: DOTNET, IOS, JAVASCRIPT_BROWSER and C get NullIntegerSerialiser, while JAVA,
            // ANDROID and PYTHON get IntegerSerialiser. Example: C at 20 gets
            // NullIntegerSerialiser and C at 21 gets IntegerSerialiser.
            if (protocolLevel >= 21) {
                return serialisers.getInstance(IntegerSerialiser.class);
            }
            if (protocolLevel >= 20) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(NullIntegerSerialiser.class);

                case JAVA:
                case ANDROID:
                case PYTHON:
                    return serialisers.getInstance(IntegerSerialiser.class);

                default:
                    break;
                }
            } else if (protocolLevel >= 4 && clientType != ClientType.PYTHON) {
                // This branch is the else of the 20 test, so it runs only below 20, where every
                // non-Python type gets NullIntegerSerialiser. A type that reaches the switch at 20
                // and matches no case skips this branch and gets null.
                return serialisers.getInstance(NullIntegerSerialiser.class);
            }
            return null;
        }
    }

    /**
     * RANGE_QUERY uses one request serialiser and one response serialiser throughout. Protocol 24
     * admits every type, PYTHON included, and 12 to 23 admits every type except PYTHON.
     */
    private static final class ServiceDefinition84 extends ServiceDefinitionImpl<RangeQueryRequest, RangeQueryResult> {

        ServiceDefinition84() {
            super(84, "RANGE_QUERY", null, "false");
        }

        @Override
        public Serialiser<RangeQueryRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // Example: PYTHON at 24 passes the first test, PYTHON at 23 fails both, and JAVA at 12
            // passes the second. The first test ignores the type, so a null clientType at 24 or
            // above is accepted.
            if (protocolLevel >= 24) {
                return serialisers.getInstance(RangeQueryRequestSerialiser.class);
            }
            if (protocolLevel >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(RangeQueryRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<RangeQueryResult> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // The response tiers are the request tiers, so the result serialiser is present
            // exactly when the request serialiser is.
            if (protocolLevel >= 24) {
                return serialisers.getInstance(RangeQueryResultSerialiser.class);
            }
            if (protocolLevel >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(RangeQueryResultSerialiser.class);
            }
            return null;
        }
    }

    /**
     * MESSAGING_SEND has one serialiser pair and two tiers: any type from 19, and any type except
     * PYTHON from 12. Below 12 nothing is served.
     */
    private static final class ServiceDefinition85 extends ServiceDefinitionImpl<MessagingSendRequest, MessagingResponse> {

        ServiceDefinition85() {
            super(85, "MESSAGING_SEND", null, "false");
        }

        @Override
        public Serialiser<MessagingSendRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // PYTHON at 19 gets MessagingSendRequestSerialiser, while at 18 it gets null; JAVA at
            // 12 gets it from the second test.
            if (protocolLevel >= 19) {
                return serialisers.getInstance(MessagingSendRequestSerialiser.class);
            }
            if (protocolLevel >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingSendRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<MessagingResponse> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // MessagingResponseSerialiser under the same two tests; definitions 86 and 88 use the
            // same response serialiser.
            if (protocolLevel >= 19) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }
            if (protocolLevel >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }
            return null;
        }
    }

    /**
     * MESSAGING_RECEIVER_SERVER carries a MessagingClientSendRequest but answers with the same
     * MessagingResponse as MESSAGING_SEND, under identical tiers: from 19 for any type and from 12
     * for non-Python types.
     */
    private static final class ServiceDefinition86 extends ServiceDefinitionImpl<MessagingClientSendRequest, MessagingResponse> {

        ServiceDefinition86() {
            super(86, "MESSAGING_RECEIVER_SERVER", null, "false");
        }

        @Override
        public Serialiser<MessagingClientSendRequest> requestSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // PYTHON is served only from 19; every other type from 12.
            if (protocolLevel >= 19) {
                return serialisers.getInstance(MessagingClientSendRequestSerialiser.class);
            }
            if (protocolLevel >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingClientSendRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<MessagingResponse> responseSerialiserFor(final SerialisationContext serialisers, final ClientType clientType, final int protocolLevel) {
            // The response tests repeat the request's, so both sides are offered together.
            if (protocolLevel >= 19) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }
            if (protocolLevel >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Messaging to a receiving client.
     */
    private static final class ServiceDefinition88 extends ServiceDefinitionImpl<MessagingClientForwardSendRequest, MessagingResponse> {
        /**
         * ID 88 and the name MESSAGING_RECEIVER_CLIENT. The tiers below are those of 85 and 86;
         * only the request serialiser differs.
         */
        ServiceDefinition88() {
            super(88, "MESSAGING_RECEIVER_CLIENT", null, "false");
        }

        @Override
        public Serialiser<MessagingClientForwardSendRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 19 and later: all client types.
             */
            if (protocolVersion >= 19) {
                return serialisers.getInstance(MessagingClientForwardSendRequestSerialiser.class);
            }

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingClientForwardSendRequestSerialiser.class);
            }

            // Reached for any type below 12, and for PYTHON from 12 to 18.
            return null;
        }

        @Override
        public Serialiser<MessagingResponse> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 19 and later: all client types.
             */
            if (protocolVersion >= 19) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }

            // The response is null in the same cases as the request.
            return null;
        }
    }

    /**
     * De-registration of topic notifications.
     */
    private static final class ServiceDefinition91 extends ServiceDefinitionImpl<ConversationId, Void> {
        /**
         * TOPIC_NOTIFICATION_DEREGISTRATION sends only a ConversationId and is gated on 12 and
         * non-Python on both sides, with no later tier changing the format.
         * SESSION_EVENT_DEREGISTRATION at 190 uses the same ConversationIdSerialiser under a
         * different gate.
         */
        ServiceDefinition91() {
            super(91, "TOPIC_NOTIFICATION_DEREGISTRATION", null, "true");
        }

        @Override
        public Serialiser<ConversationId> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(ConversationIdSerialiser.class);
            }

            // Null below 12, and for PYTHON at any protocol.
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            // NullSerialiser under the same gate.
            return null;
        }
    }

    /**
     * Selection of topics for topic notifications.
     */
    private static final class ServiceDefinition94 extends ServiceDefinitionImpl<TopicNotificationSelection, Void> {
        /**
         * TOPIC_NOTIFICATION_SELECTION and TOPIC_NOTIFICATION_DESELECTION at 95 share
         * TopicNotificationSelection, its serialiser and this gate, so only the ID or the constant
         * tells selection from deselection.
         */
        ServiceDefinition94() {
            super(94, "TOPIC_NOTIFICATION_SELECTION", null, "false");
        }

        @Override
        public Serialiser<TopicNotificationSelection> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TopicNotificationSelectionSerialiser.class);
            }

            // Example: C at 12 is served, C at 11 is not, and PYTHON is not served at any
            // protocol.
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            // Null in exactly the cases where the request is null.
            return null;
        }
    }

    /**
     * Deselection of topics for topic notifications.
     */
    private static final class ServiceDefinition95 extends ServiceDefinitionImpl<TopicNotificationSelection, Void> {
        /**
         * Identical in every test and serialiser to definition 94; it differs only in ID 95 and
         * name.
         */
        ServiceDefinition95() {
            super(95, "TOPIC_NOTIFICATION_DESELECTION", null, "false");
        }

        @Override
        public Serialiser<TopicNotificationSelection> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TopicNotificationSelectionSerialiser.class);
            }

            // Non-Python types from 12; PYTHON and protocols below 12 get null.
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            // NullSerialiser under the same single test.
            return null;
        }
    }

    /**
     * Registration of a receiver for control messages.
     */
    private static final class ServiceDefinition97 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {
        /**
         * Shares its request type and serialiser with the deprecated definition 63, but starts at
         * 12 and widens its type list step by step. From 12 it serves IOS, JAVA, ANDROID and
         * JAVASCRIPT_BROWSER; from 13 DOTNET as well; from 15 every non-Python type, bringing in
         * C; from 19 every type, including PYTHON.
         */
        ServiceDefinition97() {
            super(97, "MESSAGING_RECEIVER_CONTROL_REGISTRATION", null, "false");
        }

        @Override
        public Serialiser<MessageReceiverControlRegistrationRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 19 and later: all client types.
             */
            if (protocolVersion >= 19) {
                // The serialiser is the same in every tier, so the order of the tests decides only
                // whether a type is admitted, not which format it gets.
                return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
            }

            /*
             * Protocol version 15 and later: all client types except Python.
             */
            if (protocolVersion >= 15 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
            }

            // Traces: C at 14 fails the 15 test, misses this switch and the next, and gets null,
            // while C at 15 passes above. DOTNET at 13 matches here; DOTNET at 12 reaches only the
            // switch below, which omits it.
            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: as for 13, but without .NET.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);

                default:
                    break;
                }
            }

            // Null below 12, for DOTNET and C at 12, for C at 13 and 14, and for PYTHON below 19.
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 19 and later: all client types.
             */
            if (protocolVersion >= 19) {
                // The response admits exactly the same types at exactly the same protocols,
                // answering with NullSerialiser.
                return serialisers.getInstance(NullSerialiser.class);
            }

            /*
             * Protocol version 15 and later: all client types except Python.
             */
            if (protocolVersion >= 15 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: as for 13, but without .NET.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Deregistration of a receiver for control messages.
     */
    private static final class ServiceDefinition98 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void> {
        /**
         * MESSAGING_RECEIVER_CONTROL_DEREGISTRATION uses the same serialiser at every tier. It
         * serves IOS, JAVA, ANDROID and JAVASCRIPT_BROWSER from 12, adds DOTNET at 13, and admits
         * every non-Python type from 14. PYTHON is excluded from every tier.
         */
        ServiceDefinition98() {
            super(98, "MESSAGING_RECEIVER_CONTROL_DEREGISTRATION", null, "false");
        }

        @Override
        public Serialiser<MessageReceiverControlRegistrationParameters> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 14 and later: all client types except Python.
             */
            if (protocolVersion >= 14 && clientType != ClientType.PYTHON) {
                // Example: C at 14 passes here; C at 13 misses both switches below and gets null;
                // DOTNET at 12 also gets null.
                return serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class);
            }

            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: as for 13, but without .NET.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class);

                default:
                    break;
                }
            }

            // Null below 12, for PYTHON at any protocol, and for types omitted from the switch of
            // their protocol.
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 14 and later: all client types except Python.
             */
            if (protocolVersion >= 14 && clientType != ClientType.PYTHON) {
                // The response tests mirror the request's in order and type lists.
                return serialisers.getInstance(NullSerialiser.class);
            }

            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: as for 13, but without .NET.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Appends an event to a time series.
     */
    private static final class ServiceDefinition99 extends ServiceDefinitionImpl<TimeSeriesAppendRequest, TimeSeries.EventMetadata> {
        /**
         * TIME_SERIES_APPEND pairs TimeSeriesAppendRequestSerialiser with
         * TimeSeriesUpdateResponseSerialiser at every supported protocol. Any type is served from
         * 24, and any type except PYTHON from 12.
         */
        ServiceDefinition99() {
            super(99, "TIME_SERIES_APPEND", null, "true");
        }

        @Override
        public Serialiser<TimeSeriesAppendRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 24 and later: all client types.
             */
            if (protocolVersion >= 24) {
                // Example: PYTHON at 24 is served and PYTHON at 23 is not, while JAVA is served
                // from 12. A null clientType at 24 or above passes because the type is not read.
                return serialisers.getInstance(TimeSeriesAppendRequestSerialiser.class);
            }

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TimeSeriesAppendRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<TimeSeries.EventMetadata> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 24 and later: all client types.
             */
            if (protocolVersion >= 24) {
                // TimeSeriesUpdateResponseSerialiser also serves TIME_SERIES_EDIT and
                // TIME_SERIES_TIMESTAMP_APPEND, which likewise return TimeSeries.EventMetadata.
                return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
            }

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
            }

            return null;
        }
    }

    /**
     * Edits an event in a time series.
     */
    private static final class ServiceDefinition100 extends ServiceDefinitionImpl<TimeSeriesEditRequest, TimeSeries.EventMetadata> {
        /**
         * TIME_SERIES_EDIT has the tiers of TIME_SERIES_APPEND, with its own request serialiser
         * and the same response serialiser.
         */
        ServiceDefinition100() {
            super(100, "TIME_SERIES_EDIT", null, "true");
        }

        @Override
        public Serialiser<TimeSeriesEditRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 24 and later: all client types.
             */
            if (protocolVersion >= 24) {
                return serialisers.getInstance(TimeSeriesEditRequestSerialiser.class);
            }

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TimeSeriesEditRequestSerialiser.class);
            }

            // Null below 12, and for PYTHON below 24.
            return null;
        }

        @Override
        public Serialiser<TimeSeries.EventMetadata> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 24 and later: all client types.
             */
            if (protocolVersion >= 24) {
                return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
            }

            /*
             * Protocol version 12 and later: all client types except Python.
             */
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
            }

            // The same cases as the request give null here.
            return null;
        }
    }

    /**
     * Messaging to the sessions selected by a filter.
     */
    private static final class ServiceDefinition102 extends ServiceDefinitionImpl<MessagingClientFilterSendRequest, CountOrParserErrors> {
        /**
         * MESSAGING_FILTER_SENDER widens its type list with protocol. From 12 it serves JAVA,
         * ANDROID and JAVASCRIPT_BROWSER; from 13 DOTNET and IOS as well; from 15 every non-Python
         * type, bringing in C; from 19 every type. One request serialiser and one response
         * serialiser, CountOrParserErrorsSerialiser2, are used at every tier.
         */
        ServiceDefinition102() {
            super(102, "MESSAGING_FILTER_SENDER", null, "false");
        }

        @Override
        public Serialiser<MessagingClientFilterSendRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 19 and later: all client types.
             */
            if (protocolVersion >= 19) {
                return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);
            }

            /*
             * Protocol version 15 and later: all client types except Python.
             */
            if (protocolVersion >= 15 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);
            }

            // Traces: IOS at 13 matches here, while IOS at 12 misses this block and the 12 switch,
            // which omits it, and gets null. C at 14 gets null; C at 15 passes the test above.
            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: as for 13, but without .NET and iOS.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);

                default:
                    break;
                }
            }

            // Null below 12, for PYTHON below 19, and for types a tier's switch does not list.
            return null;
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 19 and later: all client types.
             */
            if (protocolVersion >= 19) {
                // The response tests are the request tests in the same order.
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            }

            /*
             * Protocol version 15 and later: all client types except Python.
             */
            if (protocolVersion >= 15 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            }

            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: as for 13, but without .NET and iOS.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);

                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Sets session properties.
     */
    private static final class ServiceDefinition105 extends ServiceDefinitionImpl<SetSessionPropertiesRequest, SetSessionPropertiesResult> {
        /**
         * SET_SESSION_PROPERTIES uses one request serialiser and one response serialiser, and four
         * tiers decide which types are served. From 12 it serves JAVA and ANDROID; from 13 DOTNET
         * and JAVASCRIPT_BROWSER as well; from 16 C as well; from 18 every type except PYTHON,
         * which adds IOS.
         */
        ServiceDefinition105() {
            super(105, "SET_SESSION_PROPERTIES", null, "true");
        }

        @Override
        public Serialiser<SetSessionPropertiesRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 18 and later: all client types except Python.
             */
            if (protocolVersion >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class);
            }

            // Example: C at 16 matches here, while C at 15 misses this switch and the two below it
            // and gets null. IOS reaches this switch at 16 or 17, is not listed, and gets null
            // until 18.
            if (protocolVersion >= 16) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class);

                default:
                    break;
                }
            }

            // Below 16, C is dropped. DOTNET at 12 reaches only the last switch, which lists JAVA
            // and ANDROID alone, so it gets null.
            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: Java and Android only.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class);

                default:
                    break;
                }
            }

            // Null below 12 and for PYTHON at every protocol.
            return null;
        }

        @Override
        public Serialiser<SetSessionPropertiesResult> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 18 and later: all client types except Python.
             */
            if (protocolVersion >= 18 && clientType != ClientType.PYTHON) {
                // The response tiers repeat the request tiers test for test, so
                // SetSessionPropertiesResultSerialiser is offered exactly where the request is.
                return serialisers.getInstance(SetSessionPropertiesResultSerialiser.class);
            }

            if (protocolVersion >= 16) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(SetSessionPropertiesResultSerialiser.class);

                default:
                    break;
                }
            }

            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(SetSessionPropertiesResultSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: Java and Android only.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(SetSessionPropertiesResultSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Sets session properties of the sessions selected by a filter.
     */
    private static final class ServiceDefinition106 extends ServiceDefinitionImpl<SetSessionPropertiesFilterRequest, CountOrParserErrors> {
        /**
         * SET_SESSION_PROPERTIES_FILTER admits the same types as SET_SESSION_PROPERTIES, except
         * that it has no protocol 16 tier, so C is served only from 18. Its request format is
         * fixed, but its response format changes at 18.
         */
        ServiceDefinition106() {
            super(106, "SET_SESSION_PROPERTIES_FILTER", null, "true");
        }

        @Override
        public Serialiser<SetSessionPropertiesFilterRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 18 and later: all client types except Python.
             */
            if (protocolVersion >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(SetSessionPropertiesFilterRequestSerialiser.class);
            }

            // Example: C at 17 fails the 18 test, misses this switch and the next, and gets null;
            // JAVASCRIPT_BROWSER at 13 matches here.
            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(SetSessionPropertiesFilterRequestSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: Java and Android only.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(SetSessionPropertiesFilterRequestSerialiser.class);

                default:
                    break;
                }
            }

            // Null below 12, for PYTHON at any protocol, and for IOS and C below 18.
            return null;
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 18 and later: all client types except Python.
             */
            if (protocolVersion >= 18 && clientType != ClientType.PYTHON) {
                // From 18 the response uses CountOrParserErrorsSerialiser, while below 18 the
                // served types get NullCountOrParserSerialiser instead. JAVA at 17 therefore
                // decodes with NullCountOrParserSerialiser and JAVA at 18 with
                // CountOrParserErrorsSerialiser, although its request serialiser does not change.
                return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
            }

            if (protocolVersion >= 13) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullCountOrParserSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 12: Java and Android only.
             */
            if (protocolVersion >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(NullCountOrParserSerialiser.class);

                default:
                    break;
                }
            }

            return null;
        }
    }

    /**
     * Adds a topic.
     */
    private static final class ServiceDefinition112 extends ServiceDefinitionImpl<TopicAddRequest, TopicControl.AddTopicResult> {
        /**
         * TOPIC_ADD moves from the protocol 12 request format to the protocol 14 format, at 14 for
         * most types and at 16 for JAVASCRIPT_BROWSER. PYTHON is served only from 20. The
         * AddTopicResult response has one serialiser.
         */
        ServiceDefinition112() {
            super(112, "TOPIC_ADD", null, "true");
        }

        @Override
        public Serialiser<TopicAddRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {

            /*
             * Protocol version 20 and later: all client types.
             */
            if (protocolVersion >= 20) {
                // The 20 test ignores the type, so PYTHON at 20 gets the protocol 14 serialiser;
                // PYTHON at 19 fails every test and gets null.
                return serialisers.getInstance(Protocol14TopicAddRequestSerialiser.class);
            }

            /*
             * Protocol version 16 and later: all client types except Python.
             */
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol14TopicAddRequestSerialiser.class);
            }

            // At 14 and 15, the listed types other than JAVASCRIPT_BROWSER get the protocol 14
            // format. A non-Python type listed in no case, such as INTERNAL, breaks out and is
            // caught by the 13 test below, getting the protocol 12 serialiser.
            if (protocolVersion >= 14) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case C:
                    return serialisers.getInstance(Protocol14TopicAddRequestSerialiser.class);

                case JAVASCRIPT_BROWSER:
                    // JavaScript keeps the protocol 12 serialiser at this version
                    return serialisers.getInstance(Protocol12TopicAddRequestSerialiser.class);

                default:
                    break;
                }
            }

            /*
             * Protocol version 13 and later: all client types except Python.
             */
            if (protocolVersion >= 13 && clientType != ClientType.PYTHON) {
                // Any non-Python type at 13, and any unlisted non-Python type at 14 and 15, gets
                // the protocol 12 serialiser. Below 13 nothing is served.
                return serialisers.getInstance(Protocol12TopicAddRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<TopicControl.AddTopicResult> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // The response tests follow the request's outer bounds, 20 for any type and 13 for
            // non-Python types, so the response is offered exactly where some request format is.
            // The result format does not vary with the request format chosen at 14 or 16.
            if (protocol >= 20) {
                return serialisers.getInstance(
                        AddTopicResultSerialiser.class
                        );
            } else if (protocol >= 13 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        AddTopicResultSerialiser.class
                        );
            } else {
                return null;
            }
        }
    }

    /**
     * ACQUIRE_SESSION_LOCK widens its type list in four steps: JAVA and ANDROID from 14; DOTNET,
     * JAVASCRIPT_BROWSER and C from 15; every non-Python type from 16, which adds IOS; every type
     * from 25, which adds PYTHON. The tests form a single else-if chain, so at most one branch
     * body runs.
     */
    private static final class ServiceDefinition114
            extends ServiceDefinitionImpl<SessionLockRequest, SessionLockAcquisition> {
        ServiceDefinition114() {
            super(114, "ACQUIRE_SESSION_LOCK", null, "true");
        }

        @Override
        public Serialiser<SessionLockRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // Trace for PYTHON at 20: the 25 test fails, the 16 test fails on the type, and the 15
            // test passes and enters its switch, which omits PYTHON. The chain then ends and null
            // is returned. The 14 branch is not tried once a higher test has passed.
            if (protocol >= 25) {
                return serialisers.getInstance(
                        SessionLockRequestSerialiser.class
                );
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        SessionLockRequestSerialiser.class
                );
            } else if (protocol >= 15) {
                // IOS at 15 enters this switch, matches nothing and gets null; IOS at 16 is served
                // by the branch above.
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(
                                SessionLockRequestSerialiser.class
                        );
                    default:
                        break;
                }
            } else if (protocol >= 14) {
                switch (client) {
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                SessionLockRequestSerialiser.class
                        );
                    default:
                        break;
                }
            }

            // Null below 14, and for types the switch at their protocol does not list.
            return null;
        }

        @Override
        public Serialiser<SessionLockAcquisition> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // The response chain is the request chain with SessionLockAcquisitionSerialiser, so
            // the acquisition result can be decoded for exactly the pairs that can send the
            // request.
            if (protocol >= 25) {
                return serialisers.getInstance(
                        SessionLockAcquisitionSerialiser.class
                );
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        SessionLockAcquisitionSerialiser.class
                );
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(
                                SessionLockAcquisitionSerialiser.class
                                );
                    default:
                        break;
                }
            } else if (protocol >= 14) {
                switch (client) {
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                SessionLockAcquisitionSerialiser.class
                                );
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * CANCEL_ACQUIRE_SESSION_LOCK uses separate if blocks rather than a chain; each is a switch
     * that returns or breaks on to the next block. The types listed are JAVA and ANDROID from 14,
     * DOTNET from 15, IOS from 16 and PYTHON from 25. No block lists JAVASCRIPT_BROWSER or C, so
     * those types get null at any protocol.
     */
    private static final class ServiceDefinition115
        extends ServiceDefinitionImpl<SessionLockRequestCancellation, Void> {

        ServiceDefinition115() {
            super(115, "CANCEL_ACQUIRE_SESSION_LOCK", null, "true");
        }

        @Override
        public Serialiser<SessionLockRequestCancellation> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // Trace for IOS at 15: the 25 and 16 blocks are skipped by their protocol tests, and
            // the 15 and 14 switches both omit IOS, giving null. PYTHON at 25 matches in the first
            // switch; at 24 it is listed nowhere.
            if (protocol >= 25) {
                switch (client) {
                    case DOTNET:
                    case IOS:
                    case JAVA:
                    case ANDROID:
                    case PYTHON:
                        return serialisers.getInstance(
                                SessionLockRequestCancellationSerialiser.class);
                    default:
                        break;
                }
            }

            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case IOS:
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                SessionLockRequestCancellationSerialiser.class);
                    default:
                        break;
                }
            }

            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                SessionLockRequestCancellationSerialiser.class);
                    default:
                        break;
                }
            }

            if (protocol >= 14) {
                switch (client) {
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                SessionLockRequestCancellationSerialiser.class);
                    default:
                        break;
                }
            }

            // Null below 14, and for any type absent from every switch it reaches.
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // NullSerialiser under the same four blocks and type lists.
            if (protocol >= 25) {
                switch (client) {
                    case DOTNET:
                    case IOS:
                    case JAVA:
                    case ANDROID:
                    case PYTHON:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }

            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case IOS:
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }

            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }

            if (protocol >= 14) {
                switch (client) {
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }

            return null;
        }
    }

    /**
     * RELEASE_SESSION_LOCK takes the SessionLockAcquisition type that ACQUIRE_SESSION_LOCK
     * returns, with the same serialiser and the same else-if chain of protocol and type tests as
     * that definition, and answers with a Boolean.
     */
    private static final class ServiceDefinition116
        extends ServiceDefinitionImpl<SessionLockAcquisition, Boolean> {

        ServiceDefinition116() {
            super(116, "RELEASE_SESSION_LOCK", null, "false");
        }

        @Override
        public Serialiser<SessionLockAcquisition> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // Example: C at 15 gets the serialiser, while C at 14 enters the last switch, which
            // lists only JAVA and ANDROID, and gets null.
            if (protocol >= 25) {
                return serialisers.getInstance(
                        SessionLockAcquisitionSerialiser.class
                        );
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        SessionLockAcquisitionSerialiser.class
                        );
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(
                                SessionLockAcquisitionSerialiser.class
                                );
                    default:
                        break;
                }
            } else if (protocol >= 14) {
                switch (client) {
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                SessionLockAcquisitionSerialiser.class
                        );
                    default:
                        break;
                }
            }
            // Null below 14, and for types a reached switch omits; PYTHON gets null until 25.
            return null;
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // BooleanSerialiser under the same chain, so request and response are offered
            // together.
            if (protocol >= 25) {
                return serialisers.getInstance(
                        BooleanSerialiser.class
                );
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        BooleanSerialiser.class
                );
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(
                                BooleanSerialiser.class
                                );
                    default:
                        break;
                }
            } else if (protocol >= 14) {
                switch (client) {
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                BooleanSerialiser.class
                        );
                    default:
                        break;
                }
            }

            return null;
        }
    }

    /**
     * FETCH_QUERY has the most tiers here, and its request and response formats change at
     * different protocols. From 28 the formats split by type: DOTNET, JAVA, ANDROID and
     * JAVASCRIPT_BROWSER get the protocol 28 serialisers, while IOS, C and PYTHON keep the
     * protocol 18 request format and the base result serialiser.
     */
    private static final class ServiceDefinition117
            extends ServiceDefinitionImpl<FetchQuery, FetchQueryResult> {
        ServiceDefinition117() {
            super(117, "FETCH_QUERY", null, "false");
        }

        @Override
        public Serialiser<FetchQuery> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // This first block is an if and else-if chain ending at the 17 test. A type listed in
            // no case of the 28 switch leaves the switch without returning, the chain's other
            // branches are not tried, and control continues to the separate 16 and 15 tests
            // further down.
            if (protocol >= 28) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol28FetchQuerySerialiser.class);
                    case IOS:
                    case C:
                    case PYTHON:
                        return serialisers.getInstance(Protocol18FetchQuerySerialiser.class);
                    default:
                        break;
                }
            } else if (protocol >= 18) {
                // From 18 to 27 every type, PYTHON and a null type included, gets the protocol 18
                // request serialiser without any type check.
                return serialisers.getInstance(Protocol18FetchQuerySerialiser.class);
            } else if (protocol >= 17 && client != ClientType.PYTHON) {
                // At exactly 17, any non-Python type gets the protocol 17 format. PYTHON at 17
                // fails here, then misses the 16 switch and the 15 test, and gets null.
                return serialisers.getInstance(Protocol17FetchQuerySerialiser.class);
            }

            // Reached at protocol 16 or 15, at 17 only by PYTHON, and at 28 or above by types the
            // first switch did not list. At 16, five of the listed types get the protocol 16
            // format while IOS stays on the protocol 15 format: JAVA at 16 gets
            // Protocol16FetchQuerySerialiser and IOS at 16 gets Protocol15FetchQuerySerialiser.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol16FetchQuerySerialiser.class);
                    case IOS:
                        return serialisers.getInstance(Protocol15FetchQuerySerialiser.class);
                    default:
                        break;
                }
            }
            // This last tier gives the protocol 15 format to every non-Python type that reaches
            // it, which covers protocol 15 and non-Python types unlisted in the 16 switch. Below
            // 15 nothing is served.
            if (protocol >= 15 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol15FetchQuerySerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<FetchQueryResult> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // Traces: JAVA at 28 gets the protocol 28 result serialiser; IOS at 28 gets
            // FetchQueryResultSerialiser; any type at 18 to 27 gets FetchQueryResultSerialiser;
            // JAVA at 15 to 17 does too; PYTHON below 18 gets null. Unlike the request method,
            // nothing follows this chain, so a type unlisted at 28 gets null.
            if (protocol >= 28) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol28FetchQueryResultSerialiser.class);
                    case IOS:
                    case C:
                    case PYTHON:
                        return serialisers.getInstance(FetchQueryResultSerialiser.class);
                    default:
                        break;
                }
            } else if (protocol >= 18) {
                return serialisers.getInstance(FetchQueryResultSerialiser.class);
            } else if (protocol >= 15 && client != ClientType.PYTHON)  {
                return serialisers.getInstance(FetchQueryResultSerialiser.class);
            }
            return null;
        }
    }

    /**
     * SET_TOPIC keeps one Void response while its request moves to the protocol 26 format at 26
     * and the protocol 27 format at 27, for non-Python types only. PYTHON is served from 22 with
     * the base format and never gets the newer ones.
     */
    private static final class ServiceDefinition118
            extends ServiceDefinitionImpl<SetTopicRequest, Void> {

        ServiceDefinition118() {
            super(118, "SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<SetTopicRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // Traces: JAVA at 27 gets the protocol 27 serialiser, at 26 the protocol 26 one, and
            // at 16 to 25 the base SetTopicRequestSerialiser. PYTHON at 27 fails the first two
            // tests on its type and gets the base serialiser from the 22 test. IOS at 15 reaches
            // the switch, is not listed and gets null; at 16 it is served.
            if (protocol >= 27 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        Protocol27SetTopicRequestSerialiser.class);
            } else if (protocol >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        Protocol26SetTopicRequestSerialiser.class);
            } else if (protocol >= 22) {
                return serialisers.getInstance(SetTopicRequestSerialiser.class);
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(SetTopicRequestSerialiser.class);
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(SetTopicRequestSerialiser.class);
                    default:
                        break;
                }
            }

            // Reached below 15, or at 15 by a type the switch omits, including PYTHON below 22.
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // The response has no 27 tier because its NullSerialiser is the same at every tier;
            // the 26 test returns what the 22 and 16 tests would. The tests mirror the request's
            // bounds, so both sides are offered together.
            if (protocol >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            } else if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }

            return null;
        }
    }

    /**
     * AUTHENTICATOR_REGISTRATION starts at 15 with DOTNET, JAVA, ANDROID and C and adds
     * JAVASCRIPT_BROWSER at 16. IOS and PYTHON are never listed, so they get null at every
     * protocol.
     */
    private static final class ServiceDefinition119
    extends ServiceDefinitionImpl<AuthenticatorRegistrationRequest, Void> {
        ServiceDefinition119() {
            super(119, "AUTHENTICATOR_REGISTRATION", null, "true");
        }

        @Override
        public Serialiser<AuthenticatorRegistrationRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // Example: JAVASCRIPT_BROWSER at 15 skips the 16 block and is omitted from the 15
            // switch, so it gets null; at 16 it is served.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers
                            .getInstance(AuthenticatorRegistrationRequestSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers
                            .getInstance(AuthenticatorRegistrationRequestSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // The same lists and floors, returning NullSerialiser.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * AUTHENTICATOR offers the request and its AuthenticatorResponse reply to exactly the types
     * and protocols of AUTHENTICATOR_REGISTRATION: four types from 15, and JAVASCRIPT_BROWSER as
     * well from 16.
     */
    private static final class ServiceDefinition120
    extends ServiceDefinitionImpl<AuthenticatorRequest, AuthenticatorResponse>  {
        ServiceDefinition120() {
            super(120, "AUTHENTICATOR", null, "false");
        }

        @Override
        public Serialiser<AuthenticatorRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // A null clientType at 15 or above throws at the first switch it reaches; below 15
            // null is returned without reading the type.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(AuthenticatorRequestSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(AuthenticatorRequestSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<AuthenticatorResponse> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // The same two tiers give AuthenticatorResponseSerialiser, so the reply can be decoded
            // wherever the request can be sent.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(AuthenticatorResponseSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(AuthenticatorResponseSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * AUTHENTICATOR_DEREGISTRATION repeats the same gates, with the registration parameters as its
     * request.
     */
    private static final class ServiceDefinition121
    extends ServiceDefinitionImpl<AuthenticatorRegistrationParameters, Void> {
        ServiceDefinition121() {
            super(121, "AUTHENTICATOR_DEREGISTRATION", null, "true");
        }

        @Override
        public Serialiser<AuthenticatorRegistrationParameters> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // JAVASCRIPT_BROWSER is admitted only from 16; IOS and PYTHON at no protocol.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(AuthenticatorRegistrationParametersSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(AuthenticatorRegistrationParametersSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // NullSerialiser under the same two switches.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * ADD_AND_SET_TOPIC has request tiers like SET_TOPIC's: the protocol 27 and 26 formats for
     * non-Python types, and the base AddAndSetTopicRequestSerialiser for any type from 20, for
     * non-Python types from 16, and for the five listed types at 15.
     */
    private static final class ServiceDefinition122
            extends ServiceDefinitionImpl<AddAndSetTopicRequest, TopicControl.AddTopicResult> {

        ServiceDefinition122() {
            super(122, "ADD_AND_SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<AddAndSetTopicRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // Traces: PYTHON at 27 fails the first two tests and gets the base serialiser from the
            // 20 test; PYTHON at 19 reaches the 15 switch, is not listed, and gets null. IOS at 15
            // also gets null, and at 16 it gets the base serialiser.
            if (protocol >= 27 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        Protocol27AddAndSetTopicRequestSerialiser.class);
            } else if (protocol >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        Protocol26AddAndSetTopicRequestSerialiser.class);
            } else if (protocol >= 20) {
                return serialisers.getInstance(
                        AddAndSetTopicRequestSerialiser.class);
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        AddAndSetTopicRequestSerialiser.class);
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(
                                AddAndSetTopicRequestSerialiser.class);
                    default:
                        break;
                }
            } else {
                // The else branch handles protocol 14 and below. A type unlisted in the 15 switch
                // instead breaks out of the chain and reaches the null below.
                return null;
            }

            return null;
        }

        @Override
        public Serialiser<TopicControl.AddTopicResult> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The 26 test returns the same serialiser as the 20 test. Together with the 16 test
            // and the 15 switch, which has no default, the response is offered for exactly the
            // request's pairs; a type not listed in the 15 switch leaves it and gets null.
            if (protocol >= 26 && type != ClientType.PYTHON) {
                return serialisers.getInstance(AddTopicResultSerialiser.class);
            }
            if (protocol >= 20) {
                return serialisers.getInstance(AddTopicResultSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(AddTopicResultSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(AddTopicResultSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * CHANGE_AUTHORISATION_ROLES follows the authenticator pattern: DOTNET, JAVA, ANDROID and C
     * from 15, JAVASCRIPT_BROWSER from 16, and IOS, PYTHON and any other type at no protocol.
     */
    private static final class ServiceDefinition123 extends ServiceDefinitionImpl<ChangeAuthorisationRolesRequest, Void> {
        ServiceDefinition123() {
            super(123, "CHANGE_AUTHORISATION_ROLES", null, "true");
        }

        @Override
        public Serialiser<ChangeAuthorisationRolesRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // These switches have no default; an enum value with no case simply leaves the switch,
            // and the next test runs.
            if (protocol >= 16) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(ChangeAuthorisationRolesRequestSerialiser.class);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(ChangeAuthorisationRolesRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // NullSerialiser under the same two switches.
            if (protocol >= 16) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * A by-filter variant with the same gates as CHANGE_AUTHORISATION_ROLES. Its response uses
     * CountOrParserErrorsSerialiser, not the CountOrParserErrorsSerialiser2 that FILTER_SUBSCRIBE
     * uses.
     */
    private static final class ServiceDefinition124 extends ServiceDefinitionImpl<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors> {
        ServiceDefinition124() {
            super(124, "CHANGE_AUTHORISATION_ROLES_FILTER", null, "true");
        }

        @Override
        public Serialiser<ChangeAuthorisationRolesFilterRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // JAVASCRIPT_BROWSER at 15 gets null here and at 16 the serialiser.
            if (protocol >= 16) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(ChangeAuthorisationRolesFilterRequestSerialiser.class);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(ChangeAuthorisationRolesFilterRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The response has the same two tiers as the request, so both sides are offered
            // together.
            if (protocol >= 16) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * CREATE_UPDATE_STREAM changes its request format at 26 and 27 and its response format at 19,
     * for non-Python types. At 15 the five listed types are served. PYTHON is never served on
     * either side.
     */
    private static final class ServiceDefinition125 extends ServiceDefinitionImpl<CreateUpdateStreamRequest, CreateUpdateStreamResponse> {
        ServiceDefinition125() {
            super(125, "CREATE_UPDATE_STREAM", null, "true");
        }

        @Override
        public Serialiser<CreateUpdateStreamRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: JAVA at 27 sends with the protocol 27 serialiser and decodes its reply with
            // the protocol 19 one, while JAVA at 18 uses the base request serialiser and the
            // protocol 15 response serialiser. IOS at 15 is not listed and gets null; at 16 it
            // passes the non-Python test.
            if (protocol >= 27 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27CreateUpdateStreamRequestSerialiser.class);
            }
            if (protocol >= 26 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26CreateUpdateStreamRequestSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(CreateUpdateStreamRequestSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(CreateUpdateStreamRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<CreateUpdateStreamResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The response boundary at 19 is independent of the request boundaries at 26 and 27,
            // so a client between 19 and 25 pairs the base request format with the protocol 19
            // response format.
            if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol19CreateUpdateStreamResponseSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * CREATE_UPDATE_STREAM_AND_SET has the same tiers as CREATE_UPDATE_STREAM, its own request
     * serialisers, and the same two response serialisers.
     */
    private static final class ServiceDefinition126 extends ServiceDefinitionImpl<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> {
        ServiceDefinition126() {
            super(126, "CREATE_UPDATE_STREAM_AND_SET", null, "true");
        }

        @Override
        public Serialiser<CreateUpdateStreamAndSetRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // JAVA at 26 gets the protocol 26 format and at 16 to 25 the base format; PYTHON gets
            // null at every protocol.
            if (protocol >= 27 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27CreateUpdateStreamAndSetRequestSerialiser.class);
            }
            if (protocol >= 26 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26CreateUpdateStreamAndSetRequestSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(CreateUpdateStreamAndSetRequestSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(CreateUpdateStreamAndSetRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<CreateUpdateStreamResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The protocol 19 and protocol 15 response serialisers are shared with
            // CREATE_UPDATE_STREAM, which returns the same response type.
            if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol19CreateUpdateStreamResponseSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * CHECK_UPDATE_STREAM sends only an UpdateStreamId, to non-Python types from 16 and to the
     * five listed types at 15, with one serialiser pair throughout.
     */
    private static final class ServiceDefinition127 extends ServiceDefinitionImpl<UpdateStreamId, Void> {
        ServiceDefinition127() {
            super(127, "CHECK_UPDATE_STREAM", null, "false");
        }

        @Override
        public Serialiser<UpdateStreamId> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // IOS becomes eligible at 16 through the non-Python test; at 15 it is not listed and
            // gets null.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(UpdateStreamIdSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(UpdateStreamIdSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // NullSerialiser under the same tests.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * STREAM_SET_TOPIC has the gates of CHECK_UPDATE_STREAM with UpdateStreamRequestSerialiser as
     * its request serialiser.
     */
    private static final class ServiceDefinition128 extends ServiceDefinitionImpl<UpdateStreamRequest, Void> {
        ServiceDefinition128() {
            super(128, "STREAM_SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<UpdateStreamRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // PYTHON fails the 16 test and is absent from the 15 switch, so it gets null at every
            // protocol.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(UpdateStreamRequestSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(UpdateStreamRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The same two tests, returning NullSerialiser.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * STREAM_APPLY_DELTA is the same as STREAM_SET_TOPIC test for test, down to the serialisers;
     * it differs only in ID 129 and name.
     */
    private static final class ServiceDefinition129 extends ServiceDefinitionImpl<UpdateStreamRequest, Void> {
        ServiceDefinition129() {
            super(129, "STREAM_APPLY_DELTA", null, "true");
        }

        @Override
        public Serialiser<UpdateStreamRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Non-Python types from 16, and the five listed types at 15.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(UpdateStreamRequestSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(UpdateStreamRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // NullSerialiser wherever the request is served.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * STREAM_ADD_TOPIC's tiers match CREATE_UPDATE_STREAM's: request formats change at 26 and 27
     * and response formats at 19, non-Python types are served from 16, the five listed types at
     * 15, and PYTHON at no protocol.
     */
    private static final class ServiceDefinition130 extends ServiceDefinitionImpl<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> {
        ServiceDefinition130() {
            super(130, "STREAM_ADD_TOPIC", null, "true");
        }

        @Override
        public Serialiser<UpdateStreamAddTopicRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: ANDROID at 27 gets the protocol 27 request serialiser, at 26 the protocol
            // 26 one, and at 16 to 25 UpdateStreamAddTopicRequestSerialiser.
            if (protocol >= 27 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27UpdateStreamAddTopicRequestSerialiser.class);
            }
            if (protocol >= 26 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26UpdateStreamAddTopicRequestSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(UpdateStreamAddTopicRequestSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(UpdateStreamAddTopicRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<UpdateStreamAddTopicResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: JAVA at 19 or later decodes with the protocol 19 serialiser, and at 15 to
            // 18 with the protocol 15 one.
            if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol19UpdateStreamAddTopicResponseSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * STREAM_ADD_AND_SET_TOPIC reuses the AddAndSetTopicRequest serialisers of ADD_AND_SET_TOPIC
     * but has no tier that ignores the type, so PYTHON gets null here at every protocol. Its
     * response uses the update stream add topic serialisers.
     */
    private static final class ServiceDefinition131 extends ServiceDefinitionImpl<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> {
        ServiceDefinition131() {
            super(131, "STREAM_ADD_AND_SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<AddAndSetTopicRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Traces: JAVA at 27 gets the protocol 27 serialiser and JAVA at 20 the base one;
            // PYTHON at 27 fails the three non-Python tests and is absent from the 15 switch.
            if (protocol >= 27 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27AddAndSetTopicRequestSerialiser.class);
            }
            if (protocol >= 26 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26AddAndSetTopicRequestSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(AddAndSetTopicRequestSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(AddAndSetTopicRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<UpdateStreamAddTopicResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The response format changes at 19, so JAVA at 19 to 25 pairs the base request format
            // with the protocol 19 response serialiser.
            if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol19UpdateStreamAddTopicResponseSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * FETCH_LOG_ENTRIES is served to JAVA, ANDROID and JAVASCRIPT_BROWSER only, from 15. The
     * request format is fixed, and the response moves to the protocol 18 format at 18.
     */
    private static final class ServiceDefinition132 extends ServiceDefinitionImpl<LogEntriesRequest, LogEntriesResponse> {
        ServiceDefinition132() {
            super(132, "FETCH_LOG_ENTRIES", null, "false");
        }

        @Override
        public Serialiser<LogEntriesRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // There is no default here; other types leave the switch and get null.
            if (protocol >= 15) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(LogEntriesRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<LogEntriesResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: JAVA at 18 gets the protocol 18 response serialiser and at 17 the protocol
            // 15 one, while C gets null at every protocol.
            if (protocol >= 18) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol18LogEntriesResponseSerialiser.class);
                    default:
                }
            }
            if (protocol >= 15) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol15LogEntriesResponseSerialiser.class);
                    default:
                }
            }
            return null;
        }
    }

    /**
     * PUT_SESSION_METRIC_COLLECTOR is limited to ANDROID, JAVA and JAVASCRIPT_BROWSER from 16 to
     * 21, then opens to every type at 22; the request format changes again at 24.
     */
    private static final class ServiceDefinition135 extends ServiceDefinitionImpl<Metrics.SessionMetricCollector, ErrorReportList> {
        ServiceDefinition135(){
            super(135, "PUT_SESSION_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<Metrics.SessionMetricCollector> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Traces: any type at 24 gets SessionMetricCollectorSerialiser; any type at 22 or 23
            // gets the protocol 16 serialiser; JAVA at 16 to 21 gets the protocol 16 serialiser
            // too; C at 21 gets null.
            if (protocol >= 24) {
                return serialisers.getInstance(SessionMetricCollectorSerialiser.class);
            }
            if (protocol >= 22) {
                return serialisers.getInstance(Protocol16SessionMetricCollectorSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol16SessionMetricCollectorSerialiser.class);
                    default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<ErrorReportList> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The ErrorReportList response has one format. Its floors, 22 for any type and 16 for
            // the three listed types, equal the request's, so both sides are offered together.
            if (protocol >= 22) {
                return serialisers.getInstance(ErrorReportListSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(ErrorReportListSerialiser.class);
                    default:
                }
            }
            return null;
        }
    }

    /**
     * REMOVE_SESSION_METRIC_COLLECTOR names the collector by a String. Its gates are those of PUT:
     * any type from 22, and the three listed types from 16.
     */
    private static final class ServiceDefinition136 extends ServiceDefinitionImpl<String, Void> {
        ServiceDefinition136(){
            super(136, "REMOVE_SESSION_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: DOTNET at 22 gets StringSerialiser, while DOTNET at 21 is not listed and
            // gets null.
            if (protocol >= 22) {
                return serialisers.getInstance(StringSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(StringSerialiser.class);
                    default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // NullSerialiser under the same two gates.
            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                }
            }
            return null;
        }
    }

    /**
     * LIST_SESSION_METRIC_COLLECTORS has a Void request under the same gates, while its list
     * response follows the collector format of PUT: the base list serialiser from 24 and the
     * protocol 16 list serialiser below that.
     */
    private static final class ServiceDefinition137 extends ServiceDefinitionImpl<Void, SessionMetricCollectorList> {
        ServiceDefinition137(){
            super(137, "LIST_SESSION_METRIC_COLLECTORS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Any type from 22; ANDROID, JAVA and JAVASCRIPT_BROWSER from 16.
            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<SessionMetricCollectorList> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Traces: any type at 24 gets SessionMetricCollectorListSerialiser; any type at 22 or
            // 23 the protocol 16 list serialiser; JAVA at 16 to 21 the protocol 16 one as well.
            if (protocol >= 24) {
                return serialisers.getInstance(SessionMetricCollectorListSerialiser.class);
            }
            if (protocol >= 22) {
                return serialisers.getInstance(Protocol16SessionMetricCollectorListSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol16SessionMetricCollectorListSerialiser.class);
                    default:
                }
            }
            return null;
        }
    }

    /**
     * CREATE_TOPIC_VIEW uses one test for both sides: protocol 16 or later and not PYTHON.
     */
    private static final class ServiceDefinition138 extends ServiceDefinitionImpl<NamedTopicViewSpecification, CreateTopicViewResult> {
        ServiceDefinition138() {
            super(138, "CREATE_TOPIC_VIEW", null, "true");
        }

        @Override
        public Serialiser<NamedTopicViewSpecification> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: C at 16 is served, C at 15 is not, and PYTHON is not served at any
            // protocol.
            if (protocol >= 16 && type!=ClientType.PYTHON) {
                return serialisers.getInstance(NamedTopicViewSpecificationSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<CreateTopicViewResult> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The same test, so the result serialiser is present exactly when the request
            // serialiser is.
            if (protocol >= 16 && type!=ClientType.PYTHON) {
                return serialisers.getInstance(CreateTopicViewResultSerialiser.class);
            }
            return null;
        }
    }

    /**
     * REMOVE_TOPIC_VIEW names the view by a String under the same single test as
     * CREATE_TOPIC_VIEW.
     */
    private static final class ServiceDefinition139 extends ServiceDefinitionImpl<String, Void> {
        ServiceDefinition139() {
            super(139, "REMOVE_TOPIC_VIEW", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Null below 16 and for PYTHON.
            if (protocol >= 16 && type!=ClientType.PYTHON) {
                return serialisers.getInstance(StringSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // NullSerialiser under the same test.
            if (protocol >= 16 && type!=ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * LIST_TOPIC_VIEWS has a Void request and the same single test.
     */
    private static final class ServiceDefinition141 extends ServiceDefinitionImpl<Void, ListTopicViewsResult> {
        ServiceDefinition141() {
            super(141, "LIST_TOPIC_VIEWS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Null below 16 and for PYTHON.
            if (protocol >= 16 && type!=ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<ListTopicViewsResult> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // ListTopicViewsResultSerialiser wherever the request is served.
            if (protocol >= 16 && type!=ClientType.PYTHON) {
                return serialisers.getInstance(ListTopicViewsResultSerialiser.class);
            }
            return null;
        }
    }

    /**
     * GET_SERVER_METRICS is served only to JAVA, ANDROID and JAVASCRIPT_BROWSER from 16, and no
     * higher tier widens that list.
     */
    private static final class ServiceDefinition142 extends ServiceDefinitionImpl<Void, ServerMetrics> {
        ServiceDefinition142() {
            super(142, "GET_SERVER_METRICS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // DOTNET, IOS, C and PYTHON reach the empty default and get null.
            if (protocol >= 16) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<ServerMetrics> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The same three types answer with ServerMetricsSerialiser.
            if (protocol >= 16) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(ServerMetricsSerialiser.class);
                    default:
                }
            }
            return null;
        }
    }

    /**
     * LIST_GLOBAL_PERMISSIONS serves every type except PYTHON from 16, with one serialiser on each
     * side.
     */
    private static final class ServiceDefinition143 extends ServiceDefinitionImpl<Void, GlobalPermissionsSet> {
        ServiceDefinition143() {
            super(143, "LIST_GLOBAL_PERMISSIONS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Null below 16 and for PYTHON.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<GlobalPermissionsSet> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The same test, giving GlobalPermissionsSetSerialiser.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(GlobalPermissionsSetSerialiser.class);
            }
            return null;
        }
    }

    /**
     * LIST_PATH_PERMISSIONS sends the path as a String from 16 to every non-Python type. The
     * response format moves to protocol 22 at 22 for five types, while C stays on the protocol 14
     * format.
     */
    private static final class ServiceDefinition144 extends ServiceDefinitionImpl<String, PathPermissionsSet> {
        ServiceDefinition144() {
            super(144, "LIST_PATH_PERMISSIONS", null, "false");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Null below 16 and for PYTHON at every protocol.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(StringSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<PathPermissionsSet> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Traces: JAVA at 22 gets the protocol 22 serialiser, C at 22 the protocol 14 one, and
            // JAVA at 21 the protocol 14 one. A non-Python type listed in no case at 22, such as
            // INTERNAL, breaks out and gets the protocol 14 serialiser from the test below; PYTHON
            // at 22 falls through both and gets null.
            if (protocol >= 22) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case IOS:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol22PathPermissionsSetSerialiser.class);
                    case C:
                        return serialisers.getInstance(Protocol14PathPermissionsSetSerialiser.class);
                    default:
                }
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol14PathPermissionsSetSerialiser.class);
            }
            return null;
        }
    }

    /**
     * GET_MEASURED_ENTITY_CLASS_METRICS is served to ANDROID, JAVA and JAVASCRIPT_BROWSER from 16.
     * The request format changes at 21, but the response format does not.
     */
    private static final class ServiceDefinition145 extends ServiceDefinitionImpl<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics> {
        ServiceDefinition145() {
            super(145, "GET_MEASURED_ENTITY_CLASS_METRICS", null, "false");
        }

        @Override
        public Serialiser<MeasuredEntityClassMetricsRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: JAVA at 21 gets the protocol 21 request serialiser and JAVA at 16 to 20 the
            // protocol 16 one; DOTNET gets null at every protocol.
            if (protocol >= 21) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol21MeasuredEntityClassMetricsRequestSerialiser.class);
                    default:
                }
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol16MeasuredEntityClassMetricsRequestSerialiser.class);
                    default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<MeasuredEntityClassMetrics> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // A single response tier covers both request formats.
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(MeasuredEntityClassMetricsSerialiser.class);
                    default:
                }
            }
            return null;
        }
    }

    /**
     * PUT_TOPIC_METRIC_COLLECTOR's request format changes at 22, 24 and 25 and is open to every
     * type from 22. From 16 to 21 only ANDROID, JAVA and JAVASCRIPT_BROWSER are served, with the
     * protocol 16 format.
     */
    private static final class ServiceDefinition146 extends ServiceDefinitionImpl<Metrics.TopicMetricCollector, Void> {
        ServiceDefinition146() {
            super(146, "PUT_TOPIC_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<Metrics.TopicMetricCollector> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Traces: any type at 25 gets TopicMetricCollectorSerialiser, at 24 the protocol 24
            // one, and at 22 or 23 the protocol 16 one; C at 20 gets null.
            if (protocol >= 25) {
                return serialisers.getInstance(TopicMetricCollectorSerialiser.class);
            }
            if (protocol >= 24) {
                return serialisers.getInstance(Protocol24TopicMetricCollectorSerialiser.class);
            }
            if (protocol >= 22) {
                return serialisers.getInstance(Protocol16TopicMetricCollectorSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol16TopicMetricCollectorSerialiser.class);
                    default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The Void response has one format, with the same floors as the request.
            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                }
            }
            return null;
        }
    }

    /**
     * REMOVE_TOPIC_METRIC_COLLECTOR names the collector by a String, with the gates of
     * REMOVE_SESSION_METRIC_COLLECTOR.
     */
    private static final class ServiceDefinition147 extends ServiceDefinitionImpl<String, Void> {
        ServiceDefinition147(){
            super(147, "REMOVE_TOPIC_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Any type from 22; the three listed types from 16.
            if (protocol >= 22) {
                return serialisers.getInstance(StringSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(StringSerialiser.class);
                    default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // NullSerialiser under the same gates.
            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                }
            }
            return null;
        }
    }

    /**
     * LIST_TOPIC_METRIC_COLLECTORS has a Void request, and its list response tracks the three
     * collector formats of PUT_TOPIC_METRIC_COLLECTOR.
     */
    private static final class ServiceDefinition148 extends ServiceDefinitionImpl<Void, TopicMetricCollectorList> {
        ServiceDefinition148(){
            super(148, "LIST_TOPIC_METRIC_COLLECTORS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Any type from 22, the three listed types from 16.
            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<TopicMetricCollectorList> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Traces: any type at 25 gets TopicMetricCollectorListSerialiser, at 24 the protocol
            // 24 list serialiser, and at 22 or 23 the protocol 16 one; JAVA at 16 to 21 also gets
            // the protocol 16 one.
            if (protocol >= 25) {
                return serialisers.getInstance(TopicMetricCollectorListSerialiser.class);
            }
            if (protocol >= 24) {
                return serialisers.getInstance(Protocol24TopicMetricCollectorListSerialiser.class);
            }
            if (protocol >= 22) {
                return serialisers.getInstance(Protocol16TopicMetricCollectorListSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol16TopicMetricCollectorListSerialiser.class);
                    default:
                }
            }
            return null;
        }
    }

    /**
     * Both serialisers change with protocol for JAVA, ANDROID and JAVASCRIPT_BROWSER clients, and
     * no other client type ever gets one.
     */
    private static final class ServiceDefinition149 extends ServiceDefinitionImpl<JmxFetchRequest, JmxFetchResponse> {
        ServiceDefinition149() {
            super(149, "FETCH_JMX_VALUES", null, "false");
        }

        @Override
        public Serialiser<JmxFetchRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: JAVA at 20 gets the protocol 20 request serialiser, and at 17 to 19 the
            // protocol 17 one; below 17 it gets null.
            if (protocol >= 20) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol20JmxFetchRequestSerialiser.class);
                    default:
                }
            }
            if (protocol >= 17) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol17JmxFetchRequestSerialiser.class);
                    default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<JmxFetchResponse> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // These switches have no default, so an unlisted type leaves each switch and, after
            // the 17 check, gets null. The tiers match the request's, giving protocol 20 and
            // protocol 17 response serialisers at the same boundaries.
            if (clientProtocol >= 20) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(Protocol20JmxFetchResponseSerialiser.class);
                }
            }

            if (clientProtocol >= 17) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(Protocol17JmxFetchResponseSerialiser.class);
                }
            }

            return null;
        }
    }

    /**
     * APPLY_JSON_PATCH changes its request format at 26 and 27, serving non-Python types from 17;
     * the Integer response keeps IntegerSerialiser from 17. PYTHON never gets a serialiser.
     */
    private static final class ServiceDefinition151
            extends ServiceDefinitionImpl<ApplyJSONPatchRequest, Integer> {
        ServiceDefinition151() {
            super(151, "APPLY_JSON_PATCH", null, "true");
        }

        @Override
        public Serialiser<ApplyJSONPatchRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // Traces: JAVA at 27 gets the protocol 27 serialiser, at 26 the protocol 26 one, and
            // at 17 to 25 ApplyJSONPatchRequestSerialiser; JAVA at 16 gets null.
            if (clientProtocol >= 27 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27ApplyJSONPatchRequestSerialiser.class);
            }

            if (clientProtocol >= 26 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26ApplyJSONPatchRequestSerialiser.class);
            }

            if (clientProtocol >= 17 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(ApplyJSONPatchRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Integer> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // One response format serves all three request formats.
            if (clientProtocol >= 17 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(IntegerSerialiser.class);
            }

            return null;
        }
    }

    /**
     * CREATE_REMOTE_SERVER changes its request and response formats together at 23 and 25, from 18
     * and for non-Python types only, so the definition and the result use serialisers of the same
     * protocol number.
     */
    private static final class ServiceDefinition157
            extends ServiceDefinitionImpl<RemoteServerDefinition, CreateRemoteServerResult> {
        ServiceDefinition157() {
            super(157, "CREATE_REMOTE_SERVER", null, "true");
        }

        @Override
        public Serialiser<RemoteServerDefinition> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // Traces: JAVA at 25 gets the protocol 25 serialiser, at 23 or 24 the protocol 23 one,
            // and at 18 to 22 the protocol 18 one; PYTHON gets null at every protocol.
            if (clientProtocol >= 25 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol25RemoteServerDefinitionSerialiser.class);
            }

            if (clientProtocol >= 23 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol23RemoteServerDefinitionSerialiser.class);
            }

            if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol18RemoteServerDefinitionSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<CreateRemoteServerResult> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // The same three thresholds as the request, choosing the matching result serialiser.
            if (clientProtocol >= 25 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol25CreateRemoteServerResultSerialiser.class);
            }

            if (clientProtocol >= 23 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol23CreateRemoteServerResultSerialiser.class);
            }

            if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol18CreateRemoteServerResultSerialiser.class);
            }

            return null;
        }
    }

    /**
     * REMOVE_REMOTE_SERVER sends a String name, with one test of 18 and non-Python on both sides.
     */
    private static final class ServiceDefinition158
            extends ServiceDefinitionImpl<String, Void> {
        ServiceDefinition158() {
            super(158, "REMOVE_REMOTE_SERVER", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // Null below 18 and for PYTHON.
            if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(StringSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // NullSerialiser under the same test.
            if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }
    }

    /**
     * REPLACE_LICENCE sends raw IBytes and is offered only to JAVA, ANDROID and
     * JAVASCRIPT_BROWSER, from 18.
     */
    private static final class ServiceDefinition159
            extends ServiceDefinitionImpl<IBytes, ReplaceLicenceResponse> {
        ServiceDefinition159() {
            super(159, "REPLACE_LICENCE", null, "true");
        }

        @Override
        public Serialiser<IBytes> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // There is no default, so other types, and any type below 18, get null.
            if (clientProtocol >= 18) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(IBytesSerialiser.class);
                }
            }

            return null;
        }

        @Override
        public Serialiser<ReplaceLicenceResponse> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // The same three types and floor, giving ReplaceLicenceResponseSerialiser.
            if (clientProtocol >= 18) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(ReplaceLicenceResponseSerialiser.class);
                }
            }

            return null;
        }
    }

    /**
     * CLOSE_CLIENT_FILTER sends the filter as a String and answers with
     * CountOrParserErrorsSerialiser, from 18, for non-Python types.
     */
    private static final class ServiceDefinition162
            extends ServiceDefinitionImpl<String, CountOrParserErrors> {
        ServiceDefinition162() {
            super(162, "CLOSE_CLIENT_FILTER", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // Null below 18 and for PYTHON.
            if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(StringSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // The same test, so both serialisers are present together.
            if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
            }

            return null;
        }
    }

    /**
     * SET_CLIENT_CONFLATION_FILTER has the single gate of CLOSE_CLIENT_FILTER and the same
     * response serialiser.
     */
    private static final class ServiceDefinition163
            extends ServiceDefinitionImpl<SetClientQueueConflationFilterRequest, CountOrParserErrors> {
        ServiceDefinition163() {
            super(163, "SET_CLIENT_CONFLATION_FILTER", null, "true");
        }

        @Override
        public Serialiser<SetClientQueueConflationFilterRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // Unlike SET_CLIENT_CONFLATION, this gate lets C and any other non-Python type in from
            // 18.
            if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(SetClientQueueConflationFilterRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // CountOrParserErrorsSerialiser under the same test.
            if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
            }

            return null;
        }
    }

    /**
     * LIST_REMOTE_SERVERS sends a Void request from 18; its result format steps at 23 and 25, as
     * CREATE_REMOTE_SERVER's does.
     */
    private static final class ServiceDefinition164
            extends ServiceDefinitionImpl<Void, ListRemoteServersResult> {
        ServiceDefinition164() {
            super(164, "LIST_REMOTE_SERVERS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // Null below 18 and for PYTHON.
            if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<ListRemoteServersResult> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // Traces: JAVA at 25 gets the protocol 25 list serialiser, at 23 or 24 the protocol 23
            // one, and at 18 to 22 the protocol 18 one.
            if (clientProtocol >= 25 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol25ListRemoteServersResultSerialiser.class);
            }

            if (clientProtocol >= 23 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol23ListRemoteServersResultSerialiser.class);
            }

            if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol18ListRemoteServersResultSerialiser.class);
            }

            return null;
        }
    }

    /**
     * CHECK_REMOTE_SERVER sends a String name and receives a CheckRemoteServerResult, from 18, for
     * non-Python types.
     */
    private static final class ServiceDefinition165
            extends ServiceDefinitionImpl<String, RemoteServers.CheckRemoteServerResult> {
        ServiceDefinition165() {
            super(165, "CHECK_REMOTE_SERVER", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // Null below 18 and for PYTHON.
            if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(StringSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<RemoteServers.CheckRemoteServerResult> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // A single response format at every supported protocol.
            if (clientProtocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(CheckRemoteServerResultSerialiser.class);
            }

            return null;
        }
    }

    /**
     * TIME_SERIES_TIMESTAMP_APPEND serves non-Python types from 19 and any type from 24. Its
     * response shares TimeSeriesUpdateResponseSerialiser with the other time series updates.
     */
    private static final class ServiceDefinition166
            extends ServiceDefinitionImpl<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata> {
        ServiceDefinition166() {
            super(166, "TIME_SERIES_TIMESTAMP_APPEND", null, "true");
        }

        @Override
        public Serialiser<TimeSeriesTimestampAppendRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // Example: PYTHON at 24 is served and PYTHON at 23 is not; JAVA is served from 19, and
            // a null type at 24 or above passes.
            if (clientProtocol >= 24) {
                return serialisers.getInstance(TimeSeriesTimestampAppendRequestSerialiser.class);
            }

            if (clientProtocol >= 19 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TimeSeriesTimestampAppendRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<TimeSeries.EventMetadata> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // The same two tests as the request.
            if (clientProtocol >= 24) {
                return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
            }

            if (clientProtocol >= 19 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
            }

            return null;
        }
    }

    /**
     * SESSION_FETCH serves JAVA and ANDROID from 20, and JAVASCRIPT_BROWSER as well from 21.
     */
    private static final class ServiceDefinition168
            extends ServiceDefinitionImpl<SessionFetchQuery, SessionFetchQueryResult> {
        ServiceDefinition168() {
            super(168, "SESSION_FETCH", null, "false");
        }

        @Override
        public Serialiser<SessionFetchQuery> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // Example: JAVASCRIPT_BROWSER at 20 skips the 21 block and is not listed in the 20
            // switch, so it gets null; JAVA at 20 is served.
            if (clientProtocol >= 21) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(SessionFetchQuerySerialiser.class);
                }
            }

            if (clientProtocol >= 20) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                        return serialisers.getInstance(SessionFetchQuerySerialiser.class);
                }
            }

            return null;
        }

        @Override
        public Serialiser<SessionFetchQueryResult> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // The response switches list the same types at the same floors as the request's.
            if (clientProtocol >= 21) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(SessionFetchQueryResultSerialiser.class);
                }
            }

            if (clientProtocol >= 20) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                        return serialisers.getInstance(SessionFetchQueryResultSerialiser.class);
                }
            }

            return null;
        }
    }

    /**
     * GATEWAY_CLIENT_REQUEST serves JAVA, ANDROID and JAVASCRIPT_BROWSER from 21, and its response
     * moves to the protocol 24 format at 24.
     */
    private static final class ServiceDefinition170
            extends ServiceDefinitionImpl<GatewayClientRequest, GatewayResponse> {
        ServiceDefinition170() {
            super(170, "GATEWAY_CLIENT_REQUEST", null, "false");
        }

        @Override
        public Serialiser<GatewayClientRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // There is no default and no other tier, so every other type gets null.
            if (clientProtocol >= 21) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(GatewayClientRequestSerialiser.class);
                }
            }

            return null;
        }

        @Override
        public Serialiser<GatewayResponse> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // Example: JAVA at 24 gets Protocol24GatewayResponseSerialiser and JAVA at 21 to 23
            // GatewayResponseSerialiser.
            if (clientProtocol >= 24) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(Protocol24GatewayResponseSerialiser.class);
                }
            }

            if (clientProtocol >= 21) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(GatewayResponseSerialiser.class);
                }
            }

            return null;
        }
    }

    /**
     * GATEWAY_REQUEST has the tiers of GATEWAY_CLIENT_REQUEST without JAVASCRIPT_BROWSER, so only
     * JAVA and ANDROID are served.
     */
    private static final class ServiceDefinition171
            extends ServiceDefinitionImpl<GatewayRequest, GatewayResponse> {
        ServiceDefinition171() {
            super(171, "GATEWAY_REQUEST", null, "false");
        }

        @Override
        public Serialiser<GatewayRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // JAVASCRIPT_BROWSER gets null here at every protocol.
            if (clientProtocol >= 21) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                        return serialisers.getInstance(GatewayRequestSerialiser.class);
                }
            }

            return null;
        }

        @Override
        public Serialiser<GatewayResponse> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // The response steps to the protocol 24 format at 24, as it does for definition 170.
            if (clientProtocol >= 24) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                        return serialisers.getInstance(Protocol24GatewayResponseSerialiser.class);
                }
            }

            if (clientProtocol >= 21) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                        return serialisers.getInstance(GatewayResponseSerialiser.class);
                }
            }

            return null;
        }
    }

    /**
     * REGISTER_GATEWAY_CLIENT serves JAVA, ANDROID and JAVASCRIPT_BROWSER from 21, with one
     * serialiser on each side.
     */
    private static final class ServiceDefinition173
            extends ServiceDefinitionImpl<GatewayClientKey, Void> {
        ServiceDefinition173() {
            super(173, "REGISTER_GATEWAY_CLIENT", null, "true");
        }

        @Override
        public Serialiser<GatewayClientKey> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // A null type at 21 or above throws at the switch.
            if (clientProtocol >= 21) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(GatewayClientKeySerialiser.class);
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // NullSerialiser for the same three types.
            if (clientProtocol >= 21) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }

            return null;
        }
    }

    /**
     * REMOVE_GATEWAY_CLIENT takes the same GatewayClientKey and serialiser as
     * REGISTER_GATEWAY_CLIENT, under the same gate.
     */
    private static final class ServiceDefinition174
            extends ServiceDefinitionImpl<GatewayClientKey, Void> {
        ServiceDefinition174() {
            super(174, "REMOVE_GATEWAY_CLIENT", null, "true");
        }

        @Override
        public Serialiser<GatewayClientKey> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // Other types, and any type below 21, get null.
            if (clientProtocol >= 21) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(GatewayClientKeySerialiser.class);
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int clientProtocol) {

            // NullSerialiser under the same switch.
            if (clientProtocol >= 21) {
                switch (clientType) {
                    case JAVA :
                    case ANDROID :
                    case JAVASCRIPT_BROWSER :
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }

            return null;
        }
    }

    /** Gateway client list service (service 175). */
    private static final class ServiceDefinition175
            extends ServiceDefinitionImpl<Void, GatewayClientList> {
        ServiceDefinition175() {
            super(175, "GET_GATEWAY_CLIENTS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // ANDROID, JAVA and JAVASCRIPT_BROWSER from 21; the empty default leads to null.
            if (protocol >= 21) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<GatewayClientList> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // The same three types answer with GatewayClientListSerialiser.
            if (protocol >= 21) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(GatewayClientListSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "PUT_BRANCH_MAPPING_TABLE" service. */
    private static final class ServiceDefinition176
        extends ServiceDefinitionImpl<SessionTrees.BranchMappingTable, Void> {

        /**
         * PUT_BRANCH_MAPPING_TABLE checks only the protocol. From 22 every client type, PYTHON and
         * INTERNAL included, gets BranchMappingTableSerialiser; the type argument is not read, so
         * a null type is accepted.
         */
        ServiceDefinition176() {
            super(
                176,
                "PUT_BRANCH_MAPPING_TABLE",
                null,
                "true");
        }

        @Override
        public Serialiser<SessionTrees.BranchMappingTable> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Example: C at 22 is served and C at 21 is not.
            if (protocol >= 22) {
                return serialisers.getInstance(BranchMappingTableSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // NullSerialiser under the same protocol-only test.
            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }
    }

    /** "GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS" service. */
    private static final class ServiceDefinition177
        extends ServiceDefinitionImpl<Void, SessionTreeBranchList> {

        /**
         * GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS also tests only the protocol, serving every type
         * from 22.
         */
        ServiceDefinition177() {
            super(
                177,
                "GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS",
                null,
                "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Null below 22, whatever the type.
            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<SessionTreeBranchList> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // SessionTreeBranchListSerialiser from 22.
            if (protocol >= 22) {
                return serialisers.getInstance(SessionTreeBranchListSerialiser.class);
            }

            return null;
        }
    }

    /** "GET_BRANCH_MAPPING_TABLE" service. */
    private static final class ServiceDefinition178
        extends ServiceDefinitionImpl<String, SessionTrees.BranchMappingTable> {

        /**
         * GET_BRANCH_MAPPING_TABLE names the table by a String and returns it with the same
         * BranchMappingTableSerialiser that PUT_BRANCH_MAPPING_TABLE sends it with, from 22 and
         * for any type.
         */
        ServiceDefinition178() {
            super(
                178,
                "GET_BRANCH_MAPPING_TABLE",
                null,
                "false");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Null below 22 only.
            if (protocol >= 22) {
                return serialisers.getInstance(StringSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<SessionTrees.BranchMappingTable> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // The response shares its serialiser with the PUT request.
            if (protocol >= 22) {
                return serialisers.getInstance(BranchMappingTableSerialiser.class);
            }

            return null;
        }
    }

    /** "MISSING_TOPIC_PROPAGATOR" service. */
    private static final class ServiceDefinition179
        extends ServiceDefinitionImpl<MissingTopicEvent, Void> {

        /**
         * Along with SECONDARY_ACCEPTOR_REGISTRATION, this is the only definition here whose
         * switches name INTERNAL.
         */
        ServiceDefinition179() {
            super(
                179,
                "MISSING_TOPIC_PROPAGATOR",
                null,
                "false");
        }

        /**
         * From protocol 23 Android, Java and INTERNAL (the server's own sessions of secondary remote
         * servers and fan-out links, which send it) are served. Browser JavaScript, which can fetch
         * the gateway client list of service 175, gets null here.
         */
        @Override
        public Serialiser<MissingTopicEvent> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // A null type at 23 or above throws at the switch; below 23 null is returned without
            // reading it.
            if (protocol >= 23) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case INTERNAL:
                        return serialisers.getInstance(MissingTopicEventSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Mirrors the request: only Android, Java and INTERNAL from protocol 23 get the empty reply.
            if (protocol >= 23) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case INTERNAL:
                        return serialisers.getInstance(NullSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "GATEWAY_REGISTRATION" service. */
    private static final class ServiceDefinition180
        extends ServiceDefinitionImpl<GatewayClient, GatewayRegistrationResponse> {

        /**
         * GATEWAY_REGISTRATION serves ANDROID and JAVA from 23, with one serialiser on each side.
         */
        ServiceDefinition180() {
            super(
                180,
                "GATEWAY_REGISTRATION",
                null,
                "true");
        }

        @Override
        public Serialiser<GatewayClient> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Every other type gets null at any protocol.
            if (protocol >= 23) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                        return serialisers.getInstance(GatewayClientSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<GatewayRegistrationResponse> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // GatewayRegistrationResponseSerialiser for the same two types.
            if (protocol >= 23) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                        return serialisers.getInstance(GatewayRegistrationResponseSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "GATEWAY_SAVE_CONFIGURATION" service. */
    private static final class ServiceDefinition181
        extends ServiceDefinitionImpl<GatewayClient, Void> {

        /**
         * GATEWAY_SAVE_CONFIGURATION takes the same GatewayClient and serialiser as
         * GATEWAY_REGISTRATION but answers with Void.
         */
        ServiceDefinition181() {
            super(
                181,
                "GATEWAY_SAVE_CONFIGURATION",
                null,
                "true");
        }

        @Override
        public Serialiser<GatewayClient> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // ANDROID and JAVA from 23.
            if (protocol >= 23) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                        return serialisers.getInstance(GatewayClientSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // NullSerialiser for the same two types.
            if (protocol >= 23) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                        return serialisers.getInstance(NullSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "GET_TOPIC_VIEW" service. */
    private static final class ServiceDefinition182
        extends ServiceDefinitionImpl<String, GetTopicViewResult> {

        /**
         * GET_TOPIC_VIEW sends a String view name from 24 and returns a GetTopicViewResult.
         */
        ServiceDefinition182() {
            super(
                182,
                "GET_TOPIC_VIEW",
                null,
                "false");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {
            // Not offered to Python clients
            if (protocol >= 24 && type != ClientType.PYTHON) {
                return serialisers.getInstance(StringSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<GetTopicViewResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {
            // Not offered to Python clients
            if (protocol >= 24 && type != ClientType.PYTHON) {
                return serialisers.getInstance(GetTopicViewResultSerialiser.class);
            }

            return null;
        }
    }

    /** "GATEWAY_VALIDATION" service. */
    private static final class ServiceDefinition183
        extends ServiceDefinitionImpl<GatewayValidationRequest, Gateway.GatewayValidationResponse> {

        /**
         * GATEWAY_VALIDATION serves ANDROID and JAVA from 24.
         */
        ServiceDefinition183() {
            super(
                183,
                "GATEWAY_VALIDATION",
                null,
                "true");
        }

        @Override
        public Serialiser<GatewayValidationRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Other types reach the empty default and get null.
            if (protocol >= 24) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                        return serialisers.getInstance(GatewayValidationRequestSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<Gateway.GatewayValidationResponse> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // GatewayValidationResponseSerialiser for the same two types.
            if (protocol >= 24) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                        return serialisers.getInstance(GatewayValidationResponseSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "SECONDARY_ACCEPTOR_REGISTRATION" service. */
    private static final class ServiceDefinition184
        extends ServiceDefinitionImpl<SecondaryAcceptorRegistration, Void> {

        ServiceDefinition184() {
            super(
                184,
                "SECONDARY_ACCEPTOR_REGISTRATION",
                null,
                "false");
        }

        @Override
        public Serialiser<SecondaryAcceptorRegistration> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Floor 25 with Android and Java, and INTERNAL: the server reads the request of a
            // secondary acceptor's reverse session by that type. Every other type gets null.
            if (protocol >= 25) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case INTERNAL:
                        return serialisers.getInstance(SecondaryAcceptorRegistrationSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // The response types and floor repeat the request's, INTERNAL included.
            if (protocol >= 25) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case INTERNAL:
                        return serialisers.getInstance(NullSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "GET_GATEWAY_CLIENT_DETAIL_LIST" service. */
    private static final class ServiceDefinition185
        extends ServiceDefinitionImpl<GatewayClientDetailListRequest, GatewayClientDetailList> {

        /**
         * GET_GATEWAY_CLIENT_DETAIL_LIST serves ANDROID, JAVA and JAVASCRIPT_BROWSER from 26.
         */
        ServiceDefinition185() {
            super(
                185,
                "GET_GATEWAY_CLIENT_DETAIL_LIST",
                null,
                "false");
        }

        @Override
        public Serialiser<GatewayClientDetailListRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Other types, and any type below 26, get null.
            if (protocol >= 26) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(GatewayClientDetailListRequestSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<GatewayClientDetailList> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // GatewayClientDetailListSerialiser for the same three types.
            if (protocol >= 26) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(GatewayClientDetailListSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "GET_METRICS" service. */
    private static final class ServiceDefinition186
        extends ServiceDefinitionImpl<SerializableMetricsRequest, MetricsResultImpl> {

        /**
         * GET_METRICS serves ANDROID, DOTNET, JAVA and JAVASCRIPT_BROWSER from 26; unlike
         * GET_SERVER_METRICS, DOTNET is listed.
         */
        ServiceDefinition186() {
            super(
                186,
                "GET_METRICS",
                null,
                "false");
        }

        @Override
        public Serialiser<SerializableMetricsRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // IOS, C, PYTHON and INTERNAL reach the empty default and get null.
            if (protocol >= 26) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol26MetricsRequestSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<MetricsResultImpl> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Protocol26MetricsResultSerialiser for the same four types.
            if (protocol >= 26) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol26MetricsResultSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "SET_METRIC_ALERT" service. */
    private static final class ServiceDefinition187
        extends ServiceDefinitionImpl<SetMetricAlertRequest, SetMetricAlertResult> {

        /**
         * SET_METRIC_ALERT serves ANDROID, DOTNET, JAVA and JAVASCRIPT_BROWSER from 29.
         */
        ServiceDefinition187() {
            super(
                187,
                "SET_METRIC_ALERT",
                null,
                "true");
        }

        @Override
        public Serialiser<SetMetricAlertRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Below 29 no type is served.
            if (protocol >= 29) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol29SetMetricAlertRequestSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<SetMetricAlertResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Protocol29SetMetricAlertResultSerialiser for the same four types.
            if (protocol >= 29) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol29SetMetricAlertResultSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "LIST_METRIC_ALERTS" service. */
    private static final class ServiceDefinition188
        extends ServiceDefinitionImpl<Void, ListMetricAlertsResult> {

        /**
         * LIST_METRIC_ALERTS sends a Void request to the same four types as SET_METRIC_ALERT, from
         * 29.
         */
        ServiceDefinition188() {
            super(
                188,
                "LIST_METRIC_ALERTS",
                null,
                "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // NullSerialiser carries the empty request.
            if (protocol >= 29) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<ListMetricAlertsResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Protocol29ListMetricAlertsResultSerialiser for the same four types.
            if (protocol >= 29) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol29ListMetricAlertsResultSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "SESSION_EVENT_REGISTRATION" service. */
    private static final class ServiceDefinition189
        extends ServiceDefinitionImpl<SessionEventListenerRegistrationRequest, ErrorReportList> {

        /**
         * SESSION_EVENT_REGISTRATION serves ANDROID, DOTNET, JAVA and JAVASCRIPT_BROWSER from 28
         * and answers with an ErrorReportList.
         */
        ServiceDefinition189() {
            super(
                189,
                "SESSION_EVENT_REGISTRATION",
                null,
                "true");
        }

        @Override
        public Serialiser<SessionEventListenerRegistrationRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Other types, and any type below 28, get null.
            if (protocol >= 28) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol28SessionEventListenerRegistrationRequestSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<ErrorReportList> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // ErrorReportListSerialiser for the same four types.
            if (protocol >= 28) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(ErrorReportListSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "SESSION_EVENT_DEREGISTRATION" service. */
    private static final class ServiceDefinition190
        extends ServiceDefinitionImpl<ConversationId, Void> {

        /**
         * SESSION_EVENT_DEREGISTRATION sends a ConversationId to the same four types as
         * SESSION_EVENT_REGISTRATION, from 28.
         */
        ServiceDefinition190() {
            super(
                190,
                "SESSION_EVENT_DEREGISTRATION",
                null,
                "true");
        }

        @Override
        public Serialiser<ConversationId> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // TOPIC_NOTIFICATION_DEREGISTRATION uses the same ConversationIdSerialiser under a
            // different gate.
            if (protocol >= 28) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(ConversationIdSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // NullSerialiser for the same four types.
            if (protocol >= 28) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "REMOVE_METRIC_ALERT" service. */
    private static final class ServiceDefinition191
        extends ServiceDefinitionImpl<String, Void> {

        /**
         * REMOVE_METRIC_ALERT names the alert by a String, for ANDROID, DOTNET, JAVA and
         * JAVASCRIPT_BROWSER from 29.
         */
        ServiceDefinition191() {
            super(
                191,
                "REMOVE_METRIC_ALERT",
                null,
                "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Below 29, or for an unlisted type, null is returned.
            if (protocol >= 29) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(StringSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // NullSerialiser under the same switch.
            if (protocol >= 29) {
                switch (type) {
                    case ANDROID:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /** "USAGE_SNAPSHOT" service. */
    private static final class ServiceDefinition195
        extends ServiceDefinitionImpl<UsageSnapshot, Void> {

        /**
         * USAGE_SNAPSHOT serves ANDROID and JAVA only, from 28.
         */
        ServiceDefinition195() {
            super(
                195,
                "USAGE_SNAPSHOT",
                null,
                "false");
        }

        @Override
        public Serialiser<UsageSnapshot> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Every other type gets null at any protocol.
            if (protocol >= 28) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                        return serialisers.getInstance(UsageSnapshotSerialiser.class);

                    default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // NullSerialiser for the same two types.
            if (protocol >= 28) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                        return serialisers.getInstance(NullSerialiser.class);

                    default:
                }
            }

            return null;
        }
    }

    /**
     * Service definition 196.
     */
    private static final class ServiceDefinition196 extends ServiceDefinitionImpl<String, GetSessionLockResult> {

        /**
         * Constructor.
         */
        ServiceDefinition196() {
            //noinspection ConstantConditions
            super(
                196,
                "GET_SESSION_LOCK",
                null,
                "false");
        }

        /**
         * GET_SESSION_LOCK sends the lock name as a String, for DOTNET, JAVA, ANDROID and
         * JAVASCRIPT_BROWSER from 29; IOS, C and PYTHON get null.
         */
        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // A null type at 29 or above throws at the switch.
            if (protocolRevision >= 29) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(StringSerialiser.class);
                default :
                    break;
                }
            }

            return null;
        }

        @Override
        public Serialiser<GetSessionLockResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Protocol29GetSessionLockResultSerialiser for the same four types.
            if (protocolRevision >= 29) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(Protocol29GetSessionLockResultSerialiser.class);
                default :
                    break;
                }
            }

            return null;
        }

    }

    /**
     * Service definition 197.
     */
    private static final class ServiceDefinition197 extends ServiceDefinitionImpl<Void, GetSessionLocksResult> {

        /**
         * Constructor.
         */
        ServiceDefinition197() {
            //noinspection ConstantConditions
            super(
                197,
                "GET_SESSION_LOCKS",
                null,
                "false");
        }

        /**
         * GET_SESSION_LOCKS sends a Void request to the same four types as GET_SESSION_LOCK, from
         * 29.
         */
        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            if (protocolRevision >= 29) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);
                default :
                    break;
                }
            }

            return null;
        }

        @Override
        public Serialiser<GetSessionLocksResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Protocol29GetSessionLocksResultSerialiser for the same four types.
            if (protocolRevision >= 29) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(Protocol29GetSessionLocksResultSerialiser.class);
                default :
                    break;
                }
            }

            return null;
        }

    }

    /**
     * Service definition 198.
     */
    private static final class ServiceDefinition198 extends
        ServiceDefinitionImpl<GetSelectorsRequest, GetSelectorsResult> {

        /**
         * Constructor.
         */
        ServiceDefinition198() {
            //noinspection ConstantConditions
            super(
                198,
                "GET_SELECTORS",
                null,
                "false");
        }

        /**
         * GET_SELECTORS uses one test for both sides: protocol 29 or later and not PYTHON.
         */
        @Override
        public Serialiser<GetSelectorsRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Example: C at 29 is served, JAVA at 28 is not, and PYTHON is not served at any
            // protocol.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29GetSelectorsRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<GetSelectorsResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // The same test gives Protocol29GetSelectorsResultSerialiser.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29GetSelectorsResultSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 199.
     */
    private static final class ServiceDefinition199 extends ServiceDefinitionImpl<UnsubscribeAllRequest, Void> {

        /**
         * Constructor.
         */
        ServiceDefinition199() {
            //noinspection ConstantConditions
            super(
                199,
                "UNSUBSCRIBE_ALL",
                null,
                "true");
        }

        /**
         * UNSUBSCRIBE_ALL is offered from 29 to every type except PYTHON.
         */
        @Override
        public Serialiser<UnsubscribeAllRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // A null type passes the inequality and is served like a non-Python type.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29UnsubscribeAllRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // NullSerialiser under the same test.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 200.
     */
    private static final class ServiceDefinition200
        extends ServiceDefinitionImpl<UnsubscribeAllByFilterRequest, CountOrParserErrors> {

        /**
         * Constructor.
         */
        ServiceDefinition200() {
            //noinspection ConstantConditions
            super(
                200,
                "UNSUBSCRIBE_ALL_BY_FILTER",
                null,
                "true");
        }

        /**
         * UNSUBSCRIBE_ALL_BY_FILTER uses the same test and answers with
         * CountOrParserErrorsSerialiser2, as FILTER_SUBSCRIBE does.
         */
        @Override
        public Serialiser<UnsubscribeAllByFilterRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Null below 29 and for PYTHON.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29UnsubscribeAllByFilterRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // The same test for the response.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            }

            return null;
        }

    }

    /**
     * Service definition 201.
     */
    private static final class ServiceDefinition201 extends ServiceDefinitionImpl<UnsubscribeAllControlRequest, Void> {

        /**
         * Constructor.
         */
        ServiceDefinition201() {
            //noinspection ConstantConditions
            super(
                201,
                "UNSUBSCRIBE_ALL_CONTROL",
                null,
                "true");
        }

        /**
         * UNSUBSCRIBE_ALL_CONTROL uses the same test, with its own request serialiser.
         */
        @Override
        public Serialiser<UnsubscribeAllControlRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Null below 29 and for PYTHON.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29UnsubscribeAllControlRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // NullSerialiser under the same test.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 202.
     */
    private static final class ServiceDefinition202
        extends ServiceDefinitionImpl<Void, GetSessionPropertiesResult> {

        /**
         * Constructor.
         */
        ServiceDefinition202() {
            //noinspection ConstantConditions
            super(
                202,
                "GET_OWN_SESSION_PROPERTIES",
                null,
                "false");
        }

        /**
         * GET_OWN_SESSION_PROPERTIES sends no request value from 29 to non-Python types and reuses
         * the result serialiser of GET_SESSION_PROPERTIES.
         */
        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Null below 29 and for PYTHON.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<GetSessionPropertiesResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // This is the same GetSessionPropertiesResultSerialiser that definition 67 uses from
            // protocol 4.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(GetSessionPropertiesResultSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 203.
     */
    private static final class ServiceDefinition203
        extends ServiceDefinitionImpl<ReauthenticateRequest, Boolean> {

        /**
         * Constructor.
         */
        ServiceDefinition203() {
            //noinspection ConstantConditions
            super(
                203,
                "RE_AUTHENTICATE",
                null,
                "true");
        }

        /**
         * RE_AUTHENTICATE is offered from 29 to every non-Python type and answers with a Boolean.
         */
        @Override
        public Serialiser<ReauthenticateRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Null below 29 and for PYTHON.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(ReauthenticateRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // BooleanSerialiser under the same test.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(BooleanSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 204.
     */
    private static final class ServiceDefinition204
        extends ServiceDefinitionImpl<RevokeAuthenticationRequest, Void> {

        /**
         * Constructor.
         */
        ServiceDefinition204() {
            //noinspection ConstantConditions
            super(
                204,
                "REVOKE_AUTHENTICATION",
                null,
                "true");
        }

        /**
         * REVOKE_AUTHENTICATION is offered from 29 to every non-Python type and answers with Void.
         */
        @Override
        public Serialiser<RevokeAuthenticationRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Null below 29 and for PYTHON.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(RevokeAuthenticationRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // NullSerialiser under the same test.
            if (protocolRevision >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 42.
     */
    private static final class ServiceDefinition42
        extends ServiceDefinitionImpl<UnsubscriptionNotification, Void>
        implements OneWayServiceDefinition<UnsubscriptionNotification> {

        /**
         * Constructor.
         */
        ServiceDefinition42() {
            //noinspection ConstantConditions
            super(
                42,
                "NOTIFY_UNSUBSCRIPTION",
                null,
                null);
        }

        /**
         * NOTIFY_UNSUBSCRIPTION is one-way, so only the request serialiser is chosen here. It
         * steps through protocol 5, 9, 14 and 22 formats, and JAVASCRIPT_BROWSER and DOTNET move
         * to each newer format later than the other types do.
         */
        @Override
        public Serialiser<UnsubscriptionNotification> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // From 19 the type is not read, so PYTHON is served from 19, with the protocol 14
            // format until 22. PYTHON at 18 fails every test and gets null.
            if (protocolRevision >= 22) {
                return serialisers.getInstance(Protocol22UnsubscriptionNotificationSerialiser.class);
            }

            if (protocolRevision >= 19) {
                return serialisers.getInstance(Protocol14UnsubscriptionNotificationSerialiser.class);
            }

            if (protocolRevision >= 16 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol14UnsubscriptionNotificationSerialiser.class);
            }

            // At 14 and 15 the five listed types get the protocol 14 format while
            // JAVASCRIPT_BROWSER stays on protocol 9: JAVASCRIPT_BROWSER at 15 gets protocol 9 and
            // at 16 protocol 14. An unlisted non-Python type, such as INTERNAL, falls to the 13
            // test and gets protocol 9.
            if (protocolRevision >= 14) {
                switch (clientType) {
                case IOS:
                case C:
                case JAVA:
                case ANDROID:
                case DOTNET:
                    return serialisers.getInstance(Protocol14UnsubscriptionNotificationSerialiser.class);
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(Protocol9UnsubscriptionNotificationSerialiser.class);
                default:
                    break;
                }
            }

            if (protocolRevision >= 13 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol9UnsubscriptionNotificationSerialiser.class);
            }

            // At 9 to 12 DOTNET is kept on the protocol 5 format while the other listed types use
            // protocol 9. Traces: DOTNET at 12 gets protocol 5, DOTNET at 13 protocol 9, DOTNET at
            // 14 protocol 14.
            if (protocolRevision >= 9) {
                switch (clientType) {
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(Protocol9UnsubscriptionNotificationSerialiser.class);
                case DOTNET:
                    return serialisers.getInstance(Protocol5UnsubscriptionNotificationSerialiser.class);
                default:
                    break;
                }
            }

            // The floor of 4 gives the protocol 5 format to any non-Python type below 9, and to
            // non-Python types unlisted in the 9 switch.
            if (protocolRevision >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol5UnsubscriptionNotificationSerialiser.class);
            }

            // Null below 4 for every type, and for PYTHON below 19.
            return null;
        }

    }

    /**
     * Service definition 70.
     */
    private static final class ServiceDefinition70 extends ServiceDefinitionImpl<SessionPropertiesEvent, Void>
        implements OneWayServiceDefinition<SessionPropertiesEvent> {

        /**
         * Constructor.
         */
        ServiceDefinition70() {
            // Passes a non-null third argument, like the other definitions whose constants are
            // deprecated, and a null fourth argument, like the other one-way definitions.
            super(
                70,
                "SESSION_PROPERTIES_EVENT",
                "6.3",
                null);
        }

        @Override
        public Serialiser<SessionPropertiesEvent> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // The deprecated session properties event goes to DOTNET, JAVA, ANDROID,
            // JAVASCRIPT_BROWSER and C from 4, with one format; IOS and PYTHON get null.
            if (protocolRevision >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(SessionPropertiesEventSerialiser.class);
                default:
                    break;
                }
            }

            return null;
        }

    }

    /**
     * Service definition 82.
     */
    private static final class ServiceDefinition82 extends ServiceDefinitionImpl<SessionPropertiesEventBatch, Void>
        implements OneWayServiceDefinition<SessionPropertiesEventBatch> {

        /**
         * Constructor.
         */
        ServiceDefinition82() {
            //noinspection ConstantConditions
            super(
                82,
                "SESSION_PROPERTIES_EVENT_2",
                null,
                null);
        }

        /**
         * SESSION_PROPERTIES_EVENT_2 sends event batches with the protocol 15 format from 4 and
         * the protocol 16 format from 16, for five types; from 18 every non-Python type, bringing
         * in IOS, gets the protocol 16 format.
         */
        @Override
        public Serialiser<SessionPropertiesEventBatch> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // Example: IOS at 18 gets protocol 16, while at 17 it is not listed in either switch
            // and gets null. PYTHON gets null at every protocol.
            if (protocolRevision >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol16SessionPropertiesEventBatchSerialiser.class);
            }

            // JAVA at 16 or 17 gets the protocol 16 format here, and at 15 it falls to the
            // protocol 15 format below.
            if (protocolRevision >= 16) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(Protocol16SessionPropertiesEventBatchSerialiser.class);
                default:
                    break;
                }
            }

            // The lowest tier uses the protocol 15 batch format for the same five types, from 4 to
            // 15.
            if (protocolRevision >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(Protocol15SessionPropertiesEventBatchSerialiser.class);
                default:
                    break;
                }
            }

            return null;
        }

    }

    /**
     * Service definition 87.
     */
    private static final class ServiceDefinition87 extends ServiceDefinitionImpl<TopicSpecificationInfo, Void>
        implements OneWayServiceDefinition<TopicSpecificationInfo> {

        /**
         * Constructor.
         */
        ServiceDefinition87() {
            //noinspection ConstantConditions
            super(
                87,
                "NOTIFY_SUBSCRIPTION",
                null,
                null);
        }

        /**
         * NOTIFY_SUBSCRIPTION moves from the protocol 12 to the protocol 14 TopicSpecificationInfo
         * format at 14 for most types and at 16 for JAVASCRIPT_BROWSER; PYTHON is served only from
         * 19.
         */
        @Override
        public Serialiser<TopicSpecificationInfo> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // From 19 the type is not read, so PYTHON and a null type both get the protocol 14
            // format.
            if (protocolRevision >= 19) {
                return serialisers.getInstance(Protocol14TopicSpecificationInfoSerialiser.class);
            }

            if (protocolRevision >= 16 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol14TopicSpecificationInfoSerialiser.class);
            }

            // At 14 and 15 JAVASCRIPT_BROWSER stays on protocol 12; an unlisted non-Python type,
            // such as INTERNAL, falls to the 12 test and also gets protocol 12.
            if (protocolRevision >= 14) {
                switch (clientType) {
                case IOS:
                case C:
                case JAVA:
                case ANDROID:
                case DOTNET:
                    return serialisers.getInstance(Protocol14TopicSpecificationInfoSerialiser.class);
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(Protocol12TopicSpecificationInfoSerialiser.class);
                default:
                    break;
                }
            }

            // Any non-Python type at 12 or 13 gets the protocol 12 format; below 12 nothing is
            // served.
            if (protocolRevision >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol12TopicSpecificationInfoSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 92.
     */
    private static final class ServiceDefinition92 extends ServiceDefinitionImpl<TopicNotificationEvent, Void>
        implements OneWayServiceDefinition<TopicNotificationEvent> {

        /**
         * Constructor.
         */
        ServiceDefinition92() {
            // A null fourth argument, as in every one-way definition here.
            super(
                92,
                "TOPIC_NOTIFICATION_EVENTS",
                null,
                null);
        }

        @Override
        public Serialiser<TopicNotificationEvent> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // TOPIC_NOTIFICATION_EVENTS uses the protocol 14 format from 14 and the protocol 12
            // format at 12 and 13, for non-Python types only. The 14 test must come first because
            // the 12 test also accepts 14.
            if (protocolRevision >= 14 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol14TopicNotificationEventSerialiser.class);
            }

            if (protocolRevision >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol12TopicNotificationEventSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 93.
     */
    private static final class ServiceDefinition93 extends ServiceDefinitionImpl<TopicDescendantEvent, Void>
        implements OneWayServiceDefinition<TopicDescendantEvent> {

        /**
         * Constructor.
         */
        ServiceDefinition93() {
            //noinspection ConstantConditions
            super(
                93,
                "TOPIC_DESCENDANT_EVENTS",
                null,
                null);
        }

        /**
         * TOPIC_DESCENDANT_EVENTS has a single format, sent from 12 to every non-Python type;
         * PYTHON and protocols below 12 get null.
         */
        @Override
        public Serialiser<TopicDescendantEvent> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            if (protocolRevision >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TopicDescendantEventSerialiser.class);
            }

            return null;
        }

    }

    /**
     * Service definition 103.
     */
    private static final class ServiceDefinition103 extends ServiceDefinitionImpl<FilterResponse, Void>
        implements OneWayServiceDefinition<FilterResponse> {

        /**
         * Constructor.
         */
        ServiceDefinition103() {
            //noinspection ConstantConditions
            super(
                103,
                "FILTER_RESPONSE",
                null,
                null);
        }

        /**
         * FILTER_RESPONSE uses one serialiser and widens its types by protocol. It serves JAVA,
         * ANDROID and JAVASCRIPT_BROWSER from 12, IOS and DOTNET as well from 13, every non-Python
         * type from 15, which adds C, and every type from 19.
         */
        @Override
        public Serialiser<FilterResponse> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolRevision) {

            // This test reads no type, so PYTHON is served from 19; PYTHON at 18 fails the 15 test
            // and is listed in neither switch.
            if (protocolRevision >= 19) {
                return serialisers.getInstance(FilterResponseSerialiser.class);
            }

            if (protocolRevision >= 15 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(FilterResponseSerialiser.class);
            }

            // Example: C at 14 is not listed here or below and gets null, while C at 15 passes the
            // test above. IOS at 13 matches here.
            if (protocolRevision >= 13) {
                switch (clientType) {
                case IOS:
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(FilterResponseSerialiser.class);
                default:
                    break;
                }
            }

            // At 12 only JAVA, ANDROID and JAVASCRIPT_BROWSER match; DOTNET and IOS at 12 get
            // null.
            if (protocolRevision >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(FilterResponseSerialiser.class);
                default:
                    break;
                }
            }

            return null;
        }

    }
}
