package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEventSerialiser;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEvent;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEventSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequest;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.Protocol18CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol18RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol23CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol23RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol16TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Holds the standard service definitions. Each nested definition picks a request and response
 * serialiser pair from the client type and protocol version. It returns null when that combination
 * has no serialisers for the service.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /**
     * The request is a String and there is no response value. DOTNET, IOS, C and PYTHON clients
     * are served from protocol 22. JAVA and JAVASCRIPT_BROWSER clients are served from protocol
     * 16.
     */
    private static final class ServiceDefinition147 extends ServiceDefinitionImpl<String, Void> {

        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The checks run from the highest protocol threshold down. A type not listed in a
            // switch falls through the empty default to the next check. So a JAVA client at
            // protocol 22 skips this block and is matched by the protocol 16 block below.
            if (protocol >= 22) {
                switch (type) {
                case DOTNET:
                case IOS:
                case C:
                case PYTHON:
                    return serialisers0(serialisers);
                default:
                }
            }
            if (protocol >= 16) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(serialisers);
                default:
                }
            }
            // Any other type gets null, and so does a listed type below its threshold, for example
            // PYTHON at 21.
            return null;
        }

        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

    }

    /**
     * Takes no request value and answers with a TopicMetricCollectorList. There are two wire
     * formats: the Protocol16 list serialiser, and the plain list serialiser used from protocol
     * 24.
     */
    private static final class ServiceDefinition148 extends ServiceDefinitionImpl<Void, TopicMetricCollectorList> {

        ServiceDefinition148() {
            super(
                    148,
                    "LIST_TOPIC_METRIC_COLLECTORS",
                    null,
                    null
                    );
        }

        @Override
        public Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // From protocol 24 every client type gets the newer list serialiser, so this check
            // must stay ahead of the type-specific ones. For example, PYTHON at 24 gets
            // serialisers1, PYTHON at 23 gets serialisers0, and PYTHON at 21 gets null.
            if (protocol >= 24) {
                return serialisers1(serialisers);
            }
            if (protocol >= 22) {
                switch (type) {
                case DOTNET:
                case IOS:
                case C:
                case PYTHON:
                    return serialisers0(serialisers);
                default:
                }
            }
            // JAVA and JAVASCRIPT_BROWSER at protocol 16 to 23 land here after falling through the
            // switch above.
            if (protocol >= 16) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(serialisers);
                default:
                }
            }
            return null;
        }

        /**
         * The pair is built on first use and then cached. The field is volatile so a pair stored
         * by one thread is seen fully built by other threads.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisers0;

        /**
         * No lock is held here. Concurrent first calls may each build and store a pair, and the
         * later store wins. The request side uses NullSerialiser because Void carries no value.
         */
        private Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisers0(SerialisationContext serialisers) {

            // The field is never set back to null, so once a pair is stored it is returned for
            // every later call.
            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> tmp = Pair.of(
                    serialisers.getInstance(NullSerialiser.class),
                    serialisers.getInstance(Protocol16TopicMetricCollectorListSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

        /**
         * Cache for the protocol 24 pair, following the same rules as serialisers0.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisers1;

        private Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisers1(SerialisationContext serialisers) {

            if (this.serialisers1 != null) {
                return this.serialisers1;
            }
            Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> tmp = Pair.of(
                    serialisers.getInstance(NullSerialiser.class),
                    serialisers.getInstance(TopicMetricCollectorListSerialiser.class));
            serialisers1 = tmp;
            return tmp;
        }

    }

    /**
     * Fetches JMX values, but only for JAVA and JAVASCRIPT_BROWSER clients. All other types get
     * null at any protocol.
     */
    private static final class ServiceDefinition149 extends ServiceDefinitionImpl<JmxFetchRequest, JmxFetchResponse> {

        ServiceDefinition149() {
            super(
                    149,
                    "FETCH_JMX_VALUES",
                    null,
                    "false"
                    );
        }

        @Override
        public Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The protocol 20 format is checked first. Protocol 17 to 19 falls through to the
            // Protocol17 serialisers, and anything below 17 gets null. For example, JAVA at 19
            // gets serialisers0 and JAVA at 20 gets serialisers1.
            if (protocol >= 20) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers1(serialisers);
                default:
                }
            }
            if (protocol >= 17) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(serialisers);
                default:
                }
            }
            return null;
        }

        private volatile Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers0;

        /**
         * Builds and caches the Protocol17 request and response serialisers on first use. The
         * protocol 20 pair is held separately in serialisers1.
         */
        private Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> tmp = Pair.of(
                    serialisers.getInstance(Protocol17JmxFetchRequestSerialiser.class),
                    serialisers.getInstance(Protocol17JmxFetchResponseSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

        private volatile Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers1;

        private Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers1(SerialisationContext serialisers) {

            if (this.serialisers1 != null) {
                return this.serialisers1;
            }
            Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> tmp = Pair.of(
                    serialisers.getInstance(Protocol20JmxFetchRequestSerialiser.class),
                    serialisers.getInstance(Protocol20JmxFetchResponseSerialiser.class));
            serialisers1 = tmp;
            return tmp;
        }

    }

    /**
     * Only JAVA clients at protocol 17 or later get serialisers. Every other type, and any earlier
     * protocol, gets null.
     */
    private static final class ServiceDefinition150 extends ServiceDefinitionImpl<PeerAuthenticatorRequest, PeerAuthenticatorResponse> {

        ServiceDefinition150() {
            super(
                    150,
                    "PEER_AUTHENTICATOR",
                    null,
                    null
                    );
        }

        @Override
        public Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> serialisers0;

        private Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> tmp = Pair.of(
                    serialisers.getInstance(PeerAuthenticatorRequestSerialiser.class),
                    serialisers.getInstance(PeerAuthenticatorResponseSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Applies to every client type except PYTHON from protocol 17. The response is an Integer
     * written with IntegerSerialiser.
     */
    private static final class ServiceDefinition151 extends ServiceDefinitionImpl<ApplyJSONPatchRequest, Integer> {

        ServiceDefinition151() {
            super(
                    151,
                    "APPLY_JSON_PATCH",
                    null,
                    "true"
                    );
        }

        @Override
        public Pair<Serialiser<ApplyJSONPatchRequest>, Serialiser<Integer>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 17 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<ApplyJSONPatchRequest>, Serialiser<Integer>> serialisers0;

        private Pair<Serialiser<ApplyJSONPatchRequest>, Serialiser<Integer>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<ApplyJSONPatchRequest>, Serialiser<Integer>> tmp = Pair.of(
                    serialisers.getInstance(ApplyJSONPatchRequestSerialiser.class),
                    serialisers.getInstance(IntegerSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Only JAVA clients from protocol 23 get serialisers. The response side is NullSerialiser
     * because there is no response value.
     */
    private static final class ServiceDefinition152 extends ServiceDefinitionImpl<MissingTopicEvent, Void> {

        ServiceDefinition152() {
            super(
                    152,
                    "PEER_HANDLE_MISSING_TOPIC",
                    null,
                    null
                    );
        }

        @Override
        public Pair<Serialiser<MissingTopicEvent>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The threshold here is 23, higher than the 17 used by the neighbouring JAVA-only
            // services. A JAVA client at protocol 17 to 22 gets null for this service.
            if (protocol >= 23 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<MissingTopicEvent>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<MissingTopicEvent>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<MissingTopicEvent>, Serialiser<Void>> tmp = Pair.of(
                    serialisers.getInstance(MissingTopicEventSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Only JAVA clients from protocol 17 get serialisers. The event has no response value, so the
     * response side is NullSerialiser.
     */
    private static final class ServiceDefinition153 extends ServiceDefinitionImpl<TopicRemovalStateChangeEvent, Void> {

        ServiceDefinition153() {
            super(
                    153,
                    "NOTIFY_TOPIC_REMOVAL_STATE_CHANGE",
                    null,
                    "true"
                    );
        }

        @Override
        public Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> tmp = Pair.of(
                    serialisers.getInstance(TopicRemovalStateChangeEventSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Only JAVA clients from protocol 17 get serialisers. The response serialiser is shared with
     * the cluster-wide query below.
     */
    private static final class ServiceDefinition154 extends ServiceDefinitionImpl<TopicRemovalStateRequest, TopicRemovalStateResponse> {

        ServiceDefinition154() {
            super(
                    154,
                    "QUERY_TOPIC_REMOVAL_STATE",
                    null,
                    null
                    );
        }

        @Override
        public Pair<Serialiser<TopicRemovalStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<TopicRemovalStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisers0;

        private Pair<Serialiser<TopicRemovalStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<TopicRemovalStateRequest>, Serialiser<TopicRemovalStateResponse>> tmp = Pair.of(
                    serialisers.getInstance(TopicRemovalStateRequestSerialiser.class),
                    serialisers.getInstance(TopicRemovalStateResponseSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Uses the same TopicRemovalStateResponse serialiser as QUERY_TOPIC_REMOVAL_STATE. A change to
     * that serialiser changes the response format of both services.
     */
    private static final class ServiceDefinition155 extends ServiceDefinitionImpl<TopicRemovalClusterStateRequest, TopicRemovalStateResponse> {

        ServiceDefinition155() {
            super(
                    155,
                    "QUERY_CLUSTER_TOPIC_REMOVAL_STATE",
                    null,
                    null
                    );
        }

        @Override
        public Pair<Serialiser<TopicRemovalClusterStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<TopicRemovalClusterStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisers0;

        private Pair<Serialiser<TopicRemovalClusterStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<TopicRemovalClusterStateRequest>, Serialiser<TopicRemovalStateResponse>> tmp = Pair.of(
                    serialisers.getInstance(TopicRemovalClusterStateRequestSerialiser.class),
                    serialisers.getInstance(TopicRemovalStateResponseSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Only JAVA clients from protocol 18 get serialisers. Every other type, and protocol 17 or
     * below, gets null.
     */
    private static final class ServiceDefinition156 extends ServiceDefinitionImpl<PeerMessagingSendRequest, MessagingResponse> {

        ServiceDefinition156() {
            super(
                    156,
                    "PEER_MESSAGING_SEND",
                    null,
                    null
                    );
        }

        @Override
        public Pair<Serialiser<PeerMessagingSendRequest>, Serialiser<MessagingResponse>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 18 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<PeerMessagingSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        private Pair<Serialiser<PeerMessagingSendRequest>, Serialiser<MessagingResponse>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<PeerMessagingSendRequest>, Serialiser<MessagingResponse>> tmp = Pair.of(
                    serialisers.getInstance(PeerMessagingSendRequestSerialiser.class),
                    serialisers.getInstance(MessagingResponseSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    /**
     * Serves every client type except PYTHON from protocol 18. It has two wire formats, split at
     * protocol 23.
     */
    private static final class ServiceDefinition157 extends ServiceDefinitionImpl<RemoteServerDefinition, CreateRemoteServerResult> {

        ServiceDefinition157() {
            super(
                    157,
                    "CREATE_REMOTE_SERVER",
                    null,
                    "true"
                    );
        }

        @Override
        public Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Both checks exclude PYTHON, so PYTHON always gets null. The protocol 23 check must
            // come first, otherwise the protocol 18 check would also match and newer clients would
            // get the older format. For example, JAVA at 22 gets the Protocol18 serialisers and
            // JAVA at 23 gets the Protocol23 ones.
            if (protocol >= 23 && type != ClientType.PYTHON) {
                return serialisers1(serialisers);
            }
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisers0;

        private Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> tmp = Pair.of(
                    serialisers.getInstance(Protocol18RemoteServerDefinitionSerialiser.class),
                    serialisers.getInstance(Protocol18CreateRemoteServerResultSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

        private volatile Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisers1;

        /**
         * Builds and caches the Protocol23 pair. It is kept apart from serialisers0 so that
         * clients at protocol 18 to 22 keep the Protocol18 format.
         */
        private Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisers1(SerialisationContext serialisers) {

            if (this.serialisers1 != null) {
                return this.serialisers1;
            }
            Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> tmp = Pair.of(
                    serialisers.getInstance(Protocol23RemoteServerDefinitionSerialiser.class),
                    serialisers.getInstance(Protocol23CreateRemoteServerResultSerialiser.class));
            serialisers1 = tmp;
            return tmp;
        }

    }

    /**
     * The request is a String and there is no response value. It serves every client type except
     * PYTHON from protocol 18.
     */
    private static final class ServiceDefinition158 extends ServiceDefinitionImpl<String, Void> {

        ServiceDefinition158() {
            super(
                    158,
                    "REMOVE_REMOTE_SERVER",
                    null,
                    "true"
                    );
        }

        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        /**
         * Builds and caches the String and Null serialiser pair on first use. Concurrent first
         * calls may each build one, and the later store wins.
         */
        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {

            if (this.serialisers0 != null) {
                return this.serialisers0;
            }
            Pair<Serialiser<String>, Serialiser<Void>> tmp = Pair.of(
                    serialisers.getInstance(StringSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class));
            serialisers0 = tmp;
            return tmp;
        }

    }

    private static final class ServiceDefinition159 extends ServiceDefinitionImpl<IBytes, ReplaceLicenceResponse> {

        ServiceDefinition159() {
            super(
                    159,
                    "REPLACE_LICENCE",
                    null,
                    "true"
                    );
        }

        private volatile Pair<Serialiser<IBytes>, Serialiser<ReplaceLicenceResponse>> serialisers0;

    }

}
