package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullCountOrParserSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResult;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResultSerialiser;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequestSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Standard service definitions. Each nested definition picks a pair of
 * serialisers according to the client type and protocol version, creating
 * the pair lazily on first use.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    private static final class ServiceDefinition97 extends
        ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {

        /**
         * Returns null when this service has no serialisers for the client type and protocol.
         * Thresholds are PYTHON from 19, C from 15, DOTNET from 13, and JAVA, IOS and
         * JAVASCRIPT_BROWSER from 12. Any other type never matches. For example, C at 14 reaches
         * the protocol >= 12 switch, finds no case and gets null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<MessageReceiverControlRegistrationRequest>,
            Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 19) && (type == ClientType.PYTHON)) {
                return serialisers0(serialisers);
            } else if ((protocol >= 15) && (type == ClientType.C)) {
                return serialisers0(serialisers);
            } else if ((protocol >= 13) && (type == ClientType.DOTNET)) {
                return serialisers0(serialisers);
            } else if (protocol >= 12) {
                switch (type) {
                    case JAVA:
                    case IOS:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        /**
         * Cache for the pair, filled on the first call to serialisers0. It is volatile so a pair
         * published by one thread is seen fully built by others.
         */
        private volatile Pair<
            Serialiser<MessageReceiverControlRegistrationRequest>,
            Serialiser<Void>> serialisers0;

        /**
         * Builds the pair lazily without a lock. Two threads racing on the first call may each
         * build a pair, and the later write replaces the earlier one. Each caller returns the pair
         * it built or read. Once the cache is filled, the SerialisationContext argument of later
         * calls is ignored.
         */
        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<MessageReceiverControlRegistrationRequest>,
            Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
            // Reading the volatile field once into a local keeps the null check and the return on
            // the same value.
            Pair<
                Serialiser<MessageReceiverControlRegistrationRequest>,
                Serialiser<Void>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(
                        MessageReceiverControlRegistrationRequestSerialiser.class),
                serialisers.getInstance(NullSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition98 extends
        ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void> {

        ServiceDefinition98() {
            super(
                98,
                "MESSAGING_RECEIVER_CONTROL_DEREGISTRATION",
                null,
                null);
        }

        /**
         * Returns null when unsupported. Thresholds are C from 14, DOTNET from 13, and JAVA, IOS
         * and JAVASCRIPT_BROWSER from 12. PYTHON never matches. For example, C at 14 gets a pair
         * here but not from ServiceDefinition97, which needs 15.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<MessageReceiverControlRegistrationParameters>,
            Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 14) && (type == ClientType.C)) {
                return serialisers0(serialisers);
            } else if ((protocol >= 13) && (type == ClientType.DOTNET)) {
                return serialisers0(serialisers);
            } else if (protocol >= 12) {
                switch (type) {
                    case JAVA:
                    case IOS:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        /**
         * Lazily filled cache, with the same volatile publication rule as ServiceDefinition97.
         */
        private volatile Pair<
            Serialiser<MessageReceiverControlRegistrationParameters>,
            Serialiser<Void>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<MessageReceiverControlRegistrationParameters>,
            Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<MessageReceiverControlRegistrationParameters>,
                Serialiser<Void>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(
                        MessageReceiverControlRegistrationParametersSerialiser.class),
                serialisers.getInstance(NullSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition99 extends
        ServiceDefinitionImpl<TimeSeriesAppendRequest, TimeSeries.EventMetadata> {

        ServiceDefinition99() {
            super(
                99,
                "TIME_SERIES_APPEND",
                null,
                "true");
        }

        /**
         * Every client type except PYTHON gets the pair from protocol 12. PYTHON gets null at any
         * protocol.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<TimeSeriesAppendRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 12) && (type != ClientType.PYTHON)) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<
            Serialiser<TimeSeriesAppendRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<TimeSeriesAppendRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<TimeSeriesAppendRequest>,
                Serialiser<TimeSeries.EventMetadata>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers.getInstance(TimeSeriesAppendRequestSerialiser.class),
                serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition100 extends
        ServiceDefinitionImpl<TimeSeriesEditRequest, TimeSeries.EventMetadata> {

        ServiceDefinition100() {
            super(
                100,
                "TIME_SERIES_EDIT",
                null,
                "true");
        }

        /**
         * Same rule as ServiceDefinition99: every type except PYTHON from protocol 12.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<TimeSeriesEditRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 12) && (type != ClientType.PYTHON)) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<
            Serialiser<TimeSeriesEditRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<TimeSeriesEditRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<TimeSeriesEditRequest>,
                Serialiser<TimeSeries.EventMetadata>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers.getInstance(TimeSeriesEditRequestSerialiser.class),
                serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition102 extends
        ServiceDefinitionImpl<
            MessagingClientFilterSendRequest,
            CountOrParserErrors> {

        ServiceDefinition102() {
            super(
                102,
                "MESSAGING_FILTER_SENDER",
                null,
                null);
        }

        /**
         * PYTHON from 19, C from 15, DOTNET and IOS from 13, JAVA and JAVASCRIPT_BROWSER from 12.
         * Anything else returns null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<MessagingClientFilterSendRequest>,
            Serialiser<CountOrParserErrors>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 19) && (type == ClientType.PYTHON)) {
                return serialisers0(serialisers);
            } else if ((protocol >= 15) && (type == ClientType.C)) {
                return serialisers0(serialisers);
            } else if (protocol >= 13) {
                switch (type) {
                    case DOTNET:
                    case IOS:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            // This is a separate if, not part of the else-if chain above. So a JAVA or
            // JAVASCRIPT_BROWSER client at protocol 13 or more, which breaks out of the switch
            // above, still reaches this test. For example, JAVA at 19 fails the PYTHON and C
            // tests, breaks from the first switch, and then matches here.
            if (protocol >= 12) {
                switch (type) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        private volatile Pair<
            Serialiser<MessagingClientFilterSendRequest>,
            Serialiser<CountOrParserErrors>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<MessagingClientFilterSendRequest>,
            Serialiser<CountOrParserErrors>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<MessagingClientFilterSendRequest>,
                Serialiser<CountOrParserErrors>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            // The response uses CountOrParserErrorsSerialiser2, not the
            // CountOrParserErrorsSerialiser that ServiceDefinition106 uses for the same response
            // type.
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(MessagingClientFilterSendRequestSerialiser.class),
                serialisers
                    .getInstance(CountOrParserErrorsSerialiser2.class));
            return ret;
        }

    }

    private static final class ServiceDefinition105 extends
        ServiceDefinitionImpl<SetSessionPropertiesRequest, SetSessionPropertiesResult> {

        ServiceDefinition105() {
            super(
                105,
                "SET_SESSION_PROPERTIES",
                null,
                "true");
        }

        /**
         * IOS from 18, C from 16, DOTNET and JAVASCRIPT_BROWSER from 13, JAVA from 12. PYTHON
         * never matches. For example, IOS at 17 gets null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<SetSessionPropertiesRequest>,
            Serialiser<SetSessionPropertiesResult>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 18) && (type == ClientType.IOS)) {
                return serialisers0(serialisers);
            } else if ((protocol >= 16) && (type == ClientType.C)) {
                return serialisers0(serialisers);
            } else if (protocol >= 13) {
                switch (type) {
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            // This is reached even when protocol is 13 or more and the switch did not match, so
            // JAVA at any protocol from 12 up gets the pair.
            if ((protocol >= 12) && (type == ClientType.JAVA)) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<
            Serialiser<SetSessionPropertiesRequest>,
            Serialiser<SetSessionPropertiesResult>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<SetSessionPropertiesRequest>,
            Serialiser<SetSessionPropertiesResult>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<SetSessionPropertiesRequest>,
                Serialiser<SetSessionPropertiesResult>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class),
                serialisers.getInstance(SetSessionPropertiesResultSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition106 extends
        ServiceDefinitionImpl<SetSessionPropertiesFilterRequest, CountOrParserErrors> {

        ServiceDefinition106() {
            super(
                106,
                "SET_SESSION_PROPERTIES_FILTER",
                null,
                "true");
        }

        /**
         * This service chooses between two pairs that share the request serialiser but differ in
         * response serialiser. From protocol 18, every type except PYTHON gets serialisers0. Below
         * 18, DOTNET and JAVASCRIPT_BROWSER from 13 and JAVA from 12 get serialisers1. For
         * example, JAVA at 17 gets serialisers1 and at 18 gets serialisers0. IOS and C get null
         * below 18, and PYTHON always gets null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<SetSessionPropertiesFilterRequest>,
            Serialiser<CountOrParserErrors>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 18) && (type != ClientType.PYTHON)) {
                return serialisers0(serialisers);
            } else if (protocol >= 13) {
                switch (type) {
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                        return serialisers1(serialisers);
                    default:
                        break;
                }
            }
            // This is a separate if, so JAVA at protocol 13 to 17 still lands here after the
            // switch skips it.
            if ((protocol >= 12) && (type == ClientType.JAVA)) {
                return serialisers1(serialisers);
            }
            return null;
        }

        /**
         * Each pair has its own cache field, so building one never fills the other. A JAVA client
         * crossing from protocol 17 to 18 gets a different pair.
         */
        private volatile Pair<
            Serialiser<SetSessionPropertiesFilterRequest>,
            Serialiser<CountOrParserErrors>> serialisers0;
        private volatile Pair<
            Serialiser<SetSessionPropertiesFilterRequest>,
            Serialiser<CountOrParserErrors>> serialisers1;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<SetSessionPropertiesFilterRequest>,
            Serialiser<CountOrParserErrors>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<SetSessionPropertiesFilterRequest>,
                Serialiser<CountOrParserErrors>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(
                        SetSessionPropertiesFilterRequestSerialiser.class),
                serialisers.getInstance(CountOrParserErrorsSerialiser.class));
            return ret;
        }

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<SetSessionPropertiesFilterRequest>,
            Serialiser<CountOrParserErrors>> serialisers1(SerialisationContext serialisers) {
            Pair<
                Serialiser<SetSessionPropertiesFilterRequest>,
                Serialiser<CountOrParserErrors>> ret = serialisers1;
            if (ret != null) {
                return ret;
            }
            // This pair answers with NullCountOrParserSerialiser, where serialisers0 uses
            // CountOrParserErrorsSerialiser.
            serialisers1 = ret = Pair.of(
                serialisers
                    .getInstance(
                        SetSessionPropertiesFilterRequestSerialiser.class),
                serialisers
                    .getInstance(NullCountOrParserSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition110 extends
        ServiceDefinitionImpl<
            RemoveOwnedTopicsRequest,
            OwnedTopicRemovalServiceResult> {

        ServiceDefinition110() {
            super(
                110,
                "OWNED_TOPIC_REMOVAL",
                null,
                null);
        }

        /**
         * Only JAVA from protocol 12 gets the pair. Every other type gets null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<RemoveOwnedTopicsRequest>,
            Serialiser<OwnedTopicRemovalServiceResult>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 12) && (type == ClientType.JAVA)) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<
            Serialiser<RemoveOwnedTopicsRequest>,
            Serialiser<OwnedTopicRemovalServiceResult>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<RemoveOwnedTopicsRequest>,
            Serialiser<OwnedTopicRemovalServiceResult>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<RemoveOwnedTopicsRequest>,
                Serialiser<OwnedTopicRemovalServiceResult>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(RemoveOwnedTopicsRequestSerialiser.class),
                serialisers
                    .getInstance(OwnedTopicRemovalServiceResultSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition112 extends
        ServiceDefinitionImpl<TopicAddRequest, TopicControl.AddTopicResult> {

        ServiceDefinition112() {
            super(
                112,
                "TOPIC_ADD",
                null,
                "true");
        }

        /**
         * There are two request formats. PYTHON from 20, JAVASCRIPT_BROWSER from 16, and JAVA,
         * DOTNET, IOS and C from 14 get serialisers0 with the Protocol14 request serialiser. Other
         * non-PYTHON clients at protocol 13 or more fall through to serialisers1 with the
         * Protocol12 request serialiser. Nothing matches at protocol 12 or below.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<TopicAddRequest>,
            Serialiser<TopicControl.AddTopicResult>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 20) && (type == ClientType.PYTHON)) {
                return serialisers0(serialisers);
            } else if ((protocol >= 16) && (type == ClientType.JAVASCRIPT_BROWSER)) {
                return serialisers0(serialisers);
            } else if (protocol >= 14) {
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case IOS:
                    case C:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            // This is the fallback for clients that passed no test above. JAVASCRIPT_BROWSER at 15
            // gets serialisers1 and at 16 gets serialisers0. JAVA at 13 gets serialisers1. PYTHON
            // below 20 is excluded here and gets null, so PYTHON never uses the Protocol12 format.
            if ((protocol >= 13) && (type != ClientType.PYTHON)) {
                return serialisers1(serialisers);
            }
            return null;
        }

        private volatile Pair<
            Serialiser<TopicAddRequest>,
            Serialiser<TopicControl.AddTopicResult>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<TopicAddRequest>,
            Serialiser<TopicControl.AddTopicResult>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<TopicAddRequest>,
                Serialiser<TopicControl.AddTopicResult>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(Protocol14TopicAddRequestSerialiser.class),
                serialisers
                    .getInstance(AddTopicResultSerialiser.class));
            return ret;
        }

        /**
         * This cache is separate from serialisers0. Both pairs share AddTopicResultSerialiser for
         * the response and differ only in the request serialiser.
         */
        private volatile Pair<
            Serialiser<TopicAddRequest>,
            Serialiser<TopicControl.AddTopicResult>> serialisers1;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<TopicAddRequest>,
            Serialiser<TopicControl.AddTopicResult>> serialisers1(SerialisationContext serialisers) {
            Pair<
                Serialiser<TopicAddRequest>,
                Serialiser<TopicControl.AddTopicResult>> ret = serialisers1;
            if (ret != null) {
                return ret;
            }
            serialisers1 = ret = Pair.of(
                serialisers
                    .getInstance(
                        Protocol12TopicAddRequestSerialiser.class),
                serialisers
                    .getInstance(AddTopicResultSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition114 extends
        ServiceDefinitionImpl<
            SessionLockRequest,
            SessionLockAcquisition> {

        ServiceDefinition114() {
            super(
                114,
                "ACQUIRE_SESSION_LOCK",
                null,
                "true");
        }

        /**
         * IOS from 16, DOTNET, JAVASCRIPT_BROWSER and C from 15, JAVA from 14. PYTHON never
         * matches. For example, C at 14 gets null while JAVA at 14 gets the pair.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Pair<
            Serialiser<SessionLockRequest>,
            Serialiser<SessionLockAcquisition>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if ((protocol >= 16) && (type == ClientType.IOS)) {
                return serialisers0(serialisers);
            } else if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            // This is a separate if, so JAVA at 15 or more, which breaks out of the switch above,
            // is still matched here.
            if ((protocol >= 14) && (type == ClientType.JAVA)) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<
            Serialiser<SessionLockRequest>,
            Serialiser<SessionLockAcquisition>> serialisers0;

        @SuppressWarnings("unchecked")
        private Pair<
            Serialiser<SessionLockRequest>,
            Serialiser<SessionLockAcquisition>> serialisers0(SerialisationContext serialisers) {
            Pair<
                Serialiser<SessionLockRequest>,
                Serialiser<SessionLockAcquisition>> ret = serialisers0;
            if (ret != null) {
                return ret;
            }
            serialisers0 = ret = Pair.of(
                serialisers
                    .getInstance(SessionLockRequestSerialiser.class),
                serialisers
                    .getInstance(SessionLockAcquisitionSerialiser.class));
            return ret;
        }

    }

    private static final class ServiceDefinition115 extends
        ServiceDefinitionImpl<SessionLockRequestCancellation, Void> {

        ServiceDefinition115() {
            super(
                115,
                "CANCEL_ACQUIRE_SESSION_LOCK",
                null,
                "true");
        }

        private volatile Pair<
            Serialiser<SessionLockRequestCancellation>,
            Serialiser<Void>> serialisers0;

    }

}
