/*
 * Builds a lookup table from each supported TopicType to the sub-serialiser for its details and
 * hands these out by type. The constructor creates one TopicPropertiesSerialiser and one
 * BooleanSerialiser and passes that same pair to every sub-serialiser. It also creates the schema
 * serialisers that need the MetadataContext, for record, paged record and single-value topics. The
 * table is filled only in the constructor and afterwards only read, by getSubSerialiser.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for sub {@link Serialiser}s for {@link TopicDetails}.
 */
public final class TopicDetailsSubSerialisers
{
    /**
     * Holds thirteen entries, one per TopicType put in the constructor. Each value is typed to its
     * own details subtype, which is why getSubSerialiser needs a cast.
     */
    private final Map<TopicType, Serialiser<? extends TopicDetails>> theSerialisers;

    /**
     * Constructor.
     *
     * @param metadataContext
     *            the {@link MetadataContext}
     */
    public TopicDetailsSubSerialisers(MetadataContext metadataContext)
    {
        // These helpers are shared by all the sub-serialisers below rather than created once per
        // type.
        final TopicPropertiesSerialiser tps = new TopicPropertiesSerialiser();
        final BooleanSerialiser bs = new BooleanSerialiser();
        final RecordTopicSchemaSerialiser rtss = new RecordTopicSchemaSerialiser(metadataContext);
        final PagedRecordTopicSchemaSerialiser prtss =
            new PagedRecordTopicSchemaSerialiser(metadataContext);
        final SingleValueTopicSchemaSerialiser svtss = new SingleValueTopicSchemaSerialiser(metadataContext);
        // The protocol buffer schema serialiser takes no MetadataContext, unlike the other three
        // schema serialisers.
        final ProtocolBufferTopicSchemaSerialiser pbss = new ProtocolBufferTopicSchemaSerialiser();

        theSerialisers = new HashMap<>();

        // Only types given an entry here can be serialised; any TopicType left out makes
        // getSubSerialiser throw.
        theSerialisers.put(
            TopicType.CHILD_LIST,
            new ChildListTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(
            TopicType.CUSTOM,
            new CustomTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(
            TopicType.DELEGATED,
            new DelegatedTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(
            TopicType.PAGED_RECORD,
            new PagedRecordTopicDetailsSubSerialiser(tps, bs, prtss));
        theSerialisers.put(
            TopicType.PAGED_STRING,
            new PagedStringTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(
            TopicType.PROTOCOL_BUFFER,
            new ProtocolBufferTopicDetailsSubSerialiser(tps, bs, pbss));
        theSerialisers.put(
            TopicType.RECORD,
            new RecordTopicDetailsSubSerialiser(tps, bs, rtss));
        theSerialisers.put(
            TopicType.ROUTING,
            new RoutingTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(
            TopicType.SERVICE,
            new ServiceTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(
            TopicType.SINGLE_VALUE,
            new SingleValueTopicDetailsSubSerialiser(tps, bs, svtss));
        theSerialisers.put(
            TopicType.SLAVE,
            new SlaveTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(
            TopicType.STATELESS,
            new StatelessTopicDetailsSubSerialiser(tps, bs));
        theSerialisers.put(
            TopicType.TOPIC_NOTIFY,
            new TopicNotifyTopicDetailsSubSerialiser(tps, bs));
    }

    /**
     * Gets the {@link Serialiser} for the specified {@link TopicType}.
     *
     * @param type the {@link TopicType}
     *
     * @return the {@link Serialiser}
     *
     * @throws UnsupportedOperationException
     *             if values of the specified {@link TopicType} can not be
     *             serialised
     */
    public Serialiser<TopicDetails> getSubSerialiser(TopicType type)
        throws UnsupportedOperationException
    {
        // Because of generic erasure this cast is never checked at run time, so it cannot fail
        // here. Callers must pass the returned serialiser only values whose getType matched the
        // lookup, as TopicDetailsSerialiser.write does.
        @SuppressWarnings("unchecked")
        final Serialiser<TopicDetails> serialiser = (Serialiser<TopicDetails>)theSerialisers.get(type);
        // A null type also lands here, since HashMap.get(null) returns null when no null key is
        // stored; the message then ends in "null".
        if (serialiser == null)
        {
            throw new UnsupportedOperationException(
                "Unsupported serailisation of topic details of type " + type);
        }
        return serialiser;
    }
}
