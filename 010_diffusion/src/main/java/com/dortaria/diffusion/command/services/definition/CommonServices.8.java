package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.command.commands.log.Protocol15LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.Protocol18LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.commands.security.Protocol14PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.Protocol22PathPermissionsSetSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsSerialiser;
import com.dortaria.diffusion.statistics.Protocol16MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol21MeasuredEntityClassMetricsRequestSerialiser;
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
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.CreateTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResultSerialiser;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecificationSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;

/**
 * Definitions of services, each choosing its request and response serialisers from the peer's
 * protocol version and client type. A null serialiser means the service has no format for that
 * combination. Within each method the highest protocol test comes first and the first match wins,
 * so a new tier must go above the older ones.
 */
public final class CommonServices {
    private static final class ServiceDefinition132 extends ServiceDefinitionImpl<LogEntriesRequest, LogEntriesResponse> {
        /**
         * Returns null for protocols below 15 and for client types other than ANDROID, JAVA and
         * JAVASCRIPT_BROWSER. The switch needs a non-null type whenever the protocol is 15 or
         * more.
         */
        @Override
        public Serialiser<LogEntriesResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Testing 15 first would give protocol 18 peers the older response layout.
            if (protocol >= 18) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol18LogEntriesResponseSerialiser.class);
                    // Other client types leave the switch and reach the next check, which accepts
                    // the same three types, so they end with null.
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

    private static final class ServiceDefinition135 extends ServiceDefinitionImpl<Metrics.SessionMetricCollector, ErrorReportList> {
        ServiceDefinition135(){
            super(135, "PUT_SESSION_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<Metrics.SessionMetricCollector> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // There are three tiers. Protocol 24 and above use the current format for every client
            // type. Protocol 22 and 23 use the protocol 16 format for every type. Protocol 16 to
            // 21 use it only for ANDROID, JAVA and JAVASCRIPT_BROWSER. So protocol 23 with DOTNET
            // gets Protocol16SessionMetricCollectorSerialiser, while protocol 21 with DOTNET gets
            // null.
            if (protocol >= 24) {
                return serialisers.getInstance(SessionMetricCollectorSerialiser.class);
            }
            // From protocol 22 the client type is not read, so a null type is accepted here. It
            // would fail in the switch below.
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
            // Both branches return the same serialiser; reaching protocol 22 only widens which
            // client types may use it.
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

    private static final class ServiceDefinition136 extends ServiceDefinitionImpl<String, Void> {
        ServiceDefinition136(){
            super(136, "REMOVE_SESSION_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Both branches return StringSerialiser. Protocol 22 only lifts the client type
            // restriction that applies from 16 to 21.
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

    private static final class ServiceDefinition137 extends ServiceDefinitionImpl<Void, SessionMetricCollectorList> {
        ServiceDefinition137(){
            super(137, "LIST_SESSION_METRIC_COLLECTORS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // As in the other metric collector services, protocol 22 and above serve every client
            // type. Protocol 16 to 21 serve only the three listed types.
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
            // Same protocol tiers, serialiser versions and client types as the request serialiser
            // of ServiceDefinition135.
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

    private static final class ServiceDefinition138 extends ServiceDefinitionImpl<NamedTopicViewSpecification, CreateTopicViewResult> {
        ServiceDefinition138() {
            super(138, "CREATE_TOPIC_VIEW", null, "true");
        }

        @Override
        public Serialiser<NamedTopicViewSpecification> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Only PYTHON is excluded here. Every other client type, including C, DOTNET and IOS,
            // which the switch-based definitions leave out, is served from protocol 16. A null
            // type passes this test.
            if (protocol >= 16 && type!=ClientType.PYTHON) {
                return serialisers.getInstance(NamedTopicViewSpecificationSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<CreateTopicViewResult> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16 && type!=ClientType.PYTHON) {
                return serialisers.getInstance(CreateTopicViewResultSerialiser.class);
            }
            return null;
        }
    }

    private static final class ServiceDefinition139 extends ServiceDefinitionImpl<String, Void> {
        ServiceDefinition139() {
            super(139, "REMOVE_TOPIC_VIEW", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Same protocol and client type rule as ServiceDefinition138, so the topic view
            // services accept the same peers.
            if (protocol >= 16 && type!=ClientType.PYTHON) {
                return serialisers.getInstance(StringSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16 && type!=ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    private static final class ServiceDefinition141 extends ServiceDefinitionImpl<Void, ListTopicViewsResult> {
        ServiceDefinition141() {
            super(141, "LIST_TOPIC_VIEWS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16 && type!=ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<ListTopicViewsResult> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16 && type!=ClientType.PYTHON) {
                return serialisers.getInstance(ListTopicViewsResultSerialiser.class);
            }
            return null;
        }
    }

    private static final class ServiceDefinition142 extends ServiceDefinitionImpl<Void, ServerMetrics> {
        ServiceDefinition142() {
            super(142, "GET_SERVER_METRICS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Unlike the metric collector services, no protocol admits further client types here.
            // Only these three are ever served, and below protocol 16 the result is null.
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

    private static final class ServiceDefinition143 extends ServiceDefinitionImpl<Void, GlobalPermissionsSet> {
        ServiceDefinition143() {
            super(143, "LIST_GLOBAL_PERMISSIONS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Excludes only PYTHON, like the topic view services, so C, DOTNET and IOS are served
            // from protocol 16.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<GlobalPermissionsSet> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(GlobalPermissionsSetSerialiser.class);
            }
            return null;
        }
    }

    private static final class ServiceDefinition144 extends ServiceDefinitionImpl<String, PathPermissionsSet> {
        ServiceDefinition144() {
            super(144, "LIST_PATH_PERMISSIONS", null, "false");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The request layout never changes with protocol. Only the response below has a
            // protocol 22 variant.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(StringSerialiser.class);
            }
            return null;
        }

        /**
         * From protocol 22 the layout depends on client type. C keeps the protocol 14 layout,
         * while ANDROID, DOTNET, IOS, JAVA and JAVASCRIPT_BROWSER get the protocol 22 layout. For
         * example, protocol 22 with IOS gives Protocol22PathPermissionsSetSerialiser, while
         * protocol 21 with IOS or protocol 22 with C gives Protocol14PathPermissionsSetSerialiser.
         */
        @Override
        public Serialiser<PathPermissionsSet> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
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
                    // Any other type, PYTHON included, leaves the switch and is handled by the
                    // check below. So a type not named here still gets the protocol 14 layout at
                    // protocol 22 and above, unless it is PYTHON.
                    default:
                }
            }
            // PYTHON gets null at every protocol, as it does from the request serialiser, so
            // neither direction has a format for it.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol14PathPermissionsSetSerialiser.class);
            }
            return null;
        }
    }

    private static final class ServiceDefinition145 extends ServiceDefinitionImpl<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics> {
        ServiceDefinition145() {
            super(145, "GET_MEASURED_ENTITY_CLASS_METRICS", null, "false");
        }

        @Override
        public Serialiser<MeasuredEntityClassMetricsRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Protocol 21 and above use the newer request layout, and 16 to 20 the older one. For
            // example, protocol 20 with JAVA gives
            // Protocol16MeasuredEntityClassMetricsRequestSerialiser, and protocol 21 with JAVA
            // gives Protocol21MeasuredEntityClassMetricsRequestSerialiser.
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
            // The response layout is the same for every protocol from 16. Only the request layout
            // has versions.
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

    private static final class ServiceDefinition146 extends ServiceDefinitionImpl<Metrics.TopicMetricCollector, Void> {
        ServiceDefinition146() {
            super(146, "PUT_TOPIC_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<Metrics.TopicMetricCollector> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // There are four tiers. Protocol 25 and above use the current format, and 24 uses the
            // protocol 24 format. Protocol 22 and 23 use the protocol 16 format for any client
            // type, and 16 to 21 use it only for the three listed types. For example, protocol 24
            // with DOTNET gives Protocol24TopicMetricCollectorSerialiser.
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
            // The response is always empty. Protocol only decides which client types may call,
            // with all types allowed from 22.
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

    private static final class ServiceDefinition147 extends ServiceDefinitionImpl<String, Void> {
        ServiceDefinition147(){
            super(147, "REMOVE_TOPIC_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Same rule as REMOVE_SESSION_METRIC_COLLECTOR: StringSerialiser for every type from
            // 22, and for three types from 16 to 21.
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

    private static final class ServiceDefinition148 extends ServiceDefinitionImpl<Void, TopicMetricCollectorList> {
        ServiceDefinition148(){
            super(148, "LIST_TOPIC_METRIC_COLLECTORS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The request carries no body. The tiers only gate which client types may list
            // collectors.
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
            // The tiers and serialiser versions mirror the request serialiser of
            // ServiceDefinition146. A peer at protocol 24 therefore gets
            // Protocol24TopicMetricCollectorListSerialiser, and at 23 it gets the protocol 16 list
            // format.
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

    private static final class ServiceDefinition149 extends ServiceDefinitionImpl<JmxFetchRequest, JmxFetchResponse> {
        ServiceDefinition149() {
            super(149, "FETCH_JMX_VALUES", null, "false");
        }

        @Override
        public Serialiser<JmxFetchRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Protocol 20 and above get the newer request layout, 17 to 19 the older one, and
            // below 17 null. Only ANDROID, JAVA and JAVASCRIPT_BROWSER are served at any protocol,
            // and a null type fails in the switch from protocol 17.
            if (protocol >= 20) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol20JmxFetchRequestSerialiser.class);
                    default:
                }
            }
            // Reached by protocol 20 and above only for client types the first switch rejected.
            // Those types are rejected here too.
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
    }
}
