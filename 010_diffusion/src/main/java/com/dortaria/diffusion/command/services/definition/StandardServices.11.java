package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.Protocol9UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.FilterResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol15SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol16SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEventSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.replication.topic.streams.TopicRemovedSerialiser;
import com.dortaria.diffusion.topics.info.Protocol12TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * One-way service definitions whose serialiser depends on client type and protocol version. Each
 * nested definition returns null from serialiserFor when no serialiser applies, and caches each
 * serialiser after the first successful lookup.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /* -----------------------------------------------------------
        Notify client of unsubscription
       ----------------------------------------------------------- */
    private static final class ServiceDefinition42
        extends ServiceDefinitionImpl<UnsubscriptionNotification, Void>
        implements OneWayServiceDefinition<UnsubscriptionNotification> {

        private volatile Serialiser<UnsubscriptionNotification> serialiser0;
        private volatile Serialiser<UnsubscriptionNotification> serialiser1;
        private volatile Serialiser<UnsubscriptionNotification> serialiser2;
        private volatile Serialiser<UnsubscriptionNotification> serialiser3;

        /**
         * Lazy lookup cached in a volatile field. Two threads may both see null and both call
         * getInstance, and the last write wins. Volatile makes the stored reference visible to
         * other threads. The context argument is used only until a non-null result is cached.
         * After that, every call returns the cached instance, whatever context it passes. A null
         * result is stored but fails the check, so the lookup repeats on the next call.
         */
        private Serialiser<UnsubscriptionNotification> serialiser3(SerialisationContext serialisers) {
            Serialiser<UnsubscriptionNotification> retval = serialiser3;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol9UnsubscriptionNotificationSerialiser.class);

            return serialiser3 = retval;
        }

        @Override
        public Serialiser<UnsubscriptionNotification>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Branches run from the highest protocol down, and the first match wins, so a new
            // threshold must go above every lower one it overrides. From protocol 22, every client
            // type gets serialiser2, PYTHON included.
            if (protocol >= 22) {
                return serialiser2(serialisers);
            }
            else if (protocol >= 19 && type == ClientType.PYTHON) {
                return serialiser0(serialisers);
            }
            else if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return serialiser0(serialisers);
            }
            else if (protocol >= 14) {
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case IOS:
                    case C:
                        return serialiser0(serialisers);
                    default:
                        break;
                }
            }
            // Reached only when nothing above returned. DOTNET at protocol 13 gets serialiser3
            // here. DOTNET at 9 to 12 is absent from the switch below and gets serialiser1.
            if (protocol >= 13 && type == ClientType.DOTNET) {
                return serialiser3(serialisers);
            }
            if (protocol >= 9) {
                switch (type) {
                    case JAVA:
                    case IOS:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialiser3(serialisers);
                    default:
                        break;
                }
            }
            // PYTHON never gets a serialiser below protocol 19, because it is excluded here and
            // absent from both switches above. Any client type not named above gets serialiser1
            // from protocol 4 upwards.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialiser1(serialisers);
            }
            // Null means no serialiser applies to this client type and protocol. serialisersFor
            // passes this on as a null pair.
            return null;
        }

        @Override
        public Pair<Serialiser<UnsubscriptionNotification>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The second element is null because the response type is Void, so there is no
            // response serialiser. An unsupported client yields null rather than a pair holding
            // null, so callers test one reference.
            Serialiser<UnsubscriptionNotification> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition70
        extends ServiceDefinitionImpl<SessionPropertiesEvent, Void>
        implements OneWayServiceDefinition<SessionPropertiesEvent> {
        private volatile Serialiser<SessionPropertiesEvent> sessionPropertiesEventSerialiser;

        ServiceDefinition70() {
            super(70, "SESSION_PROPERTIES_EVENT", "6.3", null);
        }

        private Serialiser<SessionPropertiesEvent> sessionPropertiesEventSerialiser(
            SerialisationContext serialisers) {
            // Cached lazily, with the same race and context rules as in ServiceDefinition42.
            Serialiser<SessionPropertiesEvent> retval = sessionPropertiesEventSerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(SessionPropertiesEventSerialiser.class);

            return sessionPropertiesEventSerialiser = retval;
        }

        @Override
        public Serialiser<SessionPropertiesEvent>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Only JAVA, DOTNET, JAVASCRIPT_BROWSER and C are served, from protocol 4. IOS and
            // PYTHON get null at every protocol.
            if (protocol >= 4) {
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return sessionPropertiesEventSerialiser(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Pair<Serialiser<SessionPropertiesEvent>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<SessionPropertiesEvent> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition82
        extends ServiceDefinitionImpl<SessionPropertiesEventBatch, Void>
        implements OneWayServiceDefinition<SessionPropertiesEventBatch> {
        private volatile Serialiser<SessionPropertiesEventBatch> protocol16Serialiser;
        private volatile Serialiser<SessionPropertiesEventBatch> protocol15Serialiser;

        ServiceDefinition82() {
            super(82, "SESSION_PROPERTIES_EVENT_2", null, null);
        }

        private Serialiser<SessionPropertiesEventBatch> protocol16Serialiser(SerialisationContext serialisers) {
            // Both batch serialisers are cached independently, so one can be fetched without the
            // other.
            Serialiser<SessionPropertiesEventBatch> retval = protocol16Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol16SessionPropertiesEventBatchSerialiser.class);

            return protocol16Serialiser = retval;
        }

        private Serialiser<SessionPropertiesEventBatch> protocol15Serialiser(SerialisationContext serialisers) {
            Serialiser<SessionPropertiesEventBatch> retval = protocol15Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol15SessionPropertiesEventBatchSerialiser.class);

            return protocol15Serialiser = retval;
        }

        @Override
        public Serialiser<SessionPropertiesEventBatch> serialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // IOS gets the protocol 16 batch format only from protocol 18. IOS at 16 or 17 enters
            // the switch below and finds no case. IOS is also absent from the protocol 4 switch,
            // so it gets null and never gets the protocol 15 serialiser.
            if (protocol >= 18 && type == ClientType.IOS) {
                return protocol16Serialiser(serialisers);
            }
            else if (protocol >= 16) {
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return protocol16Serialiser(serialisers);
                    default:
                        break;
                }
            }
            // The listed types below protocol 16 use the protocol 15 format. For example, JAVA at
            // protocol 15 gets protocol15Serialiser and at 16 gets protocol16Serialiser. PYTHON
            // gets null at every protocol.
            if (protocol >= 4) {
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return protocol15Serialiser(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Pair<Serialiser<SessionPropertiesEventBatch>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<SessionPropertiesEventBatch> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition87
        extends ServiceDefinitionImpl<TopicSpecificationInfo, Void>
        implements OneWayServiceDefinition<TopicSpecificationInfo> {
        /**
         * Each field is filled only when its branch in serialiserFor is first taken.
         */
        private volatile Serialiser<TopicSpecificationInfo> protocol14Serialiser;
        private volatile Serialiser<TopicSpecificationInfo> protocol12Serialiser;

        ServiceDefinition87() {
            super(87, "NOTIFY_SUBSCRIPTION", null, null);
        }

        private Serialiser<TopicSpecificationInfo> protocol14Serialiser(SerialisationContext serialisers) {
            Serialiser<TopicSpecificationInfo> retval = protocol14Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol14TopicSpecificationInfoSerialiser.class);

            return protocol14Serialiser = retval;
        }

        private Serialiser<TopicSpecificationInfo> protocol12Serialiser(SerialisationContext serialisers) {
            Serialiser<TopicSpecificationInfo> retval = protocol12Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol12TopicSpecificationInfoSerialiser.class);

            return protocol12Serialiser = retval;
        }

        @Override
        public Serialiser<TopicSpecificationInfo>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // This is a separate if, not part of the chain below, so C at 22 or above returns
            // here. C at 14 to 21 reaches the same serialiser through the switch.
            if (protocol >= 22 && type == ClientType.C) {
                return protocol14Serialiser(serialisers);
            }
            if (protocol >= 19 && type == ClientType.PYTHON) {
                return protocol14Serialiser(serialisers);
            }
            else if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return protocol14Serialiser(serialisers);
            }
            else if (protocol >= 14) {
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case IOS:
                    case C:
                        return protocol14Serialiser(serialisers);
                    default:
                        break;
                }
            }
            // Fallback to the protocol 12 format for any non-PYTHON type that did not return
            // above. This covers JAVASCRIPT_BROWSER at 14 or 15 and any such type at 12 or 13.
            // PYTHON below 19 gets null.
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return protocol12Serialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<TopicSpecificationInfo>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<TopicSpecificationInfo> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition92
        extends ServiceDefinitionImpl<TopicNotificationEvent, Void>
        implements OneWayServiceDefinition<TopicNotificationEvent> {
        private volatile Serialiser<TopicNotificationEvent> protocol12Serialiser;
        private volatile Serialiser<TopicNotificationEvent> protocol14Serialiser;

        ServiceDefinition92() {
            super(92, "TOPIC_NOTIFICATION_EVENTS", null, null);
        }

        private Serialiser<TopicNotificationEvent> protocol12Serialiser(SerialisationContext serialisers) {
            Serialiser<TopicNotificationEvent> retval = protocol12Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol12TopicNotificationEventSerialiser.class);

            return protocol12Serialiser = retval;
        }

        private Serialiser<TopicNotificationEvent> protocol14Serialiser(SerialisationContext serialisers) {
            Serialiser<TopicNotificationEvent> retval = protocol14Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(Protocol14TopicNotificationEventSerialiser.class);

            return protocol14Serialiser = retval;
        }

        @Override
        public Serialiser<TopicNotificationEvent>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // PYTHON is excluded from both tests. Other types get the protocol 14 format from 14,
            // the protocol 12 format at 12 and 13, and null below 12.
            if (protocol >= 14 && type != ClientType.PYTHON) {
                return protocol14Serialiser(serialisers);
            }
            else if (protocol >= 12 && type != ClientType.PYTHON) {
                return protocol12Serialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<TopicNotificationEvent>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<TopicNotificationEvent> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition93
        extends ServiceDefinitionImpl<TopicDescendantEvent, Void>
        implements OneWayServiceDefinition<TopicDescendantEvent> {
        private volatile Serialiser<TopicDescendantEvent> topicDescendantEventSerialiser;

        ServiceDefinition93() {
            super(93, "TOPIC_DESCENDANT_EVENTS", null, null);
        }

        private Serialiser<TopicDescendantEvent> topicDescendantEventSerialiser(
            SerialisationContext serialisers) {
            Serialiser<TopicDescendantEvent> retval = topicDescendantEventSerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(TopicDescendantEventSerialiser.class);

            return topicDescendantEventSerialiser = retval;
        }

        @Override
        public Serialiser<TopicDescendantEvent>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Any non-PYTHON type from protocol 12; otherwise null.
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return topicDescendantEventSerialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<TopicDescendantEvent>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<TopicDescendantEvent> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition103
        extends ServiceDefinitionImpl<FilterResponse, Void>
        implements OneWayServiceDefinition<FilterResponse> {
        private volatile Serialiser<FilterResponse> filterResponseSerialiser;

        ServiceDefinition103() {
            super(103, "FILTER_RESPONSE", null, null);
        }

        private Serialiser<FilterResponse> filterResponseSerialiser(SerialisationContext serialisers) {
            Serialiser<FilterResponse> retval = filterResponseSerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(FilterResponseSerialiser.class);

            return filterResponseSerialiser = retval;
        }

        @Override
        public Serialiser<FilterResponse>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Every branch returns the same serialiser, and only the minimum protocol differs by
            // type: PYTHON 19, C 15, DOTNET and IOS 13, JAVA and JAVASCRIPT_BROWSER 12. C at 12 to
            // 14 gets null because it is absent from both switches below.
            if (protocol >= 19 && type == ClientType.PYTHON) {
                return filterResponseSerialiser(serialisers);
            }
            else if (protocol >= 15 && type == ClientType.C) {
                return filterResponseSerialiser(serialisers);
            }
            else if (protocol >= 13) {
                switch (type) {
                    case DOTNET:
                    case IOS:
                        return filterResponseSerialiser(serialisers);
                    default:
                        break;
                }
            }
            if (protocol >= 12) {
                switch (type) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return filterResponseSerialiser(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Pair<Serialiser<FilterResponse>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<FilterResponse> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition104
        extends ServiceDefinitionImpl<PartitionEvent, Void>
        implements OneWayServiceDefinition<PartitionEvent> {
        private volatile Serialiser<PartitionEvent> partitionEventSerialiser;

        ServiceDefinition104() {
            super(104, "PARTITION_EVENT", null, null);
        }

        private Serialiser<PartitionEvent> partitionEventSerialiser(SerialisationContext serialisers) {
            Serialiser<PartitionEvent> retval = partitionEventSerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(PartitionEventSerialiser.class);

            return partitionEventSerialiser = retval;
        }

        @Override
        public Serialiser<PartitionEvent> serialiserFor(SerialisationContext serialisers, ClientType type,
            int protocol) {
            // Only JAVA clients from protocol 12; every other type gets null.
            if (protocol >= 12 && type == ClientType.JAVA) {
                return partitionEventSerialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<PartitionEvent>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<PartitionEvent> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition107
        extends ServiceDefinitionImpl<TopicSpecificationInfo, Void>
        implements OneWayServiceDefinition<TopicSpecificationInfo> {
        private volatile Serialiser<TopicSpecificationInfo> protocol14Serialiser;

        ServiceDefinition107() {
            super(107, "REPLICATION_STREAM_TOPIC_ADDED", null, null);
        }

        private Serialiser<TopicSpecificationInfo> protocol14Serialiser(SerialisationContext serialisers) {
            Serialiser<TopicSpecificationInfo> retval = protocol14Serialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(
                Protocol14TopicSpecificationInfoSerialiser.class);

            return protocol14Serialiser = retval;
        }

        @Override
        public Serialiser<TopicSpecificationInfo>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Only JAVA from protocol 14. This definition keeps its own cache, so it fetches
            // Protocol14TopicSpecificationInfoSerialiser separately from ServiceDefinition87.
            if (protocol >= 14 && type == ClientType.JAVA) {
                return protocol14Serialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<TopicSpecificationInfo>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<TopicSpecificationInfo> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition108
        extends ServiceDefinitionImpl<TopicRemoved, Void>
        implements OneWayServiceDefinition<TopicRemoved> {
        private volatile Serialiser<TopicRemoved> topicRemovedSerialiser;

        ServiceDefinition108() {
            super(108, "REPLICATION_STREAM_TOPIC_REMOVED", null, null);
        }

        private Serialiser<TopicRemoved> topicRemovedSerialiser(SerialisationContext serialisers) {
            Serialiser<TopicRemoved> retval = topicRemovedSerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(TopicRemovedSerialiser.class);

            return topicRemovedSerialiser = retval;
        }

        @Override
        public Serialiser<TopicRemoved> serialiserFor(SerialisationContext serialisers, ClientType type,
            int protocol) {
            // Only JAVA clients from protocol 12, as in ServiceDefinition104.
            if (protocol >= 12 && type == ClientType.JAVA) {
                return topicRemovedSerialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<TopicRemoved>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<TopicRemoved> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition134
        extends ServiceDefinitionImpl<SerialisedObject, Void>
        implements OneWayServiceDefinition<SerialisedObject> {
        private volatile Serialiser<SerialisedObject> serialisedObjectSerialiser;

        ServiceDefinition134() {
            super(134, "SEND_SERIALISED_OBJECT", null, null);
        }

        private Serialiser<SerialisedObject> serialisedObjectSerialiser(SerialisationContext serialisers) {
            Serialiser<SerialisedObject> retval = serialisedObjectSerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(SerialisedObjectSerialiser.class);

            return serialisedObjectSerialiser = retval;
        }

        @Override
        public Serialiser<SerialisedObject> serialiserFor(SerialisationContext serialisers, ClientType type,
            int protocol) {
            // Only JAVA clients from protocol 16; every other type gets null.
            if (protocol >= 16 && type == ClientType.JAVA) {
                return serialisedObjectSerialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<SerialisedObject>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<SerialisedObject> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

    private static final class ServiceDefinition140
        extends ServiceDefinitionImpl<SerialisedKey, Void>
        implements OneWayServiceDefinition<SerialisedKey> {
        private volatile Serialiser<SerialisedKey> serialisedKeySerialiser;

        ServiceDefinition140() {
            super(140, "REMOVE_SERIALISED_OBJECT", null, null);
        }

        private Serialiser<SerialisedKey> serialisedKeySerialiser(SerialisationContext serialisers) {
            Serialiser<SerialisedKey> retval = serialisedKeySerialiser;
            if (retval != null) {
                return retval;
            }
            retval = serialisers.getInstance(SerialisedKeySerialiser.class);

            return serialisedKeySerialiser = retval;
        }

        @Override
        public Serialiser<SerialisedKey>
            serialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Same gate as ServiceDefinition134: only JAVA from protocol 16.
            if (protocol >= 16 && type == ClientType.JAVA) {
                return serialisedKeySerialiser(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<SerialisedKey>, Serialiser<Void>>
            serialisersFor(SerialisationContext serialisers, ClientType type, int protocol) {
            Serialiser<SerialisedKey> retval = serialiserFor(serialisers, type, protocol);
            return retval == null ? null : Pair.of(retval, null);
        }
    }

}
