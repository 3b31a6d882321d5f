/*
 * Encodes and decodes an owned topic removal service result as two 32-bit ints: the number of
 * partitions covered, then the number of removals.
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
 * Serialiser for {@link OwnedTopicRemovalServiceResult}: the number of partitions, then the number of removals.
 */
@Immutable
@CommandSerialiser(spec = "owned-topic-removal-service-result", valueType = OwnedTopicRemovalServiceResult.class)
public final class OwnedTopicRemovalServiceResultSerialiser extends AbstractSerialiser<OwnedTopicRemovalServiceResult> {

    @Override
    public void write(OutputStream out, OwnedTopicRemovalServiceResult value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getPartitions());
        EncodedDataCodec.writeInt32(out, value.getRemovals());
    }

    @Override
    protected OwnedTopicRemovalServiceResult readUnchecked(InputStream in) throws IOException {
        // Both fields are ints, so reading them in the wrong order would not fail but would
        // silently swap partitions and removals; the local pins partitions as the first value
        // read.
        final int partitions = EncodedDataCodec.readInt32(in);
        return new OwnedTopicRemovalServiceResult(partitions, EncodedDataCodec.readInt32(in));
    }
}
