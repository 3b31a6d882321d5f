/*
 * Encodes a topic add request in the protocol 12 form: the topic path as an encoded string,
 * followed by the topic specification written by the protocol 12 specification serialiser. Reading
 * takes the same two parts in the same order and builds a TopicAddRequest from them.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol12TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicAddRequest} in the protocol 12 format: the topic
 * path, then the topic specification.
 */
@Immutable
@CommandSerialiser(spec = "protocol12-topic-add-request", valueType = TopicAddRequest.class)
public final class Protocol12TopicAddRequestSerialiser extends AbstractSerialiser<TopicAddRequest> {

    /**
     * Holds all format-specific encoding of the specification. This class adds only the path in
     * front of it.
     */
    private final Protocol12TopicSpecificationSerialiser theSpecificationSerialiser;

    /**
     * Constructor.
     *
     * @param specificationSerialiser the topic specification serialiser
     */
    public Protocol12TopicAddRequestSerialiser(Protocol12TopicSpecificationSerialiser specificationSerialiser) {
        theSpecificationSerialiser = specificationSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicAddRequest request) throws IOException {
        // The path goes first, so readUnchecked must read it before handing the rest of the stream
        // to the specification serialiser.
        EncodedDataCodec.writeString(out, request.getTopicPath());
        theSpecificationSerialiser.write(out, request.getTopicSpecification());
    }

    @Override
    protected TopicAddRequest readUnchecked(InputStream in) throws IOException {
        // The path is read into a local first so that it is consumed before the specification that
        // follows it.
        final String topicPath = EncodedDataCodec.readString(in);
        return new TopicAddRequest(topicPath, theSpecificationSerialiser.read(in));
    }
}
