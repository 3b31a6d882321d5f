/*
 * Encodes and decodes a topic removal cluster state request as the single string of its topic
 * path.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicRemovalClusterStateRequest}: the topic path.
 */
@Immutable
@CommandSerialiser(spec = "topic-removal-cluster-state-request", valueType = TopicRemovalClusterStateRequest.class)
public final class TopicRemovalClusterStateRequestSerialiser extends AbstractSerialiser<TopicRemovalClusterStateRequest> {

    @Override
    public void write(OutputStream out, TopicRemovalClusterStateRequest value) throws IOException {
        // The path is the only field, so the message is just this string, and readUnchecked reads
        // one string back to rebuild the request.
        EncodedDataCodec.writeString(out, value.getTopicPath());
    }

    @Override
    protected TopicRemovalClusterStateRequest readUnchecked(InputStream in) throws IOException {
        return new TopicRemovalClusterStateRequest(EncodedDataCodec.readString(in));
    }
}
