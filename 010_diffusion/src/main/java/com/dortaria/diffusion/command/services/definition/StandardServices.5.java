package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellationSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol15FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol16FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol17FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol18FetchQuerySerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequest;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequestSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Each nested definition maps a client type and protocol version to the request and response
 * serialiser pair for one numbered service. It returns null when that client cannot use the
 * service at that version.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /**
     * The response type is Void, so the response side uses NullSerialiser.
     */
    private static final class ServiceDefinition115 extends ServiceDefinitionImpl<SessionLockRequestCancellation, Void> {

        private volatile Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            // The volatile field is read once into r, so the null check and the return both use
            // the same value.
            Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            // Built on first use and then stored. If two threads arrive together, each builds and
            // stores its own pair. Each caller still receives a complete pair, and later calls
            // return whichever was written last.
            return this.serialisers0 = Pair.<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>>of(
                context.getInstance(SessionLockRequestCancellationSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
        }

        /**
         * Each client type has its own minimum version: JAVA 14, DOTNET 15, IOS 16. Any other
         * type, or a version below the minimum, gets null. For example, DOTNET at 14 gets null
         * while JAVA at 14 gets the pair.
         */
        @Override
        public Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // Each check names a single client type, so their order does not change the result
            // here.
            if (protocolVersion >= 16  &&  clientType == ClientType.IOS) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15  &&  clientType == ClientType.DOTNET) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 14  &&  clientType == ClientType.JAVA) {
                return this.serialisers0(context);
            }

            return null;
        }
    }


    private static final class ServiceDefinition116 extends ServiceDefinitionImpl<SessionLockAcquisition, Boolean> {
        ServiceDefinition116() {
            super(116, "RELEASE_SESSION_LOCK", null, "false");
        }

        private volatile Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>> serialisers0;

        private Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>>of(
                context.getInstance(SessionLockAcquisitionSerialiser.class),
                context.getInstance(BooleanSerialiser.class)
            );
        }

        /**
         * Minimum versions are IOS 16; DOTNET, JAVASCRIPT_BROWSER and C 15; JAVA 14. PYTHON gets
         * null at any version.
         */
        @Override
        public Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 16  &&  clientType == ClientType.IOS) {
                return this.serialisers0(context);
            }

            // At version 15 or above, the listed types return here. Every other type, including
            // IOS below 16, continues to the JAVA check.
            if (protocolVersion >= 15) {
                switch (clientType) {
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            // A JAVA client at version 15 or above reaches this check because the switch does not
            // list JAVA and its default does not return. A return in that default would cut JAVA
            // off.
            if (protocolVersion >= 14  &&  clientType == ClientType.JAVA) {
                return this.serialisers0(context);
            }

            return null;
        }
    }


    private static final class ServiceDefinition117 extends ServiceDefinitionImpl<FetchQuery, FetchQueryResult> {
        ServiceDefinition117() {
            super(117, "FETCH_QUERY", null, null);
        }

        private volatile Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers0;
        /**
         * One cached pair per request encoding; serialisersFor picks among them by protocol
         * version.
         */
        private volatile Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers1;
        private volatile Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers2;
        private volatile Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers3;

        private Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>>of(
                context.getInstance(Protocol16FetchQuerySerialiser.class),
                context.getInstance(FetchQueryResultSerialiser.class)
            );
        }

        private Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers1(SerialisationContext context) {
            Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> r = this.serialisers1;

            if (r != null) {
                return r;
            }

            return this.serialisers1 = Pair.<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>>of(
                context.getInstance(Protocol17FetchQuerySerialiser.class),
                context.getInstance(FetchQueryResultSerialiser.class)
            );
        }

        private Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers2(SerialisationContext context) {
            Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> r = this.serialisers2;

            if (r != null) {
                return r;
            }

            return this.serialisers2 = Pair.<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>>of(
                context.getInstance(Protocol18FetchQuerySerialiser.class),
                context.getInstance(FetchQueryResultSerialiser.class)
            );
        }

        private Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers3(SerialisationContext context) {
            Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> r = this.serialisers3;

            if (r != null) {
                return r;
            }

            // The suffix does not follow the protocol number: serialisers3 holds the Protocol15
            // request serialiser. All four pairs share FetchQueryResultSerialiser, so only the
            // request encoding varies with the version.
            return this.serialisers3 = Pair.<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>>of(
                context.getInstance(Protocol15FetchQuerySerialiser.class),
                context.getInstance(FetchQueryResultSerialiser.class)
            );
        }

        /**
         * The request serialiser changes with the protocol version; the response serialiser is the
         * same for every version.
         */
        @Override
        public Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // Checks run from the newest protocol down and the first match wins. A JAVA client at
            // version 19 gets the Protocol18 pair, at 17 the Protocol17 pair, and at 16 the
            // Protocol16 pair.
            if (protocolVersion >= 18  &&  clientType != ClientType.PYTHON) {
                return this.serialisers2(context);
            }

            if (protocolVersion >= 17  &&  clientType != ClientType.PYTHON) {
                return this.serialisers1(context);
            }

            // Only the listed types get the Protocol16 pair here. The pairs above already took
            // every non-PYTHON client at 17 or above, so this branch only decides version 16.
            if (protocolVersion >= 16) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            // An IOS client at exactly version 16 is not listed in the switch above, so it falls
            // through to here and gets the Protocol15 pair. PYTHON is excluded in every branch, so
            // a PYTHON client gets null for this service at any version.
            if (protocolVersion >= 15  &&  clientType != ClientType.PYTHON) {
                return this.serialisers3(context);
            }

            return null;
        }
    }


    private static final class ServiceDefinition118 extends ServiceDefinitionImpl<SetTopicRequest, Void> {
        ServiceDefinition118() {
            super(118, "SET_TOPIC", null, "true");
        }

        private volatile Pair<Serialiser<SetTopicRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<SetTopicRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<SetTopicRequest>, Serialiser<Void>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<SetTopicRequest>, Serialiser<Void>>of(
                context.getInstance(SetTopicRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
        }

        /**
         * Returns null for a client type not listed or for a version below that type's minimum.
         */
        @Override
        public Pair<Serialiser<SetTopicRequest>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // PYTHON needs version 22. A PYTHON client below that gets null, because the switch
            // further down does not list PYTHON.
            if (protocolVersion >= 22 && clientType == ClientType.PYTHON) {
                return this.serialisers0(context);
            }

            // IOS needs version 16, one above the types in the switch below.
            if (protocolVersion >= 16  &&  clientType == ClientType.IOS) {
                return this.serialisers0(context);
            }

            // JAVA needs version 15 here, while the session lock services accept JAVA from 14. A
            // JAVA client at 14 gets null.
            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }


    private static final class ServiceDefinition119 extends ServiceDefinitionImpl<AuthenticatorRegistrationRequest, Void> {
        ServiceDefinition119() {
            super(119, "AUTHENTICATOR_REGISTRATION", null, "true");
        }

        private volatile Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>>of(
                context.getInstance(AuthenticatorRegistrationRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
        }

        /**
         * Returns null when the client type or version does not qualify.
         */
        @Override
        public Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // JAVASCRIPT_BROWSER needs version 16, one above JAVA, DOTNET and C. IOS and PYTHON
            // are never listed, so they get null at any version.
            if (protocolVersion >= 16  &&  clientType == ClientType.JAVASCRIPT_BROWSER) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }


    private static final class ServiceDefinition120 extends ServiceDefinitionImpl<AuthenticatorRequest, AuthenticatorResponse> {
        ServiceDefinition120() {
            super(120, "AUTHENTICATOR", null, null);
        }

        private volatile Pair<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>> serialisers0;

        private Pair<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>>of(
                context.getInstance(AuthenticatorRequestSerialiser.class),
                context.getInstance(AuthenticatorResponseSerialiser.class)
            );
        }

        @Override
        public Pair<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // Same client and version rules as AUTHENTICATOR_REGISTRATION: JAVASCRIPT_BROWSER from
            // 16, JAVA, DOTNET and C from 15, and null for IOS and PYTHON.
            if (protocolVersion >= 16  &&  clientType == ClientType.JAVASCRIPT_BROWSER) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }


    private static final class ServiceDefinition121 extends ServiceDefinitionImpl<AuthenticatorRegistrationParameters, Void> {
        ServiceDefinition121() {
            super(121, "AUTHENTICATOR_DEREGISTRATION", null, "true");
        }

        private volatile Pair<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>>of(
                context.getInstance(AuthenticatorRegistrationParametersSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
        }

        @Override
        public Pair<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // Same client and version rules as AUTHENTICATOR_REGISTRATION. IOS and PYTHON get null
            // at any version.
            if (protocolVersion >= 16  &&  clientType == ClientType.JAVASCRIPT_BROWSER) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }


    private static final class ServiceDefinition122 extends ServiceDefinitionImpl<AddAndSetTopicRequest, TopicControl.AddTopicResult> {
        ServiceDefinition122() {
            super(122, "ADD_AND_SET_TOPIC", null, "true");
        }

        private volatile Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>> serialisers0;

        private Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>>of(
                context.getInstance(AddAndSetTopicRequestSerialiser.class),
                context.getInstance(AddTopicResultSerialiser.class)
            );
        }

        /**
         * Returns null for a client type not listed or for a version below that type's minimum.
         */
        @Override
        public Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // PYTHON needs version 20 here but 22 for SET_TOPIC. A PYTHON client at 20 or 21 can
            // use this service but gets null from SET_TOPIC.
            if (protocolVersion >= 20 && clientType == ClientType.PYTHON) {
                return this.serialisers0(context);
            }

            // IOS needs version 16, one above the types in the switch below.
            if (protocolVersion >= 16  &&  clientType == ClientType.IOS) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }


    private static final class ServiceDefinition123 extends ServiceDefinitionImpl<ChangeAuthorisationRolesRequest, Void> {
        ServiceDefinition123() {
            super(123, "CHANGE_AUTHORISATION_ROLES", null, "true");
        }

        private volatile Pair<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>>of(
                context.getInstance(ChangeAuthorisationRolesRequestSerialiser.class),
                context.getInstance(NullSerialiser.class)
            );
        }

        @Override
        public Pair<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // JAVASCRIPT_BROWSER needs version 16 and JAVA, DOTNET and C need 15. IOS and PYTHON
            // get null at any version.
            if (protocolVersion >= 16  &&  clientType == ClientType.JAVASCRIPT_BROWSER) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }


    private static final class ServiceDefinition124 extends ServiceDefinitionImpl<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors> {
        ServiceDefinition124() {
            super(124, "CHANGE_AUTHORISATION_ROLES_FILTER", null, "true");
        }

        private volatile Pair<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>> serialisers0;

        private Pair<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>> r = this.serialisers0;

            if (r != null) {
                return r;
            }

            return this.serialisers0 = Pair.<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>>of(
                context.getInstance(ChangeAuthorisationRolesFilterRequestSerialiser.class),
                context.getInstance(CountOrParserErrorsSerialiser.class)
            );
        }

        @Override
        public Pair<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>> serialisersFor(SerialisationContext context, ClientType clientType, int protocolVersion) {
            // Same client and version rules as CHANGE_AUTHORISATION_ROLES. IOS and PYTHON get null
            // at any version.
            if (protocolVersion >= 16  &&  clientType == ClientType.JAVASCRIPT_BROWSER) {
                return this.serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (clientType) {
                case JAVA:
                case DOTNET:
                case C:
                    return this.serialisers0(context);
                default:
                    // No serialisers
                }
            }

            return null;
        }
    }


    private static final class ServiceDefinition125 extends ServiceDefinitionImpl<CreateUpdateStreamRequest, CreateUpdateStreamResponse> {
        ServiceDefinition125() {
            super(125, "CREATE_UPDATE_STREAM", null, "true");
        }

        private volatile Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers0;
        private volatile Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers1;

    }


}
