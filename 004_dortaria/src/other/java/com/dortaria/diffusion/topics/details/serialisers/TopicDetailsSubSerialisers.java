/*
 * Builds the lookup table from topic type to details handler and hands out the handler for a given
 * type. The constructor creates one properties serialiser, one boolean serialiser and the schema
 * serialisers, then wires them into fourteen handlers. The map is not changed after that. The
 * fourteen keys are the same set of types that the topic-details serialiser gives byte codes to.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides access to all of the {@link TopicDetails} sub-serialisers.
 */
public final class TopicDetailsSubSerialisers {

    /**
     * Collection of {@link TopicDetails} serialisers by type.
     */
    private final Map<TopicType, Serialiser<? extends TopicDetails>>
    theSerialisers;

    /**
     * Constructor to initialise the collection of serialisers.
     *
     * @param metadataContext the {@link MetadataContext}
     */
    public TopicDetailsSubSerialisers(MetadataContext metadataContext) {
        // These two instances are shared by every handler below rather than created per handler.
        final TopicPropertiesSerialiser tps =
            new TopicPropertiesSerialiser();
        final BooleanSerialiser bs =
            new BooleanSerialiser();
        // The three metadata-based schema serialisers take the metadata context; the protocol
        // buffer one is built without it.
        final RecordTopicSchemaSerialiser rtss =
            new RecordTopicSchemaSerialiser(metadataContext);
        final PagedRecordTopicSchemaSerialiser prtss =
            new PagedRecordTopicSchemaSerialiser(metadataContext);
        final SingleValueTopicSchemaSerialiser svtss =
            new SingleValueTopicSchemaSerialiser(metadataContext);
        final ProtocolBufferTopicSchemaSerialiser pbss =
            new ProtocolBufferTopicSchemaSerialiser();

        // Filled only here; since the field is final and no method adds entries, the set of
        // handlers is fixed for the object's lifetime.
        theSerialisers = new HashMap<>();
        theSerialisers.put(TopicType.CHILD_LIST,
            new ChildListTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(TopicType.CUSTOM,
            new CustomTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(TopicType.PAGED_RECORD,
            new PagedRecordTopicDetailsSubSerialiser(tps, bs, prtss));
        theSerialisers.put(TopicType.PAGED_STRING,
            new PagedStringTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(TopicType.PROTOCOL_BUFFER,
            new ProtocolBufferTopicDetailsSubSerialiser(tps, bs, pbss));
        theSerialisers.put(TopicType.RECORD,
            new RecordTopicDetailsSubSerialiser(tps, bs, rtss));
        theSerialisers.put(TopicType.ROUTING,
            new RoutingTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(TopicType.SERVICE,
            new ServiceTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(TopicType.SINGLE_VALUE,
            new SingleValueTopicDetailsSubSerialiser(tps, bs, svtss));
        theSerialisers.put(TopicType.SLAVE,
            new SlaveTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(TopicType.STATELESS,
            new StatelessTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(TopicType.TOPIC_NOTIFY,
            new TopicNotifyTopicDetailsSubSerialiser(tps, bs));
        // BINARY and JSON use the same handler class, told apart only by the type passed to its
        // constructor.
        theSerialisers.put(TopicType.BINARY,
            new UniversalTopicDetailsSubSerialiser(TopicType.BINARY, tps, bs));
        theSerialisers.put(TopicType.JSON,
            new UniversalTopicDetailsSubSerialiser(TopicType.JSON, tps, bs));
    }

    /**
     * Returns the {@link TopicDetails} serialiser for the supplied type.
     *
     * @param type the {@link TopicType}.
     * @return a {@link Serialiser} for all {@link TopicDetails} objects of the
     * given type.
     *
     * @throws UnsupportedOperationException if there is no serialiser
     * registered for the supplied type.
     */
    @SuppressWarnings("unchecked")
    public Serialiser<InternalTopicDetails> getSubSerialiser(final TopicType type)
            throws UnsupportedOperationException {
        // A type with no entry, or a null type, gives null from the HashMap and ends in the
        // exception below, whose message then ends with null.
        final Serialiser<? extends TopicDetails> serialiser =
            theSerialisers.get(type);

        if (serialiser == null) {
            throw new UnsupportedOperationException(
                "Unsupported serailisation of topic details of type " + type);
        }
        // Unchecked cast: each handler really accepts only its own details subtype. Callers must
        // therefore pass a value whose type matches the one used for the lookup, as the
        // topic-details serialiser does by looking up with value.getType().
        return (Serialiser<InternalTopicDetails>) serialiser;
    }

}
