/*
 * Assembles one SerialisationContext holding the serialisers used for commands, then acts purely
 * as a forwarder to it. The constructor gives a PicoSerialisationContextBuilder four collaborator
 * objects plus a long list of serialiser classes, calls build() once, and stores the result in the
 * final delegate field. Every SerialisationContext method, and toString, reads that field and
 * returns the delegate's answer unchanged. Lookups by value class, lookups by serialiser class and
 * enumeration therefore all see the same set of serialisers. Nothing can be added after
 * construction, so a different set needs a new instance.
 */
package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellationSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestSerialiser;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.CommandErrorSerialiser;
import com.dortaria.diffusion.command.commands.GetTopicDetailsRequestSerialiser;
import com.dortaria.diffusion.command.commands.Protocol14UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol22UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol29TopicSelectionRequestSerialiser;
import com.dortaria.diffusion.command.commands.Protocol29UnsubscribeAllRequestSerialiser;
import com.dortaria.diffusion.command.commands.Protocol4UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol5UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol9UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.TopicSelectionRequestSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSendResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSubscribeRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSubscribeResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterUnsubscribeRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterUnsubscribeResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.FilterResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessageQueuePolicySerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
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
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelectorSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ThrottleClientQueueRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol23MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol29GetSelectorsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol29GetSelectorsResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelectionSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol15FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol16FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol17FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol18FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol28FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol28FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKeySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.Protocol24GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.status.GatewayStatusItemSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequestSerialiser;
import com.dortaria.diffusion.command.commands.log.Protocol15LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.Protocol18LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEventSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResultSerialiser;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.command.commands.routing.SessionDescriptionSerialiser;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.Protocol14PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.Protocol22PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.ReauthenticateRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.RevokeAuthenticationRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.SendRequestSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.sessionlocks.Protocol29GetSessionLockResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionlocks.Protocol29GetSessionLocksResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionlocks.Protocol29SessionLockDetailsSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.content.HeadersSerialiser;
import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.content.update.UpdateSerialiser;
import com.dortaria.diffusion.control.ControlGroupSerialiser;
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
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.metrics.alerts.Protocol29ListMetricAlertsResultSerialiser;
import com.dortaria.diffusion.metrics.alerts.Protocol29MetricAlertSerialiser;
import com.dortaria.diffusion.metrics.alerts.Protocol29SetMetricAlertRequestSerialiser;
import com.dortaria.diffusion.metrics.alerts.Protocol29SetMetricAlertResultSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEventSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValueSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicRemovedSerialiser;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalSerialiser;
import com.dortaria.diffusion.security.common.Protocol14SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol16SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SystemPrincipalSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol22SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol4SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol4SystemPrincipalSerialiser;
import com.dortaria.diffusion.security.common.SessionPropertyValidationSerialiser;
import com.dortaria.diffusion.security.common.SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.SystemPrincipalSerialiser;
import com.dortaria.diffusion.servers.CheckRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol18CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol18ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol18RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol18RemoteServerSerialiser;
import com.dortaria.diffusion.servers.Protocol23CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol23ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol23RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol23RemoteServerSerialiser;
import com.dortaria.diffusion.servers.Protocol25CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol25ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol25RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol25RemoteServerSerialiser;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistrationSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotificationSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResultSerialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableSerialiser;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchListSerialiser;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsSerialiser;
import com.dortaria.diffusion.statistics.Protocol16MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol21MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol26MetricSampleSerialiser;
import com.dortaria.diffusion.statistics.Protocol26MetricSamplesCollectionListSerialiser;
import com.dortaria.diffusion.statistics.Protocol26MetricSamplesCollectionSerialiser;
import com.dortaria.diffusion.statistics.Protocol26MetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol26MetricsResultSerialiser;
import com.dortaria.diffusion.statistics.ServerMetricsSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol24TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol16SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol16TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol24TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParametersSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequestSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequestSerialiser;
import com.dortaria.diffusion.topics.details.Protocol12TopicSpecificationSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;
import com.dortaria.diffusion.topics.info.Protocol12TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.update.UpdateSourceDeltaRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceStateSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceUpdateRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceUpdateResponseSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicDeltaRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.UpdateTopicSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceDeregistrationRequestSerialiser;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceRegistrationRequestSerialiser;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceStateRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequestSerialiser;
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
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamIdSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.views.CreateTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.GetTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.ListTopicViewsResultSerialiser;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecificationSerialiser;
import com.dortaria.diffusion.types.ErrorReasonSerialiser;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;
import com.dortaria.diffusion.types.SendOptionsSerialiser;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshotSerialiser;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotSerialiser;

import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * A {@link SerialisationContext} containing all serialisers that are needed for commands.
 *
 */
@Immutable
public class CommandSerialisers implements SerialisationContext {

    /**
     * The context produced by the builder. It is assigned exactly once, as the constructor's last
     * step, and all four overridden methods read it. Because it is final, Java's final-field rule
     * makes the assigned value visible to any thread that obtains this object after the
     * constructor returns, with no locking in this class. Nothing here reassigns or wraps it, so
     * every lookup behaves exactly as this one object does.
     */
    private final SerialisationContext delegate;

    /**
     * Constructor.
     */
    public CommandSerialisers(
        ServiceDefinitionRegistry serviceDefinitions,
        TopicSelectorParser selectorParser,
        MetadataContext metadataContext,
        DataTypes dataTypes) {

        // A fresh builder is made on each constructor call and kept only as a local, so two
        // CommandSerialisers instances share nothing except the four collaborator objects their
        // callers pass in. TopicSelectorSerialiser needs no import because it is in this class's
        // own package. Two classes named SubscriptionRequestSerialiser are registered. The one
        // from control.subscription is imported, so the one from control.client must be written
        // with its full package name, because Java allows only one single-type import per simple
        // name. The chain ends on its own semicolon line, so entries can be appended without
        // editing the previous line.
        final PicoSerialisationContextBuilder builder = new PicoSerialisationContextBuilder();

        // The first four entries are instances, not classes. They are the collaborators the
        // serialisers below can draw on when the builder constructs them. TopicSelectorSerialiser,
        // for example, takes a TopicSelectorParser in its constructor, and selectorParser is the
        // only parser supplied here. Every other entry is a serialiser class, so any new
        // serialiser whose constructor needs another object depends on that object being added
        // here as well.
        builder
            .add(serviceDefinitions)
            .add(metadataContext)
            .add(selectorParser)
            .add(dataTypes)

            .add(Protocol4UnsubscriptionNotificationSerialiser.class)
            .add(AuthenticationControlRegistrationRequestSerialiser.class)
            .add(ClientFilterSendRequestSerialiser.class)
            .add(GetSessionPropertiesResultSerialiser.class)
            .add(SubscriptionRequestSerialiser.class)
            .add(ChangePrincipalRequestSerialiser.class)
            .add(UpdateSourceStateSerialiser.class)
            .add(UpdateSourceRegistrationRequestSerialiser.class)
            .add(MessageReceiverControlRegistrationRequestSerialiser.class)
            .add(BooleanSerialiser.class)
            .add(SessionListenerRegistrationRequestSerialiser.class)
            .add(GetSessionPropertiesRequestSerialiser.class)
            .add(SessionPropertiesEventSerialiser.class)
            .add(MessageQueuePolicySerialiser.class)
            .add(UpdateTopicSetRequestSerialiser.class)
            .add(PingRequestSerialiser.class)
            .add(QueueEventRequestSerialiser.class)
            .add(SessionIdSerialiser.class)
            .add(TopicSelectorSerialiser.class)
            .add(RoutingSubscriptionResponseSerialiser.class)
            .add(UpdateSourceUpdateResponseSerialiser.class)
            .add(QueueEventSerialiser.class)
            .add(CredentialsSerialiser.class)
            .add(UpdateSourceStateRequestSerialiser.class)
            .add(MissingTopicPropagationRequestSerialiser.class)
            .add(TopicEventRequestSerialiser.class)
            .add(SetClientQueueConflationRequestSerialiser.class)
            .add(PingResponseSerialiser.class)
            .add(SendOptionsSerialiser.class)
            .add(HeadersSerialiser.class)
            .add(NullSerialiser.class)
            .add(CloseClientRequestSerialiser.class)
            .add(ClientFilterSendResultSerialiser.class)
            .add(SendRequestSerialiser.class)
            .add(ClientFilterUnsubscribeResultSerialiser.class)
            .add(UpdateSourceDeltaRequestSerialiser.class)
            .add(SecurityCommandScriptSerialiser.class)
            .add(ClientForwardSendRequestSerialiser.class)
            .add(MessageReceiverControlRegistrationParametersSerialiser.class)
            .add(ThrottleClientQueueRequestSerialiser.class)
            .add(UpdateSourceSetRequestSerialiser.class)
            .add(ControlRegistrationParametersSerialiser.class)
            .add(ErrorReportSerialiser.class)
            .add(WillRegistrationResultSerialiser.class)
            .add(PagedNotificationEventSerialiser.class)
            .add(UpdateSerialiser.class)
            .add(SystemAuthenticationConfigurationSerialiser.class)
            .add(MissingTopicRequestSerialiser.class)
            .add(ConversationIdSerialiser.class)
            .add(GetTopicDetailsRequestSerialiser.class)
            .add(ControlGroupSerialiser.class)
            .add(ClientFilterSubscribeRequestSerialiser.class)
            .add(AuthenticationResponseSerialiser.class)
            .add(ContentSerialiser.class)
            .add(ClientFilterSubscribeResultSerialiser.class)
            .add(SecurityCommandScriptResultSerialiser.class)
            .add(RoutingSubscriptionControlRequestSerialiser.class)
            .add(SystemPrincipalSerialiser.class)
            .add(AuthenticationControlRegistrationParametersSerialiser.class)
            .add(CommandErrorSerialiser.class)
            .add(UpdateSourceUpdateRequestSerialiser.class)
            .add(PagedNotificationListenerRegistrationRequestSerialiser.class)
            .add(UpdateSourceDeregistrationRequestSerialiser.class)
            .add(ClientSendRequestSerialiser.class)
            .add(ClientFilterUnsubscribeRequestSerialiser.class)
            .add(ControlRegistrationRequestImplSerialiser.class)
            .add(UpdateTopicResponseSerialiser.class)
            .add(PagedNotificationRequestSerialiser.class)
            .add(UpdateTopicDeltaRequestSerialiser.class)
            .add(SetTopicDetailsLevelRequestSerialiser.class)
            .add(UpdateTopicRequestSerialiser.class)
            .add(TopicEventRegistrationRequestSerialiser.class)
            .add(FetchRequestSerialiser.class)
            .add(TopicControlRegistrationParametersSerialiser.class)
            .add(UnsubscriptionNotificationSerialiser.class)
            .add(SessionPropertiesEventBatchSerialiser.class)
            .add(SessionPropertiesListenerRegistrationRequestSerialiser.class)
            .add(RemoveTopicsRequestSerialiser.class)
            .add(TopicControlRegistrationRequestSerialiser.class)
            .add(TopicWillParametersSerialiser.class)
            .add(SessionLockAcquisitionSerialiser.class)
            .add(SessionLockRequestCancellationSerialiser.class)
            .add(SessionLockRequestSerialiser.class)
            .add(Protocol14UnsubscriptionNotificationSerialiser.class)
            .add(Protocol22UnsubscriptionNotificationSerialiser.class)
            .add(Protocol29TopicSelectionRequestSerialiser.class)
            .add(Protocol29UnsubscribeAllRequestSerialiser.class)
            .add(Protocol5UnsubscriptionNotificationSerialiser.class)
            .add(Protocol9UnsubscriptionNotificationSerialiser.class)
            .add(TopicSelectionRequestSerialiser.class)
            .add(AuthenticatorRequestSerialiser.class)
            .add(AuthenticatorResponseSerialiser.class)
            .add(PeerAuthenticatorRequestSerialiser.class)
            .add(PeerAuthenticatorResponseSerialiser.class)
            .add(ChangeAuthorisationRolesFilterRequestSerialiser.class)
            .add(ChangeAuthorisationRolesRequestSerialiser.class)
            .add(CountOrParserErrorsSerialiser.class)
            .add(CountOrParserErrorsSerialiser2.class)
            .add(NullCountOrParserSerialiser.class)
            .add(NullIntegerSerialiser.class)
            .add(Protocol15SessionPropertiesEventBatchSerialiser.class)
            .add(Protocol16SessionPropertiesEventBatchSerialiser.class)
            .add(Protocol28SessionEventListenerRegistrationRequestSerialiser.class)
            .add(Protocol29SubscriptionByFilterRequestSerialiser.class)
            .add(Protocol29SubscriptionRequestSerialiser.class)
            .add(Protocol29UnsubscribeAllByFilterRequestSerialiser.class)
            .add(Protocol29UnsubscribeAllControlRequestSerialiser.class)
            .add(Protocol5CloseClientRequestSerialiser.class)
            .add(ReplaceLicenceResponseSerialiser.class)
            .add(SessionFilterAndTopicSelectorSerialiser.class)
            .add(SetClientQueueConflationFilterRequestSerialiser.class)
            .add(SetSessionPropertiesFilterRequestSerialiser.class)
            .add(SetSessionPropertiesRequestSerialiser.class)
            .add(SetSessionPropertiesResultSerialiser.class)
            .add(SubscriptionByFilterRequestSerialiser.class)
            .add(com.dortaria.diffusion.command.commands.control.client.SubscriptionRequestSerialiser.class)
            .add(AddTopicResultSerialiser.class)
            .add(MissingTopicEventSerialiser.class)
            .add(Protocol23MissingTopicRequestSerialiser.class)
            .add(Protocol29GetSelectorsRequestSerialiser.class)
            .add(Protocol29GetSelectorsResultSerialiser.class)
            .add(TopicDescendantEventSerialiser.class)
            .add(TopicNotificationSelectionSerialiser.class)
            .add(FetchQueryResultSerialiser.class)
            .add(Protocol28FetchQueryResultSerialiser.class)
            .add(GatewayClientDetailListRequestSerialiser.class)
            .add(GatewayClientKeySerialiser.class)
            .add(GatewayClientSerialiser.class)
            .add(GatewayRegistrationResponseSerialiser.class)
            .add(GatewayRequestSerialiser.class)
            .add(GatewayValidationRequestSerialiser.class)
            .add(GatewayValidationResponseSerialiser.class)
            .add(LogEntriesRequestSerialiser.class)
            .add(Protocol15LogEntriesResponseSerialiser.class)
            .add(Protocol18LogEntriesResponseSerialiser.class)
            .add(Protocol17JmxFetchRequestSerialiser.class)
            .add(Protocol20JmxFetchRequestSerialiser.class)
            .add(TopicRemovalStateChangeEventSerialiser.class)
            .add(TopicRemovalStateRequestSerialiser.class)
            .add(TopicRemovalStateResponseSerialiser.class)
            .add(IBytesSerialiser.class)
            .add(OwnedTopicRemovalServiceResultSerialiser.class)
            .add(SerialisedKeySerialiser.class)
            .add(SerialisedObjectSerialiser.class)
            .add(TopicRemovalClusterStateRequestSerialiser.class)
            .add(GlobalPermissionsSetSerialiser.class)
            .add(Protocol14PathPermissionsSetSerialiser.class)
            .add(Protocol22PathPermissionsSetSerialiser.class)
            .add(ReauthenticateRequestSerialiser.class)
            .add(RevokeAuthenticationRequestSerialiser.class)
            .add(SessionFetchQueryResultSerialiser.class)
            .add(SessionFetchQuerySerialiser.class)
            .add(AuthenticatorRegistrationParametersSerialiser.class)
            .add(AuthenticatorRegistrationRequestSerialiser.class)
            .add(IntegerSerialiser.class)
            .add(StringSerialiser.class)
            .add(Protocol29MetricAlertSerialiser.class)
            .add(Protocol29SetMetricAlertRequestSerialiser.class)
            .add(Protocol29SetMetricAlertResultSerialiser.class)
            .add(PartitionEventSerialiser.class)
            .add(TopicRemovedSerialiser.class)
            .add(Protocol14SecurityConfigurationSerialiser.class)
            .add(Protocol16SecurityConfigurationSerialiser.class)
            .add(Protocol17SecurityConfigurationSerialiser.class)
            .add(Protocol18SecurityConfigurationSerialiser.class)
            .add(Protocol22SecurityConfigurationSerialiser.class)
            .add(CheckRemoteServerResultSerialiser.class)
            .add(SecondaryAcceptorRegistrationSerialiser.class)
            .add(MQTTSessionNotificationSerialiser.class)
            .add(MQTTSessionTakeOverResultSerialiser.class)
            .add(BranchMappingTableSerialiser.class)
            .add(SessionTreeBranchListSerialiser.class)
            .add(MeasuredEntityClassMetricsSerialiser.class)
            .add(Protocol16MeasuredEntityClassMetricsRequestSerialiser.class)
            .add(Protocol21MeasuredEntityClassMetricsRequestSerialiser.class)
            .add(Protocol26MetricsRequestSerialiser.class)
            .add(ServerMetricsSerialiser.class)
            .add(Protocol16SessionMetricCollectorSerialiser.class)
            .add(Protocol16TopicMetricCollectorSerialiser.class)
            .add(Protocol24TopicMetricCollectorSerialiser.class)
            .add(SessionMetricCollectorSerialiser.class)
            .add(TopicMetricCollectorSerialiser.class)
            .add(Protocol16SessionMetricCollectorListSerialiser.class)
            .add(Protocol16TopicMetricCollectorListSerialiser.class)
            .add(Protocol24TopicMetricCollectorListSerialiser.class)
            .add(SessionMetricCollectorListSerialiser.class)
            .add(TopicMetricCollectorListSerialiser.class)
            .add(TimeSeriesUpdateResponseSerialiser.class)
            .add(MQTTPublishRequestSerialiser.class)
            .add(UpdateStreamIdSerialiser.class)
            .add(UpdateStreamRequestSerialiser.class)
            .add(CreateTopicViewResultSerialiser.class)
            .add(GetTopicViewResultSerialiser.class)
            .add(ListTopicViewsResultSerialiser.class)
            .add(NamedTopicViewSpecificationSerialiser.class)
            .add(ErrorReportListSerialiser.class)
            .add(GatewayClientDetailListSerialiser.class)
            .add(GatewayClientListSerialiser.class)
            .add(GatewayClientRequestSerialiser.class)
            .add(Protocol29ListMetricAlertsResultSerialiser.class)
            .add(Protocol15CreateUpdateStreamResponseSerialiser.class)
            .add(Protocol19CreateUpdateStreamResponseSerialiser.class)
            .add(ErrorReasonSerialiser.class)
            .add(FetchQuerySerialiser.class)
            .add(GatewayStatusItemSerialiser.class)
            .add(SessionDescriptionSerialiser.class)
            .add(AuthenticatedPrincipalSerialiser.class)
            .add(Protocol29SessionLockDetailsSerialiser.class)
            .add(Protocol17SystemPrincipalSerialiser.class)
            .add(SessionPropertyValidationSerialiser.class)
            .add(Protocol4SystemPrincipalSerialiser.class)
            .add(Protocol18RemoteServerSerialiser.class)
            .add(Protocol23RemoteServerSerialiser.class)
            .add(Protocol25RemoteServerSerialiser.class)
            .add(RangeQueryParametersSerialiser.class)
            .add(UpdateStreamAddTopicResponseSerialiser.class)
            .add(SampleSnapshotSerialiser.class)
            .add(Protocol15FetchQuerySerialiser.class)
            .add(Protocol16FetchQuerySerialiser.class)
            .add(Protocol17FetchQuerySerialiser.class)
            .add(Protocol18FetchQuerySerialiser.class)
            .add(Protocol28FetchQuerySerialiser.class)
            .add(GatewayResponseSerialiser.class)
            .add(Protocol24GatewayResponseSerialiser.class)
            .add(Protocol20JmxFetchResponseSerialiser.class)
            .add(ForwardedCommandRequestSerialiser.class)
            .add(RemoveOwnedTopicsRequestSerialiser.class)
            .add(Protocol29GetSessionLockResultSerialiser.class)
            .add(Protocol29GetSessionLocksResultSerialiser.class)
            .add(Protocol17SystemAuthenticationConfigurationSerialiser.class)
            .add(Protocol18SystemAuthenticationConfigurationSerialiser.class)
            .add(Protocol4SystemAuthenticationConfigurationSerialiser.class)
            .add(Protocol18CreateRemoteServerResultSerialiser.class)
            .add(Protocol18ListRemoteServersResultSerialiser.class)
            .add(Protocol18RemoteServerDefinitionSerialiser.class)
            .add(Protocol23CreateRemoteServerResultSerialiser.class)
            .add(Protocol23ListRemoteServersResultSerialiser.class)
            .add(Protocol23RemoteServerDefinitionSerialiser.class)
            .add(Protocol25CreateRemoteServerResultSerialiser.class)
            .add(Protocol25ListRemoteServersResultSerialiser.class)
            .add(Protocol25RemoteServerDefinitionSerialiser.class)
            .add(RangeQueryRequestSerialiser.class)
            .add(Protocol15UpdateStreamAddTopicResponseSerialiser.class)
            .add(Protocol19UpdateStreamAddTopicResponseSerialiser.class)
            .add(UsageSnapshotSerialiser.class)
            .add(Protocol17JmxFetchResponseSerialiser.class)
            .add(Protocol26MetricSampleSerialiser.class)
            .add(Protocol26MetricSamplesCollectionSerialiser.class)
            .add(Protocol26MetricSamplesCollectionListSerialiser.class)
            .add(Protocol26MetricsResultSerialiser.class)
            .add(FilterResponseSerialiser.class)
            .add(MessagingClientFilterSendRequestSerialiser.class)
            .add(MessagingClientForwardSendRequestSerialiser.class)
            .add(MessagingClientSendRequestSerialiser.class)
            .add(MessagingResponseSerialiser.class)
            .add(Protocol12TopicAddRequestSerialiser.class)
            .add(Protocol12TopicNotificationEventSerialiser.class)
            .add(Protocol14TopicAddRequestSerialiser.class)
            .add(Protocol14TopicNotificationEventSerialiser.class)
            .add(MessagingSendRequestSerialiser.class)
            .add(PeerMessagingSendRequestSerialiser.class)
            .add(TopicAddedWithValueSerialiser.class)
            .add(RangeQueryResultSerialiser.class)
            .add(TimeSeriesAppendRequestSerialiser.class)
            .add(TimeSeriesEditRequestSerialiser.class)
            .add(TimeSeriesTimestampAppendRequestSerialiser.class)
            .add(Protocol12TopicSpecificationInfoSerialiser.class)
            .add(Protocol14TopicSpecificationInfoSerialiser.class)
            .add(AddAndSetTopicRequestSerialiser.class)
            .add(ApplyJSONPatchRequestSerialiser.class)
            .add(Protocol26AddAndSetTopicRequestSerialiser.class)
            .add(Protocol26ApplyJSONPatchRequestSerialiser.class)
            .add(Protocol26SetTopicRequestSerialiser.class)
            .add(Protocol27AddAndSetTopicRequestSerialiser.class)
            .add(Protocol27ApplyJSONPatchRequestSerialiser.class)
            .add(Protocol27SetTopicRequestSerialiser.class)
            .add(SetTopicRequestSerialiser.class)
            .add(CreateUpdateStreamAndSetRequestSerialiser.class)
            .add(CreateUpdateStreamRequestSerialiser.class)
            .add(Protocol26CreateUpdateStreamAndSetRequestSerialiser.class)
            .add(Protocol26CreateUpdateStreamRequestSerialiser.class)
            .add(Protocol26UpdateStreamAddTopicRequestSerialiser.class)
            .add(Protocol27CreateUpdateStreamAndSetRequestSerialiser.class)
            .add(Protocol27CreateUpdateStreamRequestSerialiser.class)
            .add(Protocol27UpdateStreamAddTopicRequestSerialiser.class)
            .add(UpdateStreamAddTopicRequestSerialiser.class)
            .add(Protocol12TopicSpecificationSerialiser.class)
            .add(Protocol14TopicSpecificationSerialiser.class)
            .add(UpdateConstraintSerialiser.class)
            .add(Protocol26UpdateConstraintSerialiser.class)
            .add(Protocol27UpdateConstraintSerialiser.class)
        ;

        // build() runs only after every add call in the chain above has been made, so all entries
        // are present in what it returns. If build() throws, the exception leaves the constructor,
        // delegate is never assigned, and no CommandSerialisers object reaches the caller.
        delegate = builder.build();
    }

    /**
     * This lookup is keyed by the value type being serialised, not by the serialiser. For example,
     * TopicSelectorSerialiser declares InternalTopicSelector as its value type, both in its
     * CommandSerialiser annotation and in its super constructor call, so
     * InternalTopicSelector.class is the key a caller holding such a selector would pass. The
     * delegate decides which entry answers and what happens for a class with no registered
     * serialiser.
     */
    @Override
    public <V> Serialiser<V> serialiserFor(Class<V> clazz) {
        // The type parameter V ties the Class argument to the returned Serialiser<V>, so callers
        // get a typed serialiser without casting. This line adds no check of its own beyond the
        // compiler's.
        return delegate.serialiserFor(clazz);
    }

    /**
     * This lookup is keyed by the serialiser class itself rather than by value type. Several
     * registered classes are named as variants of one message, such as SetTopicRequestSerialiser,
     * Protocol26SetTopicRequestSerialiser and Protocol27SetTopicRequestSerialiser. Asking by class
     * picks out exactly one of them, whatever value type each handles.
     */
    @Override
    public <V> Serialiser<V> getInstance(Class<? extends Serialiser<V>> clazz) {
        // The wildcard bound accepts any class whose Serialiser type argument is V, so the
        // returned Serialiser<V> matches the requested class at compile time. The delegate's
        // result passes through unchanged.
        return delegate.getInstance(clazz);
    }

    /**
     * Exposes the delegate's whole collection of serialisers, for callers that need to walk every
     * registered serialiser instead of looking one up by key.
     */
    @Override
    public Collection<Serialiser<?>> serialisers() {
        // The collection object comes straight from the delegate, and this class neither copies
        // nor filters it. Whether it can be modified, or can change later, depends on the
        // delegate.
        return delegate.serialisers();
    }

    /**
     * This delegates too, so logs and debugger views of a CommandSerialisers show the built
     * context's description rather than the default class name and hash code from Object.toString.
     */
    @Override
    public String toString() {
        return delegate.toString();
    }
}
