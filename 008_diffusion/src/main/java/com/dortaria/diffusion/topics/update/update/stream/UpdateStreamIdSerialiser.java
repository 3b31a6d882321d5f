/*
 * Encodes an update stream id as two 32-bit ints and a clustered flag, then two more ints only
 * when that flag is set. Reading mirrors writing field for field. The flag it reads decides which
 * UpdateStreamId constructor builds the result.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateStreamId}: topic id, instance id, whether clustered, then, for a
 * clustered stream, partition id and generation id.
 */
@Immutable
@CommandSerialiser(spec = "update-stream-id", valueType = UpdateStreamId.class)
public final class UpdateStreamIdSerialiser extends AbstractSerialiser<UpdateStreamId> {

    @Override
    public void write(OutputStream out, UpdateStreamId value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
        EncodedDataCodec.writeInt32(out, value.getInstanceId());
        EncodedDataCodec.writeBoolean(out, value.isClustered());
        // readUnchecked tests the flag written just above. These two ints must therefore be
        // written exactly when the flag is true, or the reader loses its place in the stream.
        if (value.isClustered()) {
            EncodedDataCodec.writeInt32(out, value.getPartitionId());
            EncodedDataCodec.writeInt32(out, value.getGenerationId());
        }
    }

    @Override
    protected UpdateStreamId readUnchecked(InputStream in) throws IOException {
        final int topicId = EncodedDataCodec.readInt32(in);
        final int instanceId = EncodedDataCodec.readInt32(in);
        // A false flag ends the id after the instance id, so the two-argument constructor is used
        // and no partition or generation is read.
        if (EncodedDataCodec.readBoolean(in)) {
            final int partitionId = EncodedDataCodec.readInt32(in);
            final int generationId = EncodedDataCodec.readInt32(in);
            return new UpdateStreamId(topicId, instanceId, partitionId, generationId);
        }
        return new UpdateStreamId(topicId, instanceId);
    }
}
