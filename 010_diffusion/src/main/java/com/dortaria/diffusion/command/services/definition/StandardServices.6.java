package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequestSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.command.commands.log.Protocol15LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.Protocol18LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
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
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Holds the definitions for a set of services. Each one picks a request and response serialiser
 * pair from the client type and protocol version, and caches each pair the first time it is used.
 */
public final class StandardServices implements ServiceDefinitionRegistry {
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
     * The PUT_SESSION_METRIC_COLLECTOR service.
     */
    private static final class ServiceDefinition135
            extends ServiceDefinitionImpl<Metrics.SessionMetricCollector, ErrorReportList> {
        ServiceDefinition135() {
            super(135, "PUT_SESSION_METRIC_COLLECTOR", null, "true");
        }

        /**
         * Cached serialisers using the protocol 16 session metric collector serialiser.
         */
        private volatile Pair<Serialiser<Metrics.SessionMetricCollector>, Serialiser<ErrorReportList>>
            serialisers0;

        private volatile Pair<Serialiser<Metrics.SessionMetricCollector>, Serialiser<ErrorReportList>>
            serialisers1;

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
    }
}
