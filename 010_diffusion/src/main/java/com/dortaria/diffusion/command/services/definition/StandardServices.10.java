package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.commands.Protocol14UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol22UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol5UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEventSerialiser;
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
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableSerialiser;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchList;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchListSerialiser;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.GetTopicViewResultSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Service definition registry containing standard service definitions.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /**
     * Service 171 provides gateway request and response serialisers, for JAVA clients only, chosen
     * by protocol version.
     */
    private static final class ServiceDefinition171
        extends ServiceDefinitionImpl<GatewayRequest, GatewayResponse> {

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

    /**
     * Service 42, NOTIFY_UNSUBSCRIPTION, is a one-way definition. Each accessor caches a single
     * serialiser rather than a request and response pair.
     */
    private static final class ServiceDefinition42
        extends ServiceDefinitionImpl<UnsubscriptionNotification, Void>
        implements OneWayServiceDefinition<UnsubscriptionNotification> {

        /**
         * The index in the field name does not follow the protocol number. serialiser0 holds the
         * Protocol14 serialiser, serialiser1 the Protocol5 serialiser, and serialiser2 the
         * Protocol22 serialiser. Check the accessor body rather than the name when choosing one.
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
    }
}
