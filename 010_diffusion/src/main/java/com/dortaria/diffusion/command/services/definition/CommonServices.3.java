package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol29SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol5CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol23MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImplSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol4SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;

/**
 * Common service definitions. Each definition picks request and response
 * serialisers according to the protocol version and client type.
 */
public final class CommonServices {

    /**
     * Serialisers for ChangePrincipalRequest with a Boolean response. Both sides apply the same
     * gate: version 4 or later and not PYTHON.
     */
    private static final class ServiceDefinition5 extends ServiceDefinitionImpl<ChangePrincipalRequest, Boolean> {

        @Override
        public Serialiser<ChangePrincipalRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // Stays null for versions below 4 and for PYTHON at any version.
            Serialiser<ChangePrincipalRequest> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers
                    .getInstance(ChangePrincipalRequestSerialiser.class);
            }
            return serialiser;
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // Null under the same conditions as the request serialiser.
            Serialiser<Boolean> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers.getInstance(BooleanSerialiser.class);
            }
            return serialiser;
        }
    };

    /**
     * The request format changes at version 29. The response is Void, so it is always a
     * NullSerialiser when present.
     */
    private static final class ServiceDefinition10
        extends ServiceDefinitionImpl<SubscriptionRequest, Void> {

        ServiceDefinition10() {
            super(
                10,
                "SUBSCRIBE_CONTROL",
                null,
                "true");
        }

        @Override
        public Serialiser<SubscriptionRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // This must be tested before the version 4 branch. Both use >=, so swapping them would
            // give versions 29 and up the older SubscriptionRequestSerialiser. PYTHON gets null at
            // every version.
            if (protocolVersion >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(
                    Protocol29SubscriptionRequestSerialiser.class);
            }

            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers
                    .getInstance(SubscriptionRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            Serialiser<Void> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers.getInstance(NullSerialiser.class);
            }
            return serialiser;
        }

    };

    /**
     * Serialiser selection is the same as SUBSCRIBE_CONTROL.
     */
    private static final class ServiceDefinition11
        extends ServiceDefinitionImpl<SubscriptionRequest, Void> {

        ServiceDefinition11() {
            super(
                11,
                "UNSUBSCRIBE_CONTROL",
                null,
                "true");
        }

        @Override
        public Serialiser<SubscriptionRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Same order rule as SUBSCRIBE_CONTROL: the version 29 format must be checked before
            // the version 4 one.
            if (protocolVersion >= 29 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(
                    Protocol29SubscriptionRequestSerialiser.class);
            }

            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers
                    .getInstance(SubscriptionRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            Serialiser<Void> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers.getInstance(NullSerialiser.class);
            }
            return serialiser;
        }

    };

    /**
     * Handler registration for client queue events, limited to four client types.
     */
    private static final class ServiceDefinition13
        extends ServiceDefinitionImpl<QueueEventRequest, Void> {

        ServiceDefinition13() {
            super(
                13,
                "QUEUE_EVENT_HANDLER",
                null,
                "false");
        }

        @Override
        public Serialiser<QueueEventRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Only DOTNET, IOS, JAVA and ANDROID qualify. JAVASCRIPT_BROWSER, PYTHON and C get
            // null at every version.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                    return serialisers
                        .getInstance(QueueEventRequestSerialiser.class);
                default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Same four client types as the request side.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }
            return null;
        }

    };

    /**
     * Uses two request formats, split at version 12, with a different set of client types on each
     * side of the split.
     */
    private static final class ServiceDefinition14
        extends ServiceDefinitionImpl<CloseClientRequest, Void> {

        ServiceDefinition14() {
            super(
                14,
                "CLOSE_CLIENT",
                null,
                "true");
        }

        @Override
        public Serialiser<CloseClientRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // From version 12, every client type except PYTHON uses this format. That includes IOS
            // and C, which get nothing below 12.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers
                    .getInstance(CloseClientRequestSerialiser.class);
            }

            // Versions 4 to 11 serve only the four listed types, with the Protocol5 format. JAVA
            // at 11 gets Protocol5CloseClientRequestSerialiser, while IOS at 11 gets null.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(
                        Protocol5CloseClientRequestSerialiser.class);
                default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // The response gates match the request gates above. So each combination has a response
            // serialiser exactly when it has a request serialiser.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }
            return null;
        }

    };

    /**
     * One request format, but the set of client types widens at version 18.
     */
    private static final class ServiceDefinition15
        extends ServiceDefinitionImpl<SetClientQueueConflationRequest, Void> {

        ServiceDefinition15() {
            super(
                15,
                "SET_CLIENT_CONFLATION",
                null,
                "true");
        }

        @Override
        public Serialiser<SetClientQueueConflationRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // From version 18, IOS and JAVASCRIPT_BROWSER are added. The serialiser class is the
            // same as in the version 4 block; only the set of client types grows. IOS at 17 gets
            // null, and IOS at 18 gets SetClientQueueConflationRequestSerialiser.
            if (protocolVersion >= 18) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(
                        SetClientQueueConflationRequestSerialiser.class);
                // An unlisted type leaves the switch and goes on to the version 4 check. PYTHON at
                // 18 misses both lists and gets null.
                default:
                }
            }

            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(
                        SetClientQueueConflationRequestSerialiser.class);
                default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // The response side widens at version 18 for the same types as the request side.
            if (protocolVersion >= 18) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }

            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }
            return null;
        }

    };

    private static final class ServiceDefinition18
        extends ServiceDefinitionImpl<ControlRegistrationRequestImpl, Void> {

        ServiceDefinition18() {
            super(
                18,
                "SERVER_CONTROL_REGISTRATION",
                null,
                "true");
        }

        @Override
        public Serialiser<ControlRegistrationRequestImpl> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Five client types qualify; PYTHON and C get null.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(
                        ControlRegistrationRequestImplSerialiser.class);
                default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }
            return null;
        }

    };

    private static final class ServiceDefinition19
        extends ServiceDefinitionImpl<ControlRegistrationParameters, Void> {

        ServiceDefinition19() {
            super(
                19,
                "SERVER_CONTROL_DEREGISTRATION",
                null,
                "true");
        }

        @Override
        public Serialiser<ControlRegistrationParameters> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Same five client types as SERVER_CONTROL_REGISTRATION, so a client that can register
            // can also deregister.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(
                        ControlRegistrationParametersSerialiser.class);
                default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }
            return null;
        }

    };

    private static final class ServiceDefinition20
        extends ServiceDefinitionImpl<TopicControlRegistrationRequest, Void> {

        ServiceDefinition20() {
            super(
                20,
                "TOPIC_CONTROL_REGISTRATION",
                null,
                "true");
        }

        @Override
        public Serialiser<TopicControlRegistrationRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Unlike server control registration, every type except PYTHON is served here,
            // including C and IOS.
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(
                    TopicControlRegistrationRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            Serialiser<Void> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers.getInstance(NullSerialiser.class);
            }

            return serialiser;
        }

    };

    private static final class ServiceDefinition21
        extends ServiceDefinitionImpl<TopicControlRegistrationParameters, Void> {

        ServiceDefinition21() {
            super(
                21,
                "TOPIC_CONTROL_DEREGISTRATION",
                null,
                "true");
        }

        @Override
        public Serialiser<TopicControlRegistrationParameters> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Same gate as TOPIC_CONTROL_REGISTRATION, so registration and deregistration are
            // available to the same clients.
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(
                    TopicControlRegistrationParametersSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            Serialiser<Void> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers.getInstance(NullSerialiser.class);
            }

            return serialiser;
        }

    };

    /**
     * Served only to JAVA and ANDROID clients.
     */
    private static final class ServiceDefinition49
        extends ServiceDefinitionImpl<MissingTopicPropagationRequest, Boolean> {

        ServiceDefinition49() {
            super(
                49,
                "MISSING_TOPIC_PROPAGATION",
                null,
                "false");
        }

        @Override
        public Serialiser<MissingTopicPropagationRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Only JAVA and ANDROID get a serialiser for this service, at version 4 or later. All
            // other types get null.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers
                        .getInstance(MissingTopicPropagationRequestSerialiser.class);
                default:
                }
            }

            return null;
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // The Boolean response uses the same two client types as the request.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                    return serialisers
                        .getInstance(BooleanSerialiser.class);
                default:
                }
            }

            return null;
        }
    };

    /**
     * The request format changes at version 23. The Boolean response format is the same for every
     * version from 4.
     */
    private static final class ServiceDefinition50
        extends ServiceDefinitionImpl<MissingTopicRequest, Boolean> {

        ServiceDefinition50() {
            super(
                50,
                "MISSING_TOPIC",
                null,
                "false");
        }

        @Override
        public Serialiser<MissingTopicRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Kept ahead of the version 4 check because both use >=. Otherwise versions 23 and up
            // would get MissingTopicRequestSerialiser instead of the Protocol23 format.
            if (protocolVersion >= 23 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(
                    Protocol23MissingTopicRequestSerialiser.class);
            }

            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers
                    .getInstance(MissingTopicRequestSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            Serialiser<Boolean> serialiser = null;
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                serialiser = serialisers.getInstance(BooleanSerialiser.class);
            }

            return serialiser;
        }
    };

    private static final class ServiceDefinition55
        extends ServiceDefinitionImpl<PingRequest, PingResponse> {

        ServiceDefinition55() {
            super(55, "SYSTEM_PING", null, "false");
        }

        @Override
        public Serialiser<PingRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // From version 19 there is no client-type condition, so PYTHON is served too. Both
            // branches return the same serialiser and differ only in which clients qualify. PYTHON
            // at 18 gets null, and PYTHON at 19 gets PingRequestSerialiser.
            if (protocolVersion >= 19) {
                return serialisers.getInstance(PingRequestSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(PingRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<PingResponse> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Same gates as the request: PYTHON is served only from version 19.
            if (protocolVersion >= 19) {
                return serialisers.getInstance(PingResponseSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(PingResponseSerialiser.class);
            }
            return null;
        }
    }

    private static final class ServiceDefinition56
        extends ServiceDefinitionImpl<PingRequest, PingResponse> {

        ServiceDefinition56() {
            super(56, "USER_PING", null, "false");
        }

        @Override
        public Serialiser<PingRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Same version and client gates as SYSTEM_PING.
            if (protocolVersion >= 19) {
                return serialisers.getInstance(PingRequestSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(PingRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<PingResponse> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // Matches the request gates, so PYTHON gets a response only from version 19.
            if (protocolVersion >= 19) {
                return serialisers.getInstance(PingResponseSerialiser.class);
            }
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(PingResponseSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Requests carry no value, and the response format depends on version and client type.
     */
    private static final class ServiceDefinition57 extends ServiceDefinitionImpl<
        Void,
        SystemAuthenticationControl.SystemAuthenticationConfiguration> {

        ServiceDefinition57() {
            super(
                57,
                "GET_SYSTEM_AUTHENTICATION",
                null,
                "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // The request type is Void, so NullSerialiser carries it. C is accepted here along
            // with four other types, but IOS and PYTHON are not.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                }
            }
            return null;
        }

        /**
         * Picks one of three configuration formats by protocol version, newest first. All the
         * tests use >=, so the blocks must stay in descending order or a lower block would catch
         * the higher versions first.
         */
        @Override
        public Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // From version 18, DOTNET, JAVA, ANDROID and JAVASCRIPT_BROWSER get the Protocol18
            // serialiser, while C keeps the Protocol17 one. For example, C at version 20 still
            // gets Protocol17SystemAuthenticationConfigurationSerialiser. IOS and PYTHON hit the
            // default here and in the lower checks, so they end at null.
            if (protocolVersion >= 18) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(
                        Protocol18SystemAuthenticationConfigurationSerialiser.class);
                case C:
                    return serialisers.getInstance(
                        Protocol17SystemAuthenticationConfigurationSerialiser.class);
                default:
                }
            }
            // Reached at version 17 by all five listed types. C at 18 or above never gets here,
            // since it returns in the block above. JAVA at 17 gets Protocol17, and JAVA at 16
            // drops to Protocol4.
            if (protocolVersion >= 17) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(
                        Protocol17SystemAuthenticationConfigurationSerialiser.class);
                default:
                }
            }
            // Versions 4 to 16 use the Protocol4 format. Below version 4, every client type gets
            // null.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(
                        Protocol4SystemAuthenticationConfigurationSerialiser.class);
                default:
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition58 extends ServiceDefinitionImpl<SecurityCommandScript, ErrorReportList> {

        ServiceDefinition58() {
            super(
                58,
                "UPDATE_SYSTEM_AUTHENTICATION",
                null,
                "true");
        }

        @Override
        public Serialiser<SecurityCommandScript> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {

            // Same five client types as GET_SYSTEM_AUTHENTICATION. There is a single request
            // format for every version from 4.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(SecurityCommandScriptSerialiser.class);
                default:
                }
            }
            return null;
        }

        @Override
        public Serialiser<ErrorReportList> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType clientType,
            int protocolVersion) {
            // Errors come back as an ErrorReportList for the same five client types.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers.getInstance(ErrorReportListSerialiser.class);
                default:
                }
            }
            return null;
        }
    }

    /**
     * No serialiser methods are overridden, so selection comes from ServiceDefinitionImpl.
     */
    private static final class ServiceDefinition59 extends ServiceDefinitionImpl<Void, SecurityControl.SecurityConfiguration> {

        ServiceDefinition59() {
            super(
                59,
                "GET_SECURITY",
                null,
                "false");
        }
    }
}
