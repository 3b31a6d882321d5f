package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.command.commands.Protocol29TopicSelectionRequestSerialiser;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.commands.TopicSelectionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.types.ErrorReportList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Service definitions common to all client types.
 */
public final class CommonServices {

    /**
     * Services indexed by ID.
     */
    @SuppressFBWarnings("MS_PKGPROTECT")
    public static final ServiceDefinition<?, ?>[] BY_SERVICE_ID = new ServiceDefinition<?, ?>[205];

    /**
     * A {@code SUBSCRIBE} command.
     */
    public static final ServiceDefinition<TopicSelectionRequest, Void>
        SUBSCRIBE = new ServiceDefinition3();

    /**
     * An {@code UNSUBSCRIBE} command.
     */
    public static final ServiceDefinition<TopicSelectionRequest, Void>
        UNSUBSCRIBE = new ServiceDefinition4();

    /**
     * A {@code CHANGE_PRINCIPAL} command.
     * <p/>
     * Changes the reported principal for a session.
     */
    public static final ServiceDefinition<ChangePrincipalRequest, Boolean>
        CHANGE_PRINCIPAL = new ServiceDefinition5();

    /**
     * A {@code SUBSCRIBE_CONTROL} command.
     */
    public static final ServiceDefinition<SubscriptionRequest, Void>
        SUBSCRIBE_CONTROL = new ServiceDefinition10();

    /**
     * An {@code UNSUBSCRIBE_CONTROL} command.
     */
    public static final ServiceDefinition<SubscriptionRequest, Void>
        UNSUBSCRIBE_CONTROL = new ServiceDefinition11();

    /**
     * An {@code ADD_QUEUE_EVENT_HANDLER} command.
     * <p/>
     * Adds an event listener that will be notified on certain queue
     * events.
     */
    public static final ServiceDefinition<QueueEventRequest, Void>
        QUEUE_EVENT_HANDLER = new ServiceDefinition13();

    /**
     * A {@code CLOSE_CLIENT} command.
     * <p/>
     * Closes the client connection.
     */
    public static final ServiceDefinition<CloseClientRequest, Void>
        CLOSE_CLIENT = new ServiceDefinition14();

    /**
     * A {@code SET_CLIENT_CONFLATION} command.
     * <p/>
     * This allows the queue conflation parameters to be adjusted
     * after the client has connected
     */
    public static final ServiceDefinition<SetClientQueueConflationRequest, Void>
        SET_CLIENT_CONFLATION = new ServiceDefinition15();

    /**
     * A {@code SERVER_CONTROL_REGISTRATION} command.
     * <p/>
     * Registers for server control callbacks.
     */
    public static final ServiceDefinition<ControlRegistrationRequestImpl, Void>
        SERVER_CONTROL_REGISTRATION = new ServiceDefinition18();

    /**
     * A {@code SERVER_CONTROL_DEREGISTRATION} command.
     * <p/>
     * Deregisters callbacks for server control.
     */
    public static final ServiceDefinition<ControlRegistrationParameters, Void>
        SERVER_CONTROL_DEREGISTRATION = new ServiceDefinition19();

    /**
     * A {@code TOPIC_CONTROL_REGISTRATION} command.
     * <p/>
     * Registers for topic control callbacks.
     */
    public static final ServiceDefinition<TopicControlRegistrationRequest, Void>
        TOPIC_CONTROL_REGISTRATION = new ServiceDefinition20();

    /**
     * A {@code TOPIC_CONTROL_DEREGISTRATION} command.
     * <p/>
     * Deregisters callbacks for topic control.
     */
    public static final ServiceDefinition<TopicControlRegistrationParameters, Void>
        TOPIC_CONTROL_DEREGISTRATION = new ServiceDefinition21();

    /**
     * A {@code MISSING_TOPIC_PROPAGATION} command.
     */
    public static final ServiceDefinition<MissingTopicPropagationRequest, Boolean>
        MISSING_TOPIC_PROPAGATION = new ServiceDefinition49();

    /**
     * A {@code MISSING_TOPIC} command.
     */
    public static final ServiceDefinition<MissingTopicRequest, Boolean>
        MISSING_TOPIC = new ServiceDefinition50();

    /**
     * A {@code PING} command.
     */
    public static final ServiceDefinition<PingRequest, PingResponse>
        SYSTEM_PING = new ServiceDefinition55();

    /**
     * A {@code USER_PING} command.
     */
    public static final ServiceDefinition<PingRequest, PingResponse>
        USER_PING = new ServiceDefinition56();

    /**
     * The {@code GET_SYSTEM_AUTHENTICATION} service.
     */
    public static final ServiceDefinition<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration>
        GET_SYSTEM_AUTHENTICATION = new ServiceDefinition57();

    /**
     * The {@code UPDATE_SYSTEM_AUTHENTICATION} service.
     */
    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList>
        UPDATE_SYSTEM_AUTHENTICATION = new ServiceDefinition58();

    /**
     * The {@code GET_SECURITY} service.
     */
    public static final ServiceDefinition<Void, SecurityControl.SecurityConfiguration>
        GET_SECURITY = new ServiceDefinition59();

    /**
     * The {@code UPDATE_SECURITY} service.
     */
    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList>
        UPDATE_SECURITY = new ServiceDefinition60();

    /**
     * A {@code MESSAGE_RECEIVER_CONTROL_REGISTRATION} command. Registers for
     * topic messaging control callbacks
     */
    @Deprecated
    public static final ServiceDefinition<MessageReceiverControlRegistrationRequest, Void>
        MESSAGE_RECEIVER_CONTROL_REGISTRATION = new ServiceDefinition63();

    /**
     * A {@code MESSAGE_RECEIVER_CONTROL_DEREGISTRATION} command.
     * <p/>
     * Deregisters callbacks for topic messaging control.
     */
    @Deprecated
    public static final ServiceDefinition<MessageReceiverControlRegistrationParameters, Void>
        MESSAGE_RECEIVER_CONTROL_DEREGISTRATION = new ServiceDefinition64();

    /**
     * A {@code FILTER_SUBSCRIBE} command.
     */
    public static final ServiceDefinition<SubscriptionByFilterRequest, CountOrParserErrors>
        FILTER_SUBSCRIBE = new ServiceDefinition65();

    /**
     * A {@code FILTER_UNSUBSCRIBE} command.
     */
    public static final ServiceDefinition<SubscriptionByFilterRequest, CountOrParserErrors>
        FILTER_UNSUBSCRIBE = new ServiceDefinition66();

    /**
     * A {@code GET_SESSION_PROPERTIES} command.
     */
    public static final ServiceDefinition<GetSessionPropertiesRequest, GetSessionPropertiesResult>
        GET_SESSION_PROPERTIES = new ServiceDefinition67();

    /**
     * A {@code SET_TOPIC_DETAILS_LEVEL} command.
     * <p/>
     * This changes the detail level
     */
    public static final ServiceDefinition<SetTopicDetailsLevelRequest, Void>
        SET_TOPIC_DETAILS_LEVEL = new ServiceDefinition68();

    /**
     * A {@code SESSION_PROPERTIES_REGISTRATION} command.
     */
    @Deprecated
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void>
        SESSION_PROPERTIES_REGISTRATION = new ServiceDefinition69();

    /**
     * A {@code SESSION_PROPERTIES_REGISTRATION_2} command.
     */
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void>
        SESSION_PROPERTIES_REGISTRATION_2 = new ServiceDefinition81();

    /**
     * A {@code TOPIC_REMOVAL} command.
     */
    public static final ServiceDefinition<RemoveTopicsRequest, Integer>
        TOPIC_REMOVAL = new ServiceDefinition83();

    /**
     * A {@code RANGE_QUERY} command.
     */
    public static final ServiceDefinition<RangeQueryRequest, RangeQueryResult>
        RANGE_QUERY = new ServiceDefinition84();

    /**
     * A {@code SEND} command.
     */
    public static final ServiceDefinition<MessagingSendRequest, MessagingResponse>
        MESSAGING_SEND = new ServiceDefinition85();

    /**
     * A {@code SET_TOPIC} command.
     */
    public static final ServiceDefinition<SetTopicRequest, Void>
        SET_TOPIC = new ServiceDefinition118();

    static {
        // Each definition is stored at the index equal to the numeric ID it passes to its
        // constructor, so a lookup by ID returns that definition. For example, ServiceDefinition3
        // is built with ID 3 and stored in slot 3. Slots that are never assigned stay null, so
        // callers must treat a null entry as an unknown ID. The array has 205 slots, which allows
        // IDs 0 to 204. Assigning an ID of 205 or more throws ArrayIndexOutOfBoundsException while
        // the class initialises, and the class then fails to load. This block runs after all the
        // static field initialisers above it, so the constants it stores are already constructed.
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
        BY_SERVICE_ID[97] = MESSAGING_RECEIVER_CONTROL_REGISTRATION;
        BY_SERVICE_ID[98] = MESSAGING_RECEIVER_CONTROL_DEREGISTRATION;
        BY_SERVICE_ID[99] = TIME_SERIES_APPEND;
        BY_SERVICE_ID[100] = TIME_SERIES_EDIT;
        BY_SERVICE_ID[102] = MESSAGING_FILTER_SENDER;
        BY_SERVICE_ID[105] = SET_SESSION_PROPERTIES;
        BY_SERVICE_ID[106] = SET_SESSION_PROPERTIES_FILTER;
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
        BY_SERVICE_ID[151] = APPLY_JSON_PATCH;
        BY_SERVICE_ID[157] = CREATE_REMOTE_SERVER;
        BY_SERVICE_ID[158] = REMOVE_REMOTE_SERVER;
        BY_SERVICE_ID[159] = REPLACE_LICENCE;
        BY_SERVICE_ID[162] = CLOSE_CLIENT_FILTER;
        BY_SERVICE_ID[163] = SET_CLIENT_CONFLATION_FILTER;
        BY_SERVICE_ID[164] = LIST_REMOTE_SERVERS;
        BY_SERVICE_ID[165] = CHECK_REMOTE_SERVER;
        BY_SERVICE_ID[166] = TIME_SERIES_TIMESTAMP_APPEND;
        BY_SERVICE_ID[168] = SESSION_FETCH;
        BY_SERVICE_ID[170] = GATEWAY_CLIENT_REQUEST;
        BY_SERVICE_ID[171] = GATEWAY_REQUEST;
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
        BY_SERVICE_ID[184] = SECONDARY_ACCEPTOR_REGISTRATION;
        BY_SERVICE_ID[185] = GET_GATEWAY_CLIENT_DETAIL_LIST;
        BY_SERVICE_ID[186] = GET_METRICS;
        BY_SERVICE_ID[187] = SET_METRIC_ALERT;
        BY_SERVICE_ID[188] = LIST_METRIC_ALERTS;
        BY_SERVICE_ID[189] = SESSION_EVENT_REGISTRATION;
        BY_SERVICE_ID[190] = SESSION_EVENT_DEREGISTRATION;
        BY_SERVICE_ID[191] = REMOVE_METRIC_ALERT;
        BY_SERVICE_ID[195] = USAGE_SNAPSHOT;
        BY_SERVICE_ID[196] = GET_SESSION_LOCK;
        BY_SERVICE_ID[197] = GET_SESSION_LOCKS;
        BY_SERVICE_ID[198] = GET_SELECTORS;
        BY_SERVICE_ID[199] = UNSUBSCRIBE_ALL;
        BY_SERVICE_ID[200] = UNSUBSCRIBE_ALL_BY_FILTER;
        BY_SERVICE_ID[201] = UNSUBSCRIBE_ALL_CONTROL;
        BY_SERVICE_ID[202] = GET_OWN_SESSION_PROPERTIES;
        BY_SERVICE_ID[203] = RE_AUTHENTICATE;
        BY_SERVICE_ID[204] = REVOKE_AUTHENTICATION;
        // These assignments are out of numeric order. That is harmless because each line writes
        // its own slot. Keep every index unique, though: a repeated index silently replaces the
        // earlier definition, and no error is raised.
        BY_SERVICE_ID[42] = NOTIFY_UNSUBSCRIPTION;
        BY_SERVICE_ID[70] = SESSION_PROPERTIES_EVENT;
        BY_SERVICE_ID[82] = SESSION_PROPERTIES_EVENT_2;
        BY_SERVICE_ID[87] = NOTIFY_SUBSCRIPTION;
        BY_SERVICE_ID[92] = TOPIC_NOTIFICATION_EVENTS;
        BY_SERVICE_ID[93] = TOPIC_DESCENDANT_EVENTS;
        BY_SERVICE_ID[103] = FILTER_RESPONSE;
    }

    /**
     * This class only holds static definitions and the lookup table, so it is never instantiated.
     */
    private CommonServices() {}

    /**
     * The ID 3 passed to the constructor must match the slot assigned in the static block. The
     * request serialiser depends on both the protocol version and the client type. The response
     * serialiser is offered in exactly the same cases, so a request and its reply are supported
     * together or not at all.
     */
    private static final class ServiceDefinition3 extends ServiceDefinitionImpl<TopicSelectionRequest, Void> {
        ServiceDefinition3() {
            super(
                3,
                "SUBSCRIBE",
                null,
                "true");
        }

        /**
         * The results by client and protocol version are as follows. A non-Python client at 29 or
         * later gets Protocol29TopicSelectionRequestSerialiser. Python at 25 gets
         * TopicSelectionRequestSerialiser. A non-Python client at 10 gets
         * TopicSelectionRequestSerialiser. Python at 10 gets null, and so does any client below 4.
         */
        @Override
        public Serialiser<TopicSelectionRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {
            // This check must come before the check for 19 or later. Otherwise non-Python clients
            // at 29 or later would be given the older serialiser. Python clients skip this branch
            // at every version.
            if (protocolVersion >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29TopicSelectionRequestSerialiser.class);
            }
            // Python clients reach this branch from version 19 onward. This is the only branch
            // that admits them.
            if (protocolVersion >= 19) {
                return serialisers.getInstance(TopicSelectionRequestSerialiser.class);
            }
            // This branch covers only non-Python clients from version 4 to 18, because any version
            // of 19 or later has already returned.
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                // null used for Python below protocol 19.
                return serialisers.getInstance(TopicSelectionRequestSerialiser.class);
            }
            // Null is returned for every client below version 4 and for Python below version 19.
            // Callers must handle a null serialiser here.
            return null;
        }

        /**
         * The branches mirror requestSerialiserFor. Every branch that returns a serialiser returns
         * NullSerialiser, so the Void response carries no payload. Null is returned in exactly the
         * cases where the request serialiser is null.
         */
        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            if (protocolVersion >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocolVersion >= 19) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                // null used for Python below protocol 19.
                return serialisers.getInstance(NullSerialiser.class);
            }
            // This null matches the null request serialiser for versions below 4 and for Python
            // below 19.
            return null;
        }
    }

    /**
     * This class has the same serialiser selection as ServiceDefinition3 and differs only in its
     * ID and name. The ID 4 must match the slot assigned in the static block. If the version rules
     * for SUBSCRIBE change, keep this class in step so that subscribe and unsubscribe accept the
     * same clients.
     */
    private static final class ServiceDefinition4 extends ServiceDefinitionImpl<TopicSelectionRequest, Void> {
        ServiceDefinition4() {
            super(
                4,
                "UNSUBSCRIBE",
                null,
                "true");
        }

        /**
         * This uses the same precedence as the SUBSCRIBE request. The check for 29 or later must
         * come first so that non-Python clients at 29 or later get
         * Protocol29TopicSelectionRequestSerialiser. Python at 19 or later gets
         * TopicSelectionRequestSerialiser. Null is returned below 4, and for Python below 19.
         */
        @Override
        public Serialiser<TopicSelectionRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType clientType,
                int protocolVersion) {
            if (protocolVersion >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol29TopicSelectionRequestSerialiser.class);
            }
            if (protocolVersion >= 19) {
                return serialisers.getInstance(TopicSelectionRequestSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                // null used for Python below protocol 19.
                return serialisers.getInstance(TopicSelectionRequestSerialiser.class);
            }
            return null;
        }

        /**
         * NullSerialiser is returned in exactly the cases where the request serialiser is
         * non-null, and null otherwise.
         */
        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            if (protocolVersion >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocolVersion >= 19) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                // null used for Python below protocol 19.
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * This class overrides neither serialiser method, so serialiser selection for CHANGE_PRINCIPAL
     * comes from ServiceDefinitionImpl. The ID 5 must match the slot assigned in the static block.
     */
    private static final class ServiceDefinition5 extends ServiceDefinitionImpl<ChangePrincipalRequest, Boolean> {
        ServiceDefinition5() {
            super(
                5,
                "CHANGE_PRINCIPAL",
                null,
                "true");
        }
    }

}
