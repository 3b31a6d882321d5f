package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.commands.security.Protocol14PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.Protocol22PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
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
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol16SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.CreateTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResultSerialiser;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecificationSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * The definitions of the standard services.
 * <p>
 * Each definition chooses its serialisers by protocol version and client type.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /**
     * Definition with a SessionMetricCollector request and an ErrorReportList response. It keeps
     * two serialiser pairs and chooses between them by protocol version, and below 24 also by
     * client type.
     */
    private static final class ServiceDefinition135 extends ServiceDefinitionImpl<Metrics.SessionMetricCollector, ErrorReportList> {

        /**
         * The instances of serialisers to be used in the earlier versions.
         */
        private volatile Pair<Serialiser<Metrics.SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers0;

        /**
         * The instances of serialisers to be used in this version.
         */
        private volatile Pair<Serialiser<Metrics.SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers1;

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
     * Void, built from the same serialiser types as the other remove services.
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

    }

}
