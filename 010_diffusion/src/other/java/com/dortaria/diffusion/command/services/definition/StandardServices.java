package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.utils.tuple.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Maps numeric service ids to their definitions through a fixed array filled once at class
 * initialisation.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    // Service definitions indexed by service id
    @SuppressFBWarnings("MS_PKGPROTECT")
    public static final ServiceDefinition<?, ?>[] BY_SERVICE_ID =
            new ServiceDefinition[184];

    public static final ServiceDefinition<String, Void> SUBSCRIBE =
            new ServiceDefinition3();

    public static final ServiceDefinition<String, Void> UNSUBSCRIBE =
            new ServiceDefinition4();

    public static final ServiceDefinition<ChangePrincipalRequest, Boolean> CHANGE_PRINCIPAL =
            new ServiceDefinition5();

    public static final ServiceDefinition<SubscriptionRequest, Void> SUBSCRIBE_CONTROL =
            new ServiceDefinition10();

    public static final ServiceDefinition<SubscriptionRequest, Void> UNSUBSCRIBE_CONTROL =
            new ServiceDefinition11();

    public static final ServiceDefinition<QueueEventRequest, Void> QUEUE_EVENT_HANDLER =
            new ServiceDefinition13();

    public static final ServiceDefinition<CloseClientRequest, Void> CLOSE_CLIENT =
            new ServiceDefinition14();

    public static final ServiceDefinition<SetClientQueueConflationRequest, Void> SET_CLIENT_CONFLATION =
            new ServiceDefinition15();

    public static final ServiceDefinition<ControlRegistrationRequestImpl, Void> SERVER_CONTROL_REGISTRATION =
            new ServiceDefinition18();

    public static final ServiceDefinition<ControlRegistrationParameters, Void> SERVER_CONTROL_DEREGISTRATION =
            new ServiceDefinition19();

    public static final ServiceDefinition<TopicControlRegistrationRequest, Void> TOPIC_CONTROL_REGISTRATION =
            new ServiceDefinition20();

    public static final ServiceDefinition<TopicControlRegistrationParameters, Void> TOPIC_CONTROL_DEREGISTRATION =
            new ServiceDefinition21();

    public static final ServiceDefinition<MissingTopicPropagationRequest, Boolean> MISSING_TOPIC_PROPAGATION =
            new ServiceDefinition49();

    public static final ServiceDefinition<MissingTopicRequest, Boolean> MISSING_TOPIC =
            new ServiceDefinition50();

    public static final ServiceDefinition<RoutingSubscriptionControlRequest, Void> ROUTING_SUBSCRIBE_CONTROL =
            new ServiceDefinition51();

    public static final ServiceDefinition<RoutingSubscriptionResponse, Boolean> ROUTING_SUBSCRIBE_CALLBACK =
            new ServiceDefinition52();

    public static final ServiceDefinition<PingRequest, PingResponse> SYSTEM_PING =
            new ServiceDefinition55();

    /**
     * Shares its request and response types with SYSTEM_PING and differs only by id, 56 against
     * 55, so the id alone picks which ping service a call reaches.
     */
    public static final ServiceDefinition<PingRequest, PingResponse> USER_PING =
            new ServiceDefinition56();

    public static final ServiceDefinition<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration> GET_SYSTEM_AUTHENTICATION =
            new ServiceDefinition57();

    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SYSTEM_AUTHENTICATION =
            new ServiceDefinition58();

    public static final ServiceDefinition<Void, SecurityControl.SecurityConfiguration> GET_SECURITY =
            new ServiceDefinition59();

    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SECURITY =
            new ServiceDefinition60();

    /**
     * Still registered under id 63 so incoming requests with this id are recognised.
     */
    @Deprecated
    public static final ServiceDefinition<MessageReceiverControlRegistrationRequest, Void> MESSAGE_RECEIVER_CONTROL_REGISTRATION =
            new ServiceDefinition63();

    @Deprecated
    public static final ServiceDefinition<MessageReceiverControlRegistrationParameters, Void> MESSAGE_RECEIVER_CONTROL_DEREGISTRATION =
            new ServiceDefinition64();

    public static final ServiceDefinition<SessionFilterAndTopicSelector, CountOrParserErrors> FILTER_SUBSCRIBE =
            new ServiceDefinition65();

    public static final ServiceDefinition<SessionFilterAndTopicSelector, CountOrParserErrors> FILTER_UNSUBSCRIBE =
            new ServiceDefinition66();

    public static final ServiceDefinition<GetSessionPropertiesRequest, GetSessionPropertiesResult> GET_SESSION_PROPERTIES =
            new ServiceDefinition67();

    public static final ServiceDefinition<SetTopicDetailsLevelRequest, Void> SET_TOPIC_DETAILS_LEVEL =
            new ServiceDefinition68();

    @Deprecated
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void> SESSION_PROPERTIES_REGISTRATION =
            new ServiceDefinition69();

    /**
     * Uses the same request type as the deprecated SESSION_PROPERTIES_REGISTRATION but a separate
     * id, 81 against 69; both stay registered.
     */
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void> SESSION_PROPERTIES_REGISTRATION_2 =
            new ServiceDefinition81();

    public static final ServiceDefinition<RemoveTopicsRequest, Integer> TOPIC_REMOVAL =
            new ServiceDefinition83();

    static {
        // Each slot index must equal the id passed to that definition's constructor, as with
        // SUBSCRIBE, built with id 3 and stored at 3. Java runs static initialisers in textual
        // order, so this block must come after every field it reads; a field declared later would
        // still be null here. Indexes never seen here, such as 0 to 2 or 6 to 9, stay null.
        BY_SERVICE_ID[3] = SUBSCRIBE;
        BY_SERVICE_ID[4] = UNSUBSCRIBE;
        BY_SERVICE_ID[5] = CHANGE_PRINCIPAL;
        BY_SERVICE_ID[10] = SUBSCRIBE_CONTROL;
        BY_SERVICE_ID[11] = UNSUBSCRIBE_CONTROL;
        BY_SERVICE_ID[13] = QUEUE_EVENT_HANDLER;
        BY_SERVICE_ID[14] = CLOSE_CLIENT;
        BY_SERVICE_ID[15] = SET_CLIENT_CONFLATION;
        BY_SERVICE_ID[18] = SERVER_CONTROL_REGISTRATION;
        BY_SERVICE_ID[19] = SERVER_CONTROL_DEREGISTRATION;
        BY_SERVICE_ID[20] = TOPIC_CONTROL_REGISTRATION;
        BY_SERVICE_ID[21] = TOPIC_CONTROL_DEREGISTRATION;
        BY_SERVICE_ID[49] = MISSING_TOPIC_PROPAGATION;
        BY_SERVICE_ID[50] = MISSING_TOPIC;
        BY_SERVICE_ID[51] = ROUTING_SUBSCRIBE_CONTROL;
        BY_SERVICE_ID[52] = ROUTING_SUBSCRIBE_CALLBACK;
        BY_SERVICE_ID[55] = SYSTEM_PING;
        BY_SERVICE_ID[56] = USER_PING;
        BY_SERVICE_ID[57] = GET_SYSTEM_AUTHENTICATION;
        BY_SERVICE_ID[58] = UPDATE_SYSTEM_AUTHENTICATION;
        BY_SERVICE_ID[59] = GET_SECURITY;
        BY_SERVICE_ID[60] = UPDATE_SECURITY;
        BY_SERVICE_ID[63] = MESSAGE_RECEIVER_CONTROL_REGISTRATION;
        BY_SERVICE_ID[64] = MESSAGE_RECEIVER_CONTROL_DEREGISTRATION;
        BY_SERVICE_ID[65] = FILTER_SUBSCRIBE;
        BY_SERVICE_ID[66] = FILTER_UNSUBSCRIBE;
        BY_SERVICE_ID[67] = GET_SESSION_PROPERTIES;
        BY_SERVICE_ID[68] = SET_TOPIC_DETAILS_LEVEL;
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
        BY_SERVICE_ID[96] = FORWARDING_COMMAND_SERVICE;
        BY_SERVICE_ID[97] = MESSAGING_RECEIVER_CONTROL_REGISTRATION;
        BY_SERVICE_ID[98] = MESSAGING_RECEIVER_CONTROL_DEREGISTRATION;
        BY_SERVICE_ID[99] = TIME_SERIES_APPEND;
        BY_SERVICE_ID[100] = TIME_SERIES_EDIT;
        BY_SERVICE_ID[102] = MESSAGING_FILTER_SENDER;
        BY_SERVICE_ID[105] = SET_SESSION_PROPERTIES;
        BY_SERVICE_ID[106] = SET_SESSION_PROPERTIES_FILTER;
        BY_SERVICE_ID[110] = OWNED_TOPIC_REMOVAL;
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
        BY_SERVICE_ID[128] = STREAM_SET_TOPIC;
        BY_SERVICE_ID[129] = STREAM_APPLY_DELTA;
        BY_SERVICE_ID[130] = STREAM_ADD_TOPIC;
        BY_SERVICE_ID[131] = STREAM_ADD_AND_SET_TOPIC;
        BY_SERVICE_ID[132] = FETCH_LOG_ENTRIES;
        BY_SERVICE_ID[133] = ENSURE_PARTITION_REPLICATED;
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
        BY_SERVICE_ID[150] = PEER_AUTHENTICATOR;
        BY_SERVICE_ID[151] = APPLY_JSON_PATCH;
        BY_SERVICE_ID[152] = PEER_HANDLE_MISSING_TOPIC;
        BY_SERVICE_ID[153] = NOTIFY_TOPIC_REMOVAL_STATE_CHANGE;
        BY_SERVICE_ID[154] = QUERY_TOPIC_REMOVAL_STATE;
        BY_SERVICE_ID[155] = QUERY_CLUSTER_TOPIC_REMOVAL_STATE;
        BY_SERVICE_ID[156] = PEER_MESSAGING_SEND;
        BY_SERVICE_ID[157] = CREATE_REMOTE_SERVER;
        BY_SERVICE_ID[158] = REMOVE_REMOTE_SERVER;
        BY_SERVICE_ID[159] = REPLACE_LICENCE;
        BY_SERVICE_ID[160] = PEER_MESSAGING_SEND_FILTER;
        BY_SERVICE_ID[161] = PEER_MESSAGING_SEND_CLIENT;
        BY_SERVICE_ID[162] = CLOSE_CLIENT_FILTER;
        BY_SERVICE_ID[163] = SET_CLIENT_CONFLATION_FILTER;
        BY_SERVICE_ID[164] = LIST_REMOTE_SERVERS;
        BY_SERVICE_ID[165] = CHECK_REMOTE_SERVER;
        BY_SERVICE_ID[166] = TIME_SERIES_TIMESTAMP_APPEND;
        BY_SERVICE_ID[167] = FORWARD_MQTT_PUBLISH;
        BY_SERVICE_ID[168] = SESSION_FETCH;
        BY_SERVICE_ID[169] = MQTT_SESSION_TAKE_OVER;
        BY_SERVICE_ID[170] = GATEWAY_CLIENT_REQUEST;
        BY_SERVICE_ID[171] = GATEWAY_REQUEST;
        BY_SERVICE_ID[172] = PEER_GATEWAY_CLIENT_REQUEST;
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
        // These entries are not in id order, but order does not matter because every index is
        // distinct. Reusing an index anywhere in this block silently replaces the earlier entry,
        // and nothing here detects it.
        BY_SERVICE_ID[42] = NOTIFY_UNSUBSCRIPTION;
        BY_SERVICE_ID[70] = SESSION_PROPERTIES_EVENT;
        BY_SERVICE_ID[82] = SESSION_PROPERTIES_EVENT_2;
        BY_SERVICE_ID[87] = NOTIFY_SUBSCRIPTION;
        BY_SERVICE_ID[92] = TOPIC_NOTIFICATION_EVENTS;
        BY_SERVICE_ID[93] = TOPIC_DESCENDANT_EVENTS;
        BY_SERVICE_ID[103] = FILTER_RESPONSE;
        BY_SERVICE_ID[104] = PARTITION_EVENT;
        BY_SERVICE_ID[107] = REPLICATION_STREAM_TOPIC_ADDED;
        BY_SERVICE_ID[108] = REPLICATION_STREAM_TOPIC_REMOVED;
        BY_SERVICE_ID[134] = SEND_SERIALISED_OBJECT;
        BY_SERVICE_ID[140] = REMOVE_SERIALISED_OBJECT;
    }

    @Override
    public ServiceDefinition<?, ?> getService(final int serviceId) {
        // Negative ids and ids past the end of the array give null, the same answer as an id in a
        // gap, so callers cannot tell an out-of-range id from an unregistered one.
        if (serviceId < 0 || serviceId >= BY_SERVICE_ID.length) {
            return null;
        }
        return BY_SERVICE_ID[serviceId];
    }

    private static final class ServiceDefinition3 extends ServiceDefinitionImpl<String, Void> {

        /**
         * Built lazily on first use. Volatile means any thread that reads a non-null value sees
         * the pair fully built. Two threads calling at once may each build and return their own
         * pair, and whichever writes last is the one kept.
         */
        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        ServiceDefinition3() {
            super(3, "SUBSCRIBE", null, "true");
        }

        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
            // Read the field once into a local, so the null check and the return use the same
            // reference even if another thread writes in between.
            Pair<Serialiser<String>, Serialiser<Void>> existing = this.serialisers0;
            if(existing != null) return existing;
            Pair<Serialiser<String>, Serialiser<Void>> created = Pair.of(
                serialisers.getInstance(StringSerialiser.class),
                serialisers.getInstance(NullSerialiser.class)
            );
            this.serialisers0 = created;
            return created;
        }

        // Python clients need protocol 19 or later, other clients protocol 4 or later
        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType client, int versionForType)
        {
            // Python at protocol 18 fails this check and also the later one, which excludes
            // Python, so it gets null. A non-Python client at protocol 4 skips this block and
            // matches the next. Null means the service is not offered for that client type and
            // version.
            if(versionForType >= 19) {
                if(client == ClientType.PYTHON) {
                    return serialisers0(serialisers);
                }
            }
            if(versionForType >= 4) {
                if(client != ClientType.PYTHON) {
                    return serialisers0(serialisers);
                }
            }
            // Reached by Python below 19 and by any other client below 4.
            return null;
        }
    }

    private static final class ServiceDefinition4 extends ServiceDefinitionImpl<String, Void> {

        /**
         * Same lazy, possibly duplicated, initialisation as in ServiceDefinition3.
         */
        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        ServiceDefinition4() {
            super(4, "UNSUBSCRIBE", null, "true");
        }

        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
            Pair<Serialiser<String>, Serialiser<Void>> existing = this.serialisers0;
            if(existing != null) return existing;
            Pair<Serialiser<String>, Serialiser<Void>> created = Pair.of(
                serialisers.getInstance(StringSerialiser.class),
                serialisers.getInstance(NullSerialiser.class)
            );
            this.serialisers0 = created;
            return created;
        }

        // Python clients need protocol 19 or later, other clients protocol 4 or later
        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType client, int versionForType)
        {
            // Same version rule as SUBSCRIBE: Python at 19 or later, any other client at 4 or
            // later. For example, Python at 20 gets the pair, and a non-Python client at 3 gets
            // null.
            if(versionForType >= 19) {
                if(client == ClientType.PYTHON) {
                    return serialisers0(serialisers);
                }
            }
            if(versionForType >= 4) {
                if(client != ClientType.PYTHON) {
                    return serialisers0(serialisers);
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition5 extends ServiceDefinitionImpl<ChangePrincipalRequest, Boolean> {

        /**
         * Unlike the two classes above, this class does not override serialisersFor.
         */
        private volatile Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> serialisers0;

        ServiceDefinition5() {
            super(5, "CHANGE_PRINCIPAL", null, "true");
        }

        /**
         * Pairs the change-principal request serialiser with a Boolean result serialiser, matching
         * the type arguments of CHANGE_PRINCIPAL.
         */
        private Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> serialisers0(SerialisationContext serialisers) {
            Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> existing = this.serialisers0;
            if(existing != null) return existing;
            Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> created = Pair.of(
                serialisers.getInstance(ChangePrincipalRequestSerialiser.class),
                serialisers.getInstance(BooleanSerialiser.class)
            );
            this.serialisers0 = created;
            return created;
        }
    }
}
