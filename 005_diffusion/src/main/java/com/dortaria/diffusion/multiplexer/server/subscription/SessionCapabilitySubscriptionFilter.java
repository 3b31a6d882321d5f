/*
 * Rejects subscriptions to topics that a session cannot receive: subscribe returns true exactly
 * when the topic is not supported by the subscribing client. MQTT sessions are judged on the topic
 * alone (its type and path). Other sessions are judged on whether a subscription notification
 * serialiser exists for their client type and protocol version. A RECORD_V2 topic can also pass
 * for a non-MQTT session when record compatibility mode is on and the session is not a remote
 * server client; that mode is fixed when the filter is built.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.SubscriberMultiplexerState;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.FastEncoder;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

@Immutable
final class SessionCapabilitySubscriptionFilter implements SubscriptionFilter {
    private static final Logger LOG = I18nLogger.getLogger(SessionCapabilitySubscriptionFilter.class);

    private final SerialisationContext serialisers;
    private final boolean recordCompatibilityMode;

    /* package */ SessionCapabilitySubscriptionFilter(SerialisationContext serialisers) {
        // Reads the flag from the system property named by RECORD_COMPATIBILITY_PROPERTY, so the
        // setting is taken once per filter instance.
        this(
            serialisers,
            ConfigurationUtils.getBooleanSystemProperty(RECORD_COMPATIBILITY_PROPERTY));
    }

    /* package */ SessionCapabilitySubscriptionFilter(SerialisationContext serialisers, boolean recordCompatibilityMode) {
        this.serialisers = serialisers;
        this.recordCompatibilityMode = recordCompatibilityMode;
        if (recordCompatibilityMode) {
            LOG.info("RECORD_COMPATIBILITY_PROPERTY_ENABLED");
        }
    }

    @Override
    public boolean subscribe(
        ServerMultiplexerState state,
        SubscriberMultiplexerState client,
        MultiplexerTopic topic,
        SelectionCache selectionCache) {

        return !isSupportedByClient(topic, client);
    }

    private boolean canPresentRecordV2AsRecord(SubscriberMultiplexerState client) {
        return recordCompatibilityMode && !client.isRemoteServerClient();
    }

    private boolean isSupportedByClient(MultiplexerTopic topic, SubscriberMultiplexerState client) {
        final InternalClient internalClient = client.getInternalClient();
        // MQTT sessions skip the serialiser check entirely; their support depends only on
        // isSupportedByMQTTSession.
        if (internalClient.getConnectionType().getClientType() == ClientType.MQTT) {
            return isSupportedByMQTTSession(topic);
        } else {
            switch (topic.getTopicSpecification().getType()) {
                case DOUBLE:
                case INT64:
                case STRING:
                case TIME_SERIES:
                    return canSerialiseNotification(internalClient);
                case RECORD_V2:
                    // A RECORD_V2 topic passes if it can be serialised or, failing that, if
                    // compatibility mode lets it be shown as a record; the other listed types need
                    // the serialiser.
                    return canSerialiseNotification(internalClient) || canPresentRecordV2AsRecord(client);
                default:
                    break;
            }
            // Any type not listed above is supported for non-MQTT sessions.
            return true;
        }
    }

    private static boolean isSupportedByMQTTSession(MultiplexerTopic topic) {
        if (topic.getTopicSpecification().getType() == TopicType.RECORD_V2) {
            return false;
        }
        final String path = topic.getPath();
        // The path must encode to fewer than 65536 UTF-8 bytes and contain no NUL char. A Java
        // char takes at most three UTF-8 bytes, so a path under 16384 chars (at most 49149 bytes)
        // passes without being measured; a 20000-char ASCII path is measured at 20000 bytes and
        // passes.
        return ((path.length() < 16384) || (FastEncoder.utf8Length(path) < 65536)) && (path.indexOf(0) < 0);
    }

    private boolean canSerialiseNotification(InternalClient internalClient) {
        return CommonServices.NOTIFY_SUBSCRIPTION.requestSerialiserFor(serialisers,
            internalClient.getConnectionType().getClientType(),
            internalClient.getProtocolVersion().asByte()) != null;
    }
}
