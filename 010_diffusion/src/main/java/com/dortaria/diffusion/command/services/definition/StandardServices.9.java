package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.Protocol24GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuerySerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.servers.CheckRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.Protocol18ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol23ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotification;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotificationSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResult;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResultSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequest;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequestSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Standard service definitions. Each nested class links a request type to a response type and
 * chooses the serialisers for them from the client type and protocol version. A null result from
 * serialisersFor means that client type and version combination gets no serialisers.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    private static final class ServiceDefinition159
            extends ServiceDefinitionImpl<IBytes, ReplaceLicenceResponse> {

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

    private static final class ServiceDefinition171
            extends ServiceDefinitionImpl<GatewayRequest, GatewayResponse> {

        private volatile Pair<
                Serialiser<GatewayRequest>,
                Serialiser<GatewayResponse>> serialisers0;

        private volatile Pair<
                Serialiser<GatewayRequest>,
                Serialiser<GatewayResponse>> serialisers1;

        ServiceDefinition171() {
            super(
                171,
                "GATEWAY_REQUEST",
                null,
                null
            );
        }

    }

}
