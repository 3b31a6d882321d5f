package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellationSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol15FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol16FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol17FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol18FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol28FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol28FetchQuerySerialiser;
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
import com.dortaria.diffusion.topics.update.conditional.Protocol26AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequestSerialiser;

/**
 * Holds the serialiser choices for a set of numbered services. Each definition picks its request
 * and response serialisers from the client type and protocol version, and returns null where no
 * serialiser applies to that pair.
 */
public final class CommonServices {

    /**
     * Chooses only the response serialiser for adding a topic.
     */
    private static final class ServiceDefinition112
        extends ServiceDefinitionImpl<TopicAddRequest, TopicControl.AddTopicResult> {

        @Override
        public Serialiser<TopicControl.AddTopicResult> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // Both branches return the same serialiser. The split only sets where support starts:
            // Python from 20, other clients from 13. For example, PYTHON at 19 gets null, while
            // JAVA at 13 gets AddTopicResultSerialiser.
            if (protocol >= 20) {
                return serialisers.getInstance(
                        AddTopicResultSerialiser.class
                        );
            } else if (protocol >= 13 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        AddTopicResultSerialiser.class
                        );
            } else {
                return null;
            }
        }
    }

    /**
     * Request and response share the same tiers, so support is decided identically on both sides.
     */
    private static final class ServiceDefinition114
            extends ServiceDefinitionImpl<SessionLockRequest, SessionLockAcquisition> {
        ServiceDefinition114() {
            super(114, "ACQUIRE_SESSION_LOCK", null, "true");
        }

        @Override
        public Serialiser<SessionLockRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // Branches run from the highest protocol down, and the first match wins. Python is
            // served from 25 and other clients from 16. At 15 only the five listed clients are
            // served, and at 14 only JAVA and ANDROID. Below 14, every client gets null.
            if (protocol >= 25) {
                return serialisers.getInstance(
                        SessionLockRequestSerialiser.class
                );
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        SessionLockRequestSerialiser.class
                );
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(
                                SessionLockRequestSerialiser.class
                        );
                    default:
                        break;
                }
            } else if (protocol >= 14) {
                switch (client) {
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                SessionLockRequestSerialiser.class
                        );
                    default:
                        break;
                }
            }

            // Reached when the protocol-14 or protocol-15 switch found no listed client, or when
            // the protocol is below 14.
            return null;
        }

        @Override
        public Serialiser<SessionLockAcquisition> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // Same client and protocol coverage as the request side, so every client that can send
            // the lock request also gets an acquisition serialiser.
            if (protocol >= 25) {
                return serialisers.getInstance(
                        SessionLockAcquisitionSerialiser.class
                );
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        SessionLockAcquisitionSerialiser.class
                );
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(
                                SessionLockAcquisitionSerialiser.class
                                );
                    default:
                        break;
                }
            } else if (protocol >= 14) {
                switch (client) {
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                SessionLockAcquisitionSerialiser.class
                                );
                    default:
                        break;
                }
            }
            // Null for the same client and protocol pairs where the request side returns null.
            return null;
        }
    }

    /**
     * Unlike the other lock services, its tiers are separate if blocks with explicit client lists,
     * and Python joins at 25.
     */
    private static final class ServiceDefinition115
        extends ServiceDefinitionImpl<SessionLockRequestCancellation, Void> {

        ServiceDefinition115() {
            super(115, "CANCEL_ACQUIRE_SESSION_LOCK", null, "true");
        }

        @Override
        public Serialiser<SessionLockRequestCancellation> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // These blocks are not chained with else, so a client missing from one list drops
            // through to the lower checks. Each lower list is a subset of the one above, so the
            // drop-through never matches, and the result depends only on the highest tier the
            // protocol reaches. Adding a client to a lower list alone would also enable it at
            // every higher protocol.
            if (protocol >= 25) {
                switch (client) {
                    case DOTNET:
                    case IOS:
                    case JAVA:
                    case ANDROID:
                    case PYTHON:
                        return serialisers.getInstance(
                                SessionLockRequestCancellationSerialiser.class);
                    default:
                        break;
                }
            }

            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case IOS:
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                SessionLockRequestCancellationSerialiser.class);
                    default:
                        break;
                }
            }

            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                SessionLockRequestCancellationSerialiser.class);
                    default:
                        break;
                }
            }

            if (protocol >= 14) {
                switch (client) {
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                SessionLockRequestCancellationSerialiser.class);
                    default:
                        break;
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // Mirrors the request tiers exactly, so a client gets an empty response serialiser
            // exactly when it gets a cancellation request serialiser. JAVASCRIPT_BROWSER and C
            // appear in no list and always get null.
            if (protocol >= 25) {
                switch (client) {
                    case DOTNET:
                    case IOS:
                    case JAVA:
                    case ANDROID:
                    case PYTHON:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }

            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case IOS:
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }

            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }

            if (protocol >= 14) {
                switch (client) {
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }

            return null;
        }
    }

    /**
     * Same tiers as ACQUIRE_SESSION_LOCK, with the acquisition as the request and a Boolean reply.
     */
    private static final class ServiceDefinition116
        extends ServiceDefinitionImpl<SessionLockAcquisition, Boolean> {

        ServiceDefinition116() {
            super(116, "RELEASE_SESSION_LOCK", null, "false");
        }

        @Override
        public Serialiser<SessionLockAcquisition> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // Same tiers as ACQUIRE_SESSION_LOCK: Python from 25, other clients from 16, five
            // listed clients at 15, and only JAVA and ANDROID at 14.
            if (protocol >= 25) {
                return serialisers.getInstance(
                        SessionLockAcquisitionSerialiser.class
                        );
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        SessionLockAcquisitionSerialiser.class
                        );
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(
                                SessionLockAcquisitionSerialiser.class
                                );
                    default:
                        break;
                }
            } else if (protocol >= 14) {
                switch (client) {
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                SessionLockAcquisitionSerialiser.class
                        );
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // Mirrors the request tiers, so the boolean reply is available exactly where the
            // release request is.
            if (protocol >= 25) {
                return serialisers.getInstance(
                        BooleanSerialiser.class
                );
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        BooleanSerialiser.class
                );
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(
                                BooleanSerialiser.class
                                );
                    default:
                        break;
                }
            } else if (protocol >= 14) {
                switch (client) {
                    case JAVA:
                    case ANDROID:
                        return serialisers.getInstance(
                                BooleanSerialiser.class
                        );
                    default:
                        break;
                }
            }

            return null;
        }
    }

    /**
     * The query and result formats are chosen separately per client, and they move to protocol 28
     * together for the same four clients.
     */
    private static final class ServiceDefinition117
            extends ServiceDefinitionImpl<FetchQuery, FetchQueryResult> {
        ServiceDefinition117() {
            super(117, "FETCH_QUERY", null, "false");
        }

        @Override
        public Serialiser<FetchQuery> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // From 28 the format splits by client. The first four move to the protocol-28 query,
            // while IOS, C and PYTHON stay on the protocol-18 one. For example, JAVA at 28 gets
            // Protocol28FetchQuerySerialiser and IOS at 28 gets Protocol18FetchQuerySerialiser.
            if (protocol >= 28) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol28FetchQuerySerialiser.class);
                    case IOS:
                    case C:
                    case PYTHON:
                        return serialisers.getInstance(Protocol18FetchQuerySerialiser.class);
                    default:
                        break;
                }
            } else if (protocol >= 18) {
                // From 18 up to 27, every client, Python included, uses the protocol-18 query
                // format. Python gets no query serialiser below 18.
                return serialisers.getInstance(Protocol18FetchQuerySerialiser.class);
            } else if (protocol >= 17 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol17FetchQuerySerialiser.class);
            }

            // Reached at protocols 15 and 16 by every client, at 17 by Python only, and at 28 and
            // above by a client in neither list above. At 16, IOS keeps the protocol-15 query
            // format while the other listed clients move to the protocol-16 one.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol16FetchQuerySerialiser.class);
                    case IOS:
                        return serialisers.getInstance(Protocol15FetchQuerySerialiser.class);
                    default:
                        break;
                }
            }
            // Catches every non-Python client at 15, plus any non-Python client that fell through
            // the checks above. For example, JAVA at 15 gets Protocol15FetchQuerySerialiser, while
            // PYTHON below 18 gets null.
            if (protocol >= 15 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol15FetchQuerySerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<FetchQueryResult> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // Uses the same client split as the request side from 28, so a client sending the
            // protocol-28 query gets the protocol-28 result. A client in neither list gets null
            // here, because the else-if chain ends with no further checks.
            if (protocol >= 28) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol28FetchQueryResultSerialiser.class);
                    case IOS:
                    case C:
                    case PYTHON:
                        return serialisers.getInstance(FetchQueryResultSerialiser.class);
                    default:
                        break;
                }
            } else if (protocol >= 18) {
                // Results reach Python from 18 and other clients from 15, matching where the
                // request side starts serving each.
                return serialisers.getInstance(FetchQueryResultSerialiser.class);
            } else if (protocol >= 15 && client != ClientType.PYTHON)  {
                return serialisers.getInstance(FetchQueryResultSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Newer request formats at 26 and 27 apply only to non-Python clients. The response is always
     * NullSerialiser.
     */
    private static final class ServiceDefinition118
            extends ServiceDefinitionImpl<SetTopicRequest, Void> {

        ServiceDefinition118() {
            super(118, "SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<SetTopicRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // The first match wins, so the order matters. Non-Python clients take the newest
            // format they support, 27 before 26. Python skips both and first matches at 22, so it
            // always gets the base SetTopicRequestSerialiser, even at 27 and above.
            if (protocol >= 27 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        Protocol27SetTopicRequestSerialiser.class);
            } else if (protocol >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        Protocol26SetTopicRequestSerialiser.class);
            } else if (protocol >= 22) {
                return serialisers.getInstance(SetTopicRequestSerialiser.class);
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(SetTopicRequestSerialiser.class);
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(SetTopicRequestSerialiser.class);
                    default:
                        break;
                }
            }

            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // Every branch returns NullSerialiser. The thresholds keep this response available for
            // the same client and protocol pairs as the request side: Python from 22, other
            // clients from 16, and only the five listed clients at 15.
            if (protocol >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            } else if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }

            return null;
        }
    }

    /**
     * Registration, authentication and deregistration all use identical client and protocol tiers.
     */
    private static final class ServiceDefinition119
    extends ServiceDefinitionImpl<AuthenticatorRegistrationRequest, Void> {
        ServiceDefinition119() {
            super(119, "AUTHENTICATOR_REGISTRATION", null, "true");
        }

        @Override
        public Serialiser<AuthenticatorRegistrationRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // The two lists are not chained with else. The protocol-15 list is the protocol-16
            // list minus JAVASCRIPT_BROWSER, so dropping through never adds a match.
            // JAVASCRIPT_BROWSER is served from 16, and DOTNET, JAVA, ANDROID and C from 15. IOS
            // and PYTHON always get null.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers
                            .getInstance(AuthenticatorRegistrationRequestSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers
                            .getInstance(AuthenticatorRegistrationRequestSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // Same client and protocol tiers as the registration request.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition120
    extends ServiceDefinitionImpl<AuthenticatorRequest, AuthenticatorResponse>  {
        ServiceDefinition120() {
            super(120, "AUTHENTICATOR", null, "false");
        }

        @Override
        public Serialiser<AuthenticatorRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // Same tiers as the registration services: JAVASCRIPT_BROWSER from 16, and DOTNET,
            // JAVA, ANDROID and C from 15.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(AuthenticatorRequestSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(AuthenticatorRequestSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<AuthenticatorResponse> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // Same tiers as the authenticator request, so each client that receives a request can
            // send a response.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(AuthenticatorResponseSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(AuthenticatorResponseSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition121
    extends ServiceDefinitionImpl<AuthenticatorRegistrationParameters, Void> {
        ServiceDefinition121() {
            super(121, "AUTHENTICATOR_DEREGISTRATION", null, "true");
        }

        @Override
        public Serialiser<AuthenticatorRegistrationParameters> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // Same tiers as registration, so any client able to register can also deregister.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(AuthenticatorRegistrationParametersSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(AuthenticatorRegistrationParametersSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {
            // Same tiers as the deregistration request.
            if (protocol >= 16) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * Only the request serialiser is chosen here.
     */
    private static final class ServiceDefinition122
            extends ServiceDefinitionImpl<AddAndSetTopicRequest, TopicControl.AddTopicResult> {

        ServiceDefinition122() {
            super(122, "ADD_AND_SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<AddAndSetTopicRequest> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType client,
                int protocol) {

            // The tiers follow the SET_TOPIC request, except that Python starts at 20 instead of
            // 22. Python always gets the base AddAndSetTopicRequestSerialiser, even at 27 and
            // above.
            if (protocol >= 27 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        Protocol27AddAndSetTopicRequestSerialiser.class);
            } else if (protocol >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        Protocol26AddAndSetTopicRequestSerialiser.class);
            } else if (protocol >= 20) {
                return serialisers.getInstance(
                        AddAndSetTopicRequestSerialiser.class);
            } else if (protocol >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(
                        AddAndSetTopicRequestSerialiser.class);
            } else if (protocol >= 15) {
                switch (client) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(
                                AddAndSetTopicRequestSerialiser.class);
                    default:
                        break;
                }
            } else {
                // Below 15, every client gets null.
                return null;
            }

            // Reached only at protocol 15, by a client not listed in the switch, such as IOS or
            // PYTHON.
            return null;
        }
    }

}
