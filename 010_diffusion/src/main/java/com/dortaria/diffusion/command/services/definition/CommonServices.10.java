package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.commands.control.client.Protocol28SessionEventListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEventSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationResponseSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.Protocol29ListMetricAlertsResultSerialiser;
import com.dortaria.diffusion.metrics.alerts.Protocol29SetMetricAlertRequestSerialiser;
import com.dortaria.diffusion.metrics.alerts.Protocol29SetMetricAlertResultSerialiser;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistration;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistrationSerialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableSerialiser;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchList;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchListSerialiser;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.Protocol26MetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol26MetricsResultSerialiser;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.GetTopicViewResultSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotSerialiser;

/**
 * Each nested definition chooses its request and response serialisers from the client type and
 * protocol number passed in, and returns null for any combination it does not serve. Within one
 * definition the request and response checks use the same protocol floor and the same client set,
 * so a combination gets both serialisers or neither. Keep the two methods in step when changing
 * either one.
 */
public final class CommonServices {

    /** Gateway client list service (service 175). */
    private static final class ServiceDefinition175
        extends ServiceDefinitionImpl<Void, GatewayClientList> {

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // A switch on an enum throws NullPointerException when the selector is null, so a null
            // type at protocol 21 or above fails here instead of returning null. Below 21 the
            // switch is never reached and null comes back for any type, null included. This holds
            // for every switch in this file.
            if (protocol >= 21) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);

                    // The empty default leaves the switch without returning, so every unlisted
                    // type falls through to the null below. That includes DOTNET and PYTHON, and
                    // any constant added to ClientType later.
                    default:
                }
            }

            return null;
        }

        /**
         * Must accept exactly the protocols and types the request side accepts: protocol 21 and
         * above for Android, Java and browser JavaScript.
         */
        @Override
        public Serialiser<GatewayClientList> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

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

        ServiceDefinition176() {
            super(
                176,
                "PUT_BRANCH_MAPPING_TABLE",
                null,
                "true");
        }

        /**
         * There is no client-type check, so from protocol 22 every type gets this serialiser, a
         * null type included. At protocol 21 and below the result is null.
         */
        @Override
        public Serialiser<SessionTrees.BranchMappingTable> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            if (protocol >= 22) {
                return serialisers.getInstance(BranchMappingTableSerialiser.class);
            }

            return null;
        }

        /**
         * Same floor as the request, so a branch mapping table can be put only where its empty
         * reply can also be carried.
         */
        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }
    }

    /** "GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS" service. */
    private static final class ServiceDefinition177
        extends ServiceDefinitionImpl<Void, SessionTreeBranchList> {

        ServiceDefinition177() {
            super(
                177,
                "GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS",
                null,
                "false");
        }

        /**
         * Like 176 and 178, this does not look at the client type. The three session tree services
         * become available together at protocol 22.
         */
        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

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

            if (protocol >= 22) {
                return serialisers.getInstance(SessionTreeBranchListSerialiser.class);
            }

            return null;
        }
    }

    /** "GET_BRANCH_MAPPING_TABLE" service. */
    private static final class ServiceDefinition178
        extends ServiceDefinitionImpl<String, SessionTrees.BranchMappingTable> {

        ServiceDefinition178() {
            super(
                178,
                "GET_BRANCH_MAPPING_TABLE",
                null,
                "false");
        }

        /**
         * The request is sent as a plain string through the shared StringSerialiser.
         */
        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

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

            if (protocol >= 22) {
                return serialisers.getInstance(BranchMappingTableSerialiser.class);
            }

            return null;
        }
    }

    /** "MISSING_TOPIC_PROPAGATOR" service. */
    private static final class ServiceDefinition179
        extends ServiceDefinitionImpl<MissingTopicEvent, Void> {

        ServiceDefinition179() {
            super(
                179,
                "MISSING_TOPIC_PROPAGATOR",
                null,
                "false");
        }

        /**
         * From protocol 23 only Android and Java are served. Browser JavaScript, which can fetch
         * the gateway client list of service 175, gets null here.
         */
        @Override
        public Serialiser<MissingTopicEvent> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            if (protocol >= 23) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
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

            // Mirrors the request: only Android and Java from protocol 23 get the empty reply.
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

    /** "GATEWAY_REGISTRATION" service. */
    private static final class ServiceDefinition180
        extends ServiceDefinitionImpl<GatewayClient, GatewayRegistrationResponse> {

        ServiceDefinition180() {
            super(
                180,
                "GATEWAY_REGISTRATION",
                null,
                "true");
        }

        /**
         * Registration (180) and save-configuration (181) both send a GatewayClient under the same
         * floor of 23 and the same two client types. So any client that can register can also save
         * its configuration.
         */
        @Override
        public Serialiser<GatewayClient> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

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

        ServiceDefinition182() {
            super(
                182,
                "GET_TOPIC_VIEW",
                null,
                "false");
        }

        /**
         * This check compares by reference, so a null type passes it and gets a serialiser rather
         * than an exception. From protocol 24 every type except PYTHON is served, unknown ones
         * included. This is the opposite of the listed-types switches elsewhere in the file.
         */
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

        /**
         * Mirrors the request check, including the null-type case, so Python clients get neither
         * side at any protocol.
         */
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

            // Validation needs protocol 24 and Android or Java. A client at protocol 23 can
            // register and save configuration but gets null here.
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

            // Floor 25 with Android and Java only; every other type at any protocol gets null.
            if (protocol >= 25) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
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

            if (protocol >= 25) {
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

    /** "GET_GATEWAY_CLIENT_DETAIL_LIST" service. */
    private static final class ServiceDefinition185
        extends ServiceDefinitionImpl<GatewayClientDetailListRequest, GatewayClientDetailList> {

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

            // Browser JavaScript is served here as in 175, while registration, save-configuration
            // and validation exclude it.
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

            // DOTNET first appears in a client list here. For example, DOTNET at protocol 26 gets
            // both metrics serialisers, but DOTNET at protocol 25, or PYTHON at any protocol, gets
            // null.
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

            // Setting, listing (188) and removing (191) metric alerts share the floor of 29 and
            // the same four client types. So any client able to set an alert can also list and
            // remove it.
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

            // The request carries no body, hence NullSerialiser. It is still gated like the
            // response so that list requests are not accepted where the result cannot be sent.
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

            // Registration and deregistration (190) share the floor of 28 and the same four client
            // types. So a client that can register a session event listener can always send the
            // matching deregistration.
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

            // Unlike most services here, the reply is an ErrorReportList rather than an empty
            // NullSerialiser body. It uses the same floor and clients as the request.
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

        ServiceDefinition190() {
            super(
                190,
                "SESSION_EVENT_DEREGISTRATION",
                null,
                "true");
        }

        /**
         * The request is a ConversationId, written with ConversationIdSerialiser, and is offered
         * to the same clients from the same protocol as registration.
         */
        @Override
        public Serialiser<ConversationId> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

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

            // The request is a plain string through StringSerialiser, gated the same way as set
            // and list.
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

            // Floor 28, but only Android and Java are served. DOTNET and browser JavaScript get
            // null here, even though they reach session event registration at the same protocol.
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

            // Mirrors the request, so the empty reply is offered only where a snapshot can be
            // sent.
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

}
