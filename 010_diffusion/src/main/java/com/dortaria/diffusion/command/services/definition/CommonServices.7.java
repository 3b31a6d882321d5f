package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequestSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.Protocol15CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol15UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol19CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol19UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol26CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol26CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol26UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol27CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol27CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol27UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamIdSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequestSerialiser;

/**
 * Common services.
 */
public final class CommonServices {

    /**
     * Every branch of the response lookup returns the same AddTopicResultSerialiser, and the tests
     * only decide which clients get it. Protocol 20 and above admits any client. Protocols 16 to
     * 19 admit any client but PYTHON. Protocol 15 admits only DOTNET, JAVA, ANDROID,
     * JAVASCRIPT_BROWSER and C. Below 15 the result is null.
     */
    private static final class ServiceDefinition122 extends ServiceDefinitionImpl<AddAndSetTopicRequest, TopicControl.AddTopicResult> {
        @Override
        public Serialiser<TopicControl.AddTopicResult> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 26 && type != ClientType.PYTHON) {
                return serialisers.getInstance(AddTopicResultSerialiser.class);
            }
            // This branch has no client test, so a PYTHON client at protocol 26 or above, turned
            // away by the test above, still gets the serialiser here. Every branch returns the
            // same serialiser, so reordering these tests would change nothing; only their combined
            // conditions decide who gets one.
            if (protocol >= 20) {
                return serialisers.getInstance(AddTopicResultSerialiser.class);
            }
            // This covers protocols 16 to 19 for clients other than PYTHON, since at 20 and above
            // the test before it has already returned.
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(AddTopicResultSerialiser.class);
            }
            if (protocol >= 15) {
                // The switch has no default, so a type not listed drops out to return null. A
                // switch on a null enum throws NullPointerException. A null type only reaches this
                // switch at protocol 15, because at 16 and above the tests before it let null
                // through as not PYTHON.
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(AddTopicResultSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * The request and response lookups admit exactly the same clients at the same protocols. Keep
     * them matched when either one changes.
     */
    private static final class ServiceDefinition123 extends ServiceDefinitionImpl<ChangeAuthorisationRolesRequest, Void> {
        ServiceDefinition123() {
            super(123, "CHANGE_AUTHORISATION_ROLES", null, "true");
        }

        @Override
        public Serialiser<ChangeAuthorisationRolesRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // JAVASCRIPT_BROWSER joins the list only from protocol 16, while DOTNET, JAVA, ANDROID
            // and C need only 15. PYTHON is never listed and always gets null.
            if (protocol >= 16) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(ChangeAuthorisationRolesRequestSerialiser.class);
                }
            }
            // At protocol 16 and up this switch can match nothing the first one missed, since its
            // list is a subset of that one. It only decides protocol 15, where JAVASCRIPT_BROWSER
            // is absent.
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(ChangeAuthorisationRolesRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The client list and protocol steps here must stay the same as the request lookup's.
            if (protocol >= 16) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * This follows the same client and protocol rule as service 123. Five clients are admitted
     * from protocol 16, JAVASCRIPT_BROWSER is missing at 15, and PYTHON is never admitted.
     */
    private static final class ServiceDefinition124 extends ServiceDefinitionImpl<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors> {
        ServiceDefinition124() {
            super(124, "CHANGE_AUTHORISATION_ROLES_FILTER", null, "true");
        }

        @Override
        public Serialiser<ChangeAuthorisationRolesFilterRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(ChangeAuthorisationRolesFilterRequestSerialiser.class);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(ChangeAuthorisationRolesFilterRequestSerialiser.class);
                }
            }
            return null;
        }

        /**
         * The client list and protocol steps here match the request lookup above.
         */
        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
                }
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case C:
                        return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition125 extends ServiceDefinitionImpl<CreateUpdateStreamRequest, CreateUpdateStreamResponse> {
        ServiceDefinition125() {
            super(125, "CREATE_UPDATE_STREAM", null, "true");
        }

        @Override
        public Serialiser<CreateUpdateStreamRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Tests run from the newest protocol down, and the first match wins. For example, a
            // JAVA client at protocol 28 gets the Protocol27 serialiser, at 26 the Protocol26 one,
            // and at 16 to 25 the base one. Moving a lower test above a higher one would hide the
            // newer serialisers.
            if (protocol >= 27 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27CreateUpdateStreamRequestSerialiser.class);
            }
            if (protocol >= 26 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26CreateUpdateStreamRequestSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(CreateUpdateStreamRequestSerialiser.class);
            }
            // Only protocol 15 names its clients, and from 16 any type but PYTHON is admitted.
            // PYTHON therefore gets null at every protocol, and every client gets null below 15.
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(CreateUpdateStreamRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<CreateUpdateStreamResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Protocols 16 to 18 still get the Protocol15 response serialiser, and only 19 and
            // above get the Protocol19 form. Request and response change at different protocols. A
            // JAVA client at protocol 20 therefore gets the base request serialiser with the
            // Protocol19 response serialiser.
            if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol19CreateUpdateStreamResponseSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * This has the same version steps as service 125: the request serialiser changes at protocols
     * 26 and 27, and the response at 19. The response lookup returns exactly the serialisers that
     * service 125's does.
     */
    private static final class ServiceDefinition126 extends ServiceDefinitionImpl<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> {
        ServiceDefinition126() {
            super(126, "CREATE_UPDATE_STREAM_AND_SET", null, "true");
        }

        @Override
        public Serialiser<CreateUpdateStreamAndSetRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 27 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27CreateUpdateStreamAndSetRequestSerialiser.class);
            }
            if (protocol >= 26 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26CreateUpdateStreamAndSetRequestSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(CreateUpdateStreamAndSetRequestSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(CreateUpdateStreamAndSetRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<CreateUpdateStreamResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol19CreateUpdateStreamResponseSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * Each lookup uses one serialiser at every protocol, and the tests only choose who gets it.
     * Any type but PYTHON gets it from protocol 16, the five listed types at 15, and everything
     * else gets null.
     */
    private static final class ServiceDefinition127 extends ServiceDefinitionImpl<UpdateStreamId, Void> {
        ServiceDefinition127() {
            super(127, "CHECK_UPDATE_STREAM", null, "false");
        }

        @Override
        public Serialiser<UpdateStreamId> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(UpdateStreamIdSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(UpdateStreamIdSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * Services 128 and 129 share the request type, its serialiser and the client rule of service
     * 127. Only the number and name passed to the superclass differ.
     */
    private static final class ServiceDefinition128 extends ServiceDefinitionImpl<UpdateStreamRequest, Void> {
        ServiceDefinition128() {
            super(128, "STREAM_SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<UpdateStreamRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(UpdateStreamRequestSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(UpdateStreamRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * This mirrors service 128 exactly, apart from the number and name.
     */
    private static final class ServiceDefinition129 extends ServiceDefinitionImpl<UpdateStreamRequest, Void> {
        ServiceDefinition129() {
            super(129, "STREAM_APPLY_DELTA", null, "true");
        }

        @Override
        public Serialiser<UpdateStreamRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(UpdateStreamRequestSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(UpdateStreamRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * As in service 125, the request serialiser steps at protocols 26 and 27 and the response
     * serialiser at 19. PYTHON gets null from both lookups at every protocol.
     */
    private static final class ServiceDefinition130 extends ServiceDefinitionImpl<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> {
        ServiceDefinition130() {
            super(130, "STREAM_ADD_TOPIC", null, "true");
        }

        @Override
        public Serialiser<UpdateStreamAddTopicRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 27 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27UpdateStreamAddTopicRequestSerialiser.class);
            }
            if (protocol >= 26 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26UpdateStreamAddTopicRequestSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(UpdateStreamAddTopicRequestSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(UpdateStreamAddTopicRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<UpdateStreamAddTopicResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Protocols 16 to 18 fall through to the Protocol15 response serialiser below.
            if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol19UpdateStreamAddTopicResponseSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * This takes the same request type as service 122 but pairs it with the update-stream
     * add-topic response. Its response lookup matches service 130's, including the switch to the
     * Protocol19 form at 19.
     */
    private static final class ServiceDefinition131 extends ServiceDefinitionImpl<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> {
        ServiceDefinition131() {
            super(131, "STREAM_ADD_AND_SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<AddAndSetTopicRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The request serialiser steps at protocols 26 and 27, as for service 130. The base
            // serialiser serves protocols 16 to 25 and, for the listed clients, 15.
            if (protocol >= 27 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27AddAndSetTopicRequestSerialiser.class);
            }
            if (protocol >= 26 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26AddAndSetTopicRequestSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(AddAndSetTopicRequestSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(AddAndSetTopicRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<UpdateStreamAddTopicResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol19UpdateStreamAddTopicResponseSerialiser.class);
            }
            if (protocol >= 16 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * This service admits fewer clients than the others: only JAVA, ANDROID and
     * JAVASCRIPT_BROWSER, from protocol 15 with no upper limit. DOTNET, C and PYTHON get null at
     * every protocol.
     */
    private static final class ServiceDefinition132 extends ServiceDefinitionImpl<LogEntriesRequest, LogEntriesResponse> {
        ServiceDefinition132() {
            super(132, "FETCH_LOG_ENTRIES", null, "false");
        }

        @Override
        public Serialiser<LogEntriesRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 15) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(LogEntriesRequestSerialiser.class);
                }
            }
            return null;
        }
    }

}
