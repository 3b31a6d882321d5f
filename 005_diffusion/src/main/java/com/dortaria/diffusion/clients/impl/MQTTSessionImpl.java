/*
 * Adapts a client session to MQTT. Decoded MQTT packets arrive as listener callbacks and are
 * mapped onto the session's generic subscribe, unsubscribe and publish operations, and each is
 * answered with the matching acknowledgement packet. The ping, subscribe, unsubscribe and publish
 * handlers each call resetPing before doing their work. Topic filters are converted to selector
 * expressions and parsed, and a failure for one filter becomes a reason code rather than failing
 * the whole request. When the session closes, the close reason is translated into an MQTT
 * DISCONNECT carrying a matching reason code.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagechannel.MQTTListener;
import com.dortaria.diffusion.mqtt.DisconnectReason;
import com.dortaria.diffusion.mqtt.MQTTFilters;
import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;
import com.dortaria.diffusion.mqtt.MQTTPubAckReason;
import com.dortaria.diffusion.mqtt.MQTTSharedSubscriptionsUnsupportedException;
import com.dortaria.diffusion.mqtt.MQTTSubscribeReason;
import com.dortaria.diffusion.mqtt.MQTTTopicFilterInvalidException;
import com.dortaria.diffusion.mqtt.MQTTUnsubscribeReason;
import com.dortaria.diffusion.mqtt.message.DisconnectMQTTMessage;
import com.dortaria.diffusion.mqtt.message.PingrespMQTTMessage;
import com.dortaria.diffusion.mqtt.message.PubackMQTTMessage;
import com.dortaria.diffusion.mqtt.message.SubackMQTTMessage;
import com.dortaria.diffusion.mqtt.message.UnsubackMQTTMessage;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateRouter;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * MQTT Session representation.
 *
 */
final class MQTTSessionImpl extends ClientImpl implements MQTTListener {
    private static final Logger LOG = I18nLogger.getLogger(MQTTSessionImpl.class);

    /**
     * Builds the session in the CONNECTING state and initialises its properties before the
     * principal is read. If an MQTT client ID is present, it then registers the session with the
     * take-over service. The callback passed to that service only logs a warning with the
     * conflict, client ID and session ID when take-over is refused.
     */
    static MQTTSessionImpl create(
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        ConnectionInfo connectionInfo,
        Map<String, String> sessionProperties) {

        final MQTTSessionImpl result = new MQTTSessionImpl(
            sessionProperties,
            connectionInfo,
            connectorContext,
            clientContext,
            multiplexerClientFactory,
            State.CONNECTING);

        result.initialiseProperties(sessionProperties);

        final String clientId = sessionProperties.get("$MQTTClientId");
        // A null or empty client ID skips take-over registration entirely, so such sessions are
        // never matched against earlier ones.
        if (clientId != null && !clientId.isEmpty()) {
            final InternalSessionId sessionId = result.getSessionId();
            clientContext.getMQTTSessionTakeOver().onNewMQTTSession(
                sessionId,
                clientId,
                result.getPrincipal(),
                conflict -> LOG.warn(
                    "MQTT_SESSION_TAKE_OVER_NOT_PERMITTED",
                    conflict,
                    clientId,
                    sessionId));
        }

        return result;
    }

    private MQTTSessionImpl(
        Map<String, String> sessionProperties,
        ConnectionInfo connectionInfo,
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        State initialState) {
        super(sessionProperties,
            connectionInfo,
            connectorContext,
            clientContext,
            multiplexerClientFactory,
            initialState);
    }

    /**
     * The inherited ping hook does nothing for this session type, so the server sends no ping of
     * its own; the client's PINGREQ is answered in mqttPing instead.
     */
    @Override
    protected void sendPing() {
        // MQTT sessions do not send pings.
    }

    @Override
    protected void cleanUpMultiplexerAfterClose(ClientControl.CloseReason reason) {
        // Each close reason maps to the nearest MQTT disconnect reason code. For example,
        // MESSAGE_QUEUE_LIMIT_REACHED becomes QUOTA_EXCEEDED, and FAILED_OVER is reported the same
        // way as SESSION_TAKEN_OVER.
        switch (reason) {
            case CLOSED_BY_CLIENT:
                mqttDisconnect(DisconnectReason.NORMAL_DISCONNECTION);
                break;
            case ABORTED:
            case CLOSED_BY_CONTROLLER:
            case EXPIRED:
            case REVOKED:
                mqttDisconnect(DisconnectReason.ADMINISTRATIVE_ACTION);
                break;
            case INTERNAL_ERROR:
            case LOST_MESSAGES:
                mqttDisconnect(DisconnectReason.IMPLEMENTATION_SPECIFIC_ERROR);
                break;
            case FAILED_OVER:
            case SESSION_TAKEN_OVER:
                mqttDisconnect(DisconnectReason.SESSION_TAKEN_OVER);
                break;
            case MESSAGE_QUEUE_LIMIT_REACHED:
                mqttDisconnect(DisconnectReason.QUOTA_EXCEEDED);
                break;
            case MESSAGE_TOO_LARGE:
                mqttDisconnect(DisconnectReason.PACKET_TOO_LARGE);
                break;
            case INVALID_INBOUND_MESSAGE:
                mqttDisconnect(DisconnectReason.MALFORMED_PACKET);
                break;
            case CLIENT_UNRESPONSIVE:
                mqttDisconnect(DisconnectReason.KEEP_ALIVE_TIMEOUT);
                break;
            // Any other close reason sends no DISCONNECT packet and just closes and unregisters
            // the message channel, with a completion action that does nothing.
            default:
                getMultiplexerClient().closeMessageChannelAndUnregister(() -> { });
        }
    }

    @Override
    public CurrentPrincipal.RestoreAuthentication withSessionSecurityContext() {
        return super.withSessionSecurityContext();
    }

    @Override
    public void mqttDisconnect(DisconnectReason reason) {
        // The DISCONNECT packet is handed to unregisterAndSendAbort as the abort message, rather
        // than being queued with send.
        unregisterAndSendAbort(new DisconnectMQTTMessage(reason));
    }

    @Override
    public void mqttPing() {
        resetPing();
        // PINGRESP has no variable content, so one shared instance is sent for every ping.
        send(PingrespMQTTMessage.INSTANCE);
    }

    @Override
    public void mqttSubscribe(final short packetIdentifier,
        final List<String> topicFilters) throws MQTTSharedSubscriptionsUnsupportedException {
        // Filters are processed in order, so the SUBACK reason list lines up with the requested
        // filters. For example, ["a/b", "c/d"] where the second is refused gives [GRANTED_QOS0,
        // NOT_AUTHORIZED]. A shared-subscription exception is rethrown out of the stream, which
        // aborts the whole request, and no SUBACK is sent.
        resetPing();
        final List<MQTTSubscribeReason> results = topicFilters
            .stream()
            .map(LambdaCheckedExceptionWorkarounds.rethrowFunction(this::mqttSubscribe))
            .collect(Collectors.toList());

        send(new SubackMQTTMessage(packetIdentifier, results));
    }

    /**
     * Returns a per-filter outcome. An unparseable filter is logged at info level and reported as
     * TOPIC_FILTER_INVALID, and an access refusal is reported as NOT_AUTHORIZED. Every accepted
     * filter is granted at QoS 0 only.
     */
    private MQTTSubscribeReason mqttSubscribe(
        final String topicFilter) throws MQTTSharedSubscriptionsUnsupportedException {
        final InternalTopicSelector selector;
        try {
            selector = filterToTopicSelector(topicFilter);
        }
        catch (MQTTTopicFilterInvalidException e) {
            LOG.info("MQTT_INVALID_FILTER", topicFilter, e.getMessage(), this);
            return MQTTSubscribeReason.TOPIC_FILTER_INVALID;
        }

        try {
            // Subscribes in the empty-string scope; mqttUnsubscribe removes from the same scope.
            subscribe(selector, "");
        }
        catch (AccessDeniedException e) {
            return MQTTSubscribeReason.NOT_AUTHORIZED;
        }

        return MQTTSubscribeReason.GRANTED_QOS0;
    }

    @Override
    public void mqttUnsubscribe(final short packetIdentifier,
                                final List<String> topicFilters) {
        // This mirrors mqttSubscribe, but every exception is handled per filter, so an UNSUBACK is
        // always sent with one reason for each filter, in request order.
        resetPing();
        final List<MQTTUnsubscribeReason> results = topicFilters
            .stream()
            .map(this::mqttUnsubscribe)
            .collect(Collectors.toList());

        send(new UnsubackMQTTMessage(packetIdentifier, results));
    }

    private MQTTUnsubscribeReason mqttUnsubscribe(
        final String topicFilter) {
        final InternalTopicSelector selector;
        try {
            selector = filterToTopicSelector(topicFilter);
        }
        catch (MQTTTopicFilterInvalidException e) {
            LOG.info("MQTT_INVALID_FILTER", topicFilter, e.getMessage(), this);
            return MQTTUnsubscribeReason.TOPIC_FILTER_INVALID;
        }
        catch (MQTTSharedSubscriptionsUnsupportedException e) {
            // A shared-subscription filter is answered as NO_SUBSCRIPTION_EXISTED rather than
            // aborting, because such a subscription could never have been created by
            // mqttSubscribe.
            return MQTTUnsubscribeReason.NO_SUBSCRIPTION_EXISTED;
        }

        try {
            unsubscribe(selector, "", Topics.UnsubscribeReason.REQUESTED);
        }
        catch (AccessDeniedException e) {
            return MQTTUnsubscribeReason.NOT_AUTHORIZED;
        }

        return MQTTUnsubscribeReason.SUCCESS;
    }

    private InternalTopicSelector filterToTopicSelector(final String topicFilter)
        throws MQTTTopicFilterInvalidException, MQTTSharedSubscriptionsUnsupportedException {

        final String expression;
        // filterToSelector may itself throw either checked exception, and these propagate
        // unchanged to the caller.
        expression = MQTTFilters.filterToSelector(topicFilter);

        try {
            // The parser's IllegalArgumentException is rewrapped as an invalid-filter exception
            // that records both the filter and the generated expression, so callers only need to
            // handle the MQTT exception types.
            return getClientContext().getTopicSelectorParser().parse(expression);
        }
        catch (IllegalArgumentException e) {
            throw new MQTTTopicFilterInvalidException(
                "filterToSelector(" +
                topicFilter +
                ") produced invalid selector expression: " +
                expression);
        }
    }

    @Override
    public void mqttPublish(String topicName, int qos, short packetIdentifier, MQTTPayloadFormat payloadFormat,
        byte[] payload) {
        resetPing();

        // An invalid topic name is rejected before routing, so no update is attempted.
        if (!MQTTFilters.isValidTopicName(topicName)) {
            sendPuback(qos, packetIdentifier, MQTTPubAckReason.TOPIC_NAME_INVALID);
            return;
        }

        final MQTTTopicUpdateRouter topicUpdateServices = getClientContext().getMQTTTopicUpdateRouter();
        // Routing is asynchronous, so the PUBACK is sent from the completion callback, possibly
        // after this method has returned. Success maps to SUCCESS, an AccessDeniedException to
        // NOT_AUTHORIZED, and any other failure to IMPLEMENTATION_SPECIFIC_ERROR.
        topicUpdateServices
            .mqttPublish(topicName , payloadFormat, payload)
            .whenComplete((result, e) -> {
                final MQTTPubAckReason reason;
                if (e == null) {
                    reason = MQTTPubAckReason.SUCCESS;
                }
                else if (e instanceof AccessDeniedException) {
                    LOG.debug("{}: MQTT publish to {} not authorised", this, topicName);
                    reason = MQTTPubAckReason.NOT_AUTHORIZED;
                }
                else {
                    // The guard avoids calling getMessage when debug logging is off.
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("{}: MQTT publish to {} rejected: {}", this, topicName, e.getMessage());
                    }
                    reason = MQTTPubAckReason.IMPLEMENTATION_SPECIFIC_ERROR;
                }

                sendPuback(qos, packetIdentifier, reason);
            });
    }

    private void sendPuback(int qos, short packetIdentifier, final MQTTPubAckReason reason) {
        // Only QoS 1 publishes are acknowledged. QoS 0, and any other value such as 2, get no
        // PUBACK here.
        if (qos == 1) {
            send(new PubackMQTTMessage(packetIdentifier, reason));
        }
    }

}
