/*
 * Turns a TopicInfo into bytes and back by writing its ID, path and details in that order,
 * delegating the ID and details to the injected serialisers and the path to the string codec.
 * Reading rebuilds a TopicInfoImpl from the same sequence, so both methods must agree on field
 * order.
 */
package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.TopicIdSerialiser;
import com.dortaria.diffusion.topics.details.serialisers.TopicDetailsSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link TopicInfo} instances.
 *
 */
@Immutable
public final class TopicInfoSerialiser extends AbstractSerialiser<TopicInfo> {

    private final TopicIdSerialiser topicIdSerialiser;
    private final TopicDetailsSerialiser topicDetailsSerialiser;

    /**
     * Creates an instance.
     *
     * @param aTopicIdSerialiser the serialiser to use for topic IDs
     * @param aTopicDetailsSerialiser the serialiser to use for topic details
     */
    public TopicInfoSerialiser(
        TopicIdSerialiser aTopicIdSerialiser,
        TopicDetailsSerialiser aTopicDetailsSerialiser) {
        super(TopicInfo.class);
        topicIdSerialiser = aTopicIdSerialiser;
        topicDetailsSerialiser = aTopicDetailsSerialiser;
    }

    @Override
    public void write(OutputStream os, TopicInfo topicInfo) throws IOException {
        // This order (ID, path, details) is the stream layout; any change here must be mirrored in
        // readUnchecked or reads will misparse.
        topicIdSerialiser.write(os, topicInfo.getId());
        EncodedDataCodec.writeString(os, topicInfo.getPath());
        topicDetailsSerialiser.write(os, topicInfo.getDetails());
    }

    @Override
    public TopicInfo readUnchecked(InputStream is) throws IOException {
        // Java evaluates constructor arguments left to right, so the stream is consumed as ID,
        // path, details, matching write.
        return new TopicInfoImpl(
            topicIdSerialiser.read(is),
            EncodedDataCodec.readString(is),
            topicDetailsSerialiser.read(is));
    }
}
