/*
 * Writes and reads TopicDetailsInfo values as an int32 topic id, then the path string, then the
 * topic details encoded by a details serialiser chosen by the subclass. Write and read use the
 * same field order, and nothing on the wire labels the fields, so the two must keep that order to
 * stay compatible. Protocol-specific subclasses differ only in which details serialiser they pass
 * to the constructor.
 */
package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Generic serialiser for topic information sent to a client.
 */
@Immutable
abstract class AbstractTopicDetailsInfoSerialiser
    extends AbstractSerialiser<TopicDetailsInfo> {

    /**
     * Held for the life of the serialiser and used for the last field in both directions, so the
     * details encoding follows the protocol version of the subclass.
     */
    private final Serialiser<InternalTopicDetails> topicDetailsSerialiser;

    /**
     * Constructs the serialiser.
     *
     * @param detailsSerialiser the serialiser for topic details
     */
    AbstractTopicDetailsInfoSerialiser(
        Serialiser<InternalTopicDetails> detailsSerialiser) {

        topicDetailsSerialiser = detailsSerialiser;
    }

    @Override
    public final void write(OutputStream out, TopicDetailsInfo topicInfo)
        throws IOException {

        EncodedDataCodec.writeInt32(out, topicInfo.getTopicId());
        EncodedDataCodec.writeString(out, topicInfo.getPath());
        // The details go last, after the fixed-width id and the path string, mirroring the order
        // readUnchecked consumes them.
        topicDetailsSerialiser.write(out, topicInfo.getDetails());
    }

    @Override
    public final TopicDetailsInfo readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the stream is read in the same
        // order write produced it: id, then path, then details.
        return new TopicDetailsInfo(
            EncodedDataCodec.readInt32(in),
            EncodedDataCodec.readString(in),
            topicDetailsSerialiser.read(in));
    }
}
