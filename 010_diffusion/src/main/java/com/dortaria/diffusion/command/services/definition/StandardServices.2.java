package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelectorSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.security.common.Protocol14SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol16SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol22SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol4SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/*
 * Nested service definitions, each of which picks and caches the serialisers for a
 * protocol version and client type.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /**
     * Service definition for ping. The serialiser pair depends only on the protocol version and on
     * whether the client is PYTHON. Every accepted combination shares one cached pair.
     */
    private static final class ServiceDefinition55 extends ServiceDefinitionImpl<PingRequest, PingResponse> {

        /**
         * Filled on first use and then reused. It is volatile so a pair written by one thread is
         * seen complete by readers on other threads.
         */
        private volatile Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisers0;
        private Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisers0(
            SerialisationContext context) {
            // The field is read once into a local so the null check and the return see the same
            // value.
            Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            // No lock is taken. Two threads that both find the cache empty may each build a pair.
            // Each returns its own pair, and the field keeps whichever write lands last.
            serialiserPair = Pair.of(
                context.getInstance(PingRequestSerialiser.class),
                context.getInstance(PingResponseSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        /**
         * Returns null when this client type and version have no serialisers for the service. The
         * two checks do not overlap, so their order here does not matter.
         */
        @Override
        public Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // PYTHON clients need version 19 or later. For example, PYTHON at version 18 gets
            // null.
            if (version >= 19 && clientType == ClientType.PYTHON) {
                return serialisers0(context);
            }
            // Every other client type is accepted from version 4. A null clientType is not equal
            // to PYTHON, so it also takes this branch rather than failing.
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * Uses the same version rules and serialisers as ServiceDefinition55, under service id 56.
     */
    private static final class ServiceDefinition56 extends ServiceDefinitionImpl<PingRequest, PingResponse> {

        ServiceDefinition56() {
            super(56, "USER_PING", null, null);
        }

        /**
         * Uses the same unlocked lazy cache as above: concurrent first calls may each build a
         * pair, and the last write stays.
         */
        private volatile Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisers0;
        private Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(PingRequestSerialiser.class),
                context.getInstance(PingResponseSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // PYTHON needs version 19; other client types need version 4.
            if (version >= 19 && clientType == ClientType.PYTHON) {
                return serialisers0(context);
            }
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * Chooses a system authentication configuration serialiser by version and client type. The
     * request has no body, so its side is always NullSerialiser.
     */
    private static final class ServiceDefinition57
        extends ServiceDefinitionImpl<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration> {

        ServiceDefinition57() {
            super(57, "GET_SYSTEM_AUTHENTICATION", null, null);
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisers0;
        private Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol17SystemAuthenticationConfigurationSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisers1;
        private Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisers1(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialiserPair = serialisers1;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol18SystemAuthenticationConfigurationSerialiser.class)
            );
            serialisers1 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisers2;
        private Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisers2(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialiserPair = serialisers2;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol4SystemAuthenticationConfigurationSerialiser.class)
            );
            serialisers2 = serialiserPair;
            return serialiserPair;
        }

        /**
         * The blocks run from the highest version down, so a client gets the newest format it is
         * listed for. A client left out of a higher block falls through to a lower one. For
         * example, C at version 18 is not in the first block and gets the Protocol17 pair. PYTHON
         * and any other unlisted type get null at every version.
         */
        @Override
        public Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 18) {
                // A switch on an enum throws NullPointerException for a null clientType, so this
                // method fails on null instead of returning null.
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                        return serialisers1(context);
                    default:
                        break;
                }
            }
            // Reached at version 17 for any listed type. It is also reached at version 18 or above
            // for C, the one listed type the block above leaves out.
            if (version >= 17) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    default:
                        break;
                }
            }
            // Versions 4 to 16 share the Protocol4 pair for the four listed client types. Below
            // version 4 the result is null.
            if (version >= 4) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers2(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * Takes a security command script and returns an error report list. It is served only to JAVA,
     * DOTNET, JAVASCRIPT_BROWSER and C clients from version 4. Other types, and any version below
     * 4, get null.
     */
    private static final class ServiceDefinition58 extends ServiceDefinitionImpl<SecurityCommandScript, ErrorReportList> {

        ServiceDefinition58() {
            super(58, "UPDATE_SYSTEM_AUTHENTICATION", null, "true");
        }

        private volatile Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisers0;
        private Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(SecurityCommandScriptSerialiser.class),
                context.getInstance(ErrorReportListSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            if (version >= 4) {
                // A null clientType throws here because of the enum switch.
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * Chooses among five security configuration serialisers by version and client type. The
     * request has no body, so its side is always NullSerialiser.
     */
    private static final class ServiceDefinition59
        extends ServiceDefinitionImpl<Void, SecurityControl.SecurityConfiguration> {

        ServiceDefinition59() {
            super(59, "GET_SECURITY", null, null);
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers0;
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol16SecurityConfigurationSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers1;
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers1(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialiserPair = serialisers1;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol17SecurityConfigurationSerialiser.class)
            );
            serialisers1 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers2;
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers2(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialiserPair = serialisers2;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol18SecurityConfigurationSerialiser.class)
            );
            serialisers2 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers3;
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers3(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialiserPair = serialisers3;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol22SecurityConfigurationSerialiser.class)
            );
            serialisers3 = serialiserPair;
            return serialiserPair;
        }

        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers4;
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisers4(
                SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialiserPair = serialisers4;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(NullSerialiser.class),
                context.getInstance(Protocol14SecurityConfigurationSerialiser.class)
            );
            serialisers4 = serialiserPair;
            return serialiserPair;
        }

        /**
         * The blocks must stay ordered newest first, because the first match wins. For example,
         * JAVA at 22 gets the Protocol22 pair. DOTNET at 22 is not listed there, so it falls
         * through and gets the Protocol18 pair. JAVASCRIPT_BROWSER at 15 is not in the version 14
         * block and gets null. Any client below version 14 gets null.
         */
        @Override
        public Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // Only JAVA and JAVASCRIPT_BROWSER take the Protocol22 format. DOTNET and C continue
            // to the version 18 block.
            if (version >= 22) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers3(context);
                    default:
                        break;
                }
            }
            if (version >= 18) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers2(context);
                    default:
                        break;
                }
            }
            if (version >= 17) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers1(context);
                    default:
                        break;
                }
            }
            if (version >= 16) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    default:
                        break;
                }
            }
            // Versions 14 and 15 use the Protocol14 pair. JAVASCRIPT_BROWSER is not listed here,
            // so it needs at least version 16.
            if (version >= 14) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case C:
                        return serialisers4(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * Uses the same payload types, serialisers and client and version rules as
     * ServiceDefinition58, under service id 60.
     */
    private static final class ServiceDefinition60 extends ServiceDefinitionImpl<SecurityCommandScript, ErrorReportList> {

        ServiceDefinition60() {
            super(60, "UPDATE_SECURITY", null, "true");
        }

        private volatile Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisers0;
        private Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(SecurityCommandScriptSerialiser.class),
                context.getInstance(ErrorReportListSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // This only returns a pair for the four listed client types from version 4. Anything
            // else returns null, and a null clientType throws from the switch.
            if (version >= 4) {
                switch (clientType) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * Only the request carries a body. The Void response is paired with NullSerialiser.
     */
    private static final class ServiceDefinition63 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {

        ServiceDefinition63() {
            super(63, "MESSAGE_RECEIVER_CONTROL_REGISTRATION", "6.2", null);
        }

        private volatile Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialisers0;
        private Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // Serves any client type except PYTHON from version 4. A null clientType passes this
            // check.
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * This is the deregistration counterpart of ServiceDefinition63. It has the same version and
     * client rules and a Void response.
     */
    private static final class ServiceDefinition64 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void> {

        ServiceDefinition64() {
            super(64, "MESSAGE_RECEIVER_CONTROL_DEREGISTRATION", "6.2", null);
        }

        private volatile Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> serialisers0;
        private Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // Any client type except PYTHON is served from version 4. Versions below 4 return
            // null.
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * Takes a session filter and topic selector and returns a CountOrParserErrors through
     * CountOrParserErrorsSerialiser2. It is served to any client type except PYTHON from version
     * 4.
     */
    private static final class ServiceDefinition65
        extends ServiceDefinitionImpl<SessionFilterAndTopicSelector, CountOrParserErrors> {

        ServiceDefinition65() {
            super(65, "FILTER_SUBSCRIBE", null, "true");
        }

        private volatile Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisers0;
        private Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(SessionFilterAndTopicSelectorSerialiser.class),
                context.getInstance(CountOrParserErrorsSerialiser2.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // PYTHON clients get null at every version, unlike the ping services, which accept
            // PYTHON from version 19.
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }

    /**
     * This is the unsubscribe counterpart of ServiceDefinition65. It uses the same serialisers and
     * the same client and version rules.
     */
    private static final class ServiceDefinition66
        extends ServiceDefinitionImpl<SessionFilterAndTopicSelector, CountOrParserErrors> {

        ServiceDefinition66() {
            super(66, "FILTER_UNSUBSCRIBE", null, "true");
        }

        private volatile Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisers0;
        private Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisers0(
            SerialisationContext context) {
            Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialiserPair = serialisers0;
            if (serialiserPair != null) {
                return serialiserPair;
            }
            serialiserPair = Pair.of(
                context.getInstance(SessionFilterAndTopicSelectorSerialiser.class),
                context.getInstance(CountOrParserErrorsSerialiser2.class)
            );
            serialisers0 = serialiserPair;
            return serialiserPair;
        }

        @Override
        public Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisersFor(
            SerialisationContext context,
            ClientType clientType,
            int version) {
            // Any client type except PYTHON is served from version 4, and everything else gets
            // null.
            if (version >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(context);
            }
            return null;
        }
    }
}
