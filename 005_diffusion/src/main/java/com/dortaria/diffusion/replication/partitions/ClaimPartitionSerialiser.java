/*
 * Encodes a ClaimPartition as its member ID string followed by its last known generation, and
 * decodes those two fields into a new ClaimPartition. The compacter factory and compaction failure
 * handler are transient in ClaimPartition, so they are held here and passed to each decoded
 * instance instead of being sent. The Hazelcast instance and backup processor are not part of the
 * encoded form either.
 */
package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link ClaimPartition}.
 *
 */
@Immutable
public final class ClaimPartitionSerialiser
        extends AbstractSerialiser<ClaimPartition> {

    /**
     * Shared by every ClaimPartition this serialiser decodes.
     */
    private final PersistenceCompacterFactory compacterFactory;
    private final CompactionFailureHandler compactionFailureHandler;

    /**
     * Constructor.
     *
     * @param compacterFactory          the compacter factory
     * @param compactionFailureHandler  compaction failure handler
     */
    public ClaimPartitionSerialiser(
            PersistenceCompacterFactory compacterFactory,
            CompactionFailureHandler compactionFailureHandler) {

        this.compacterFactory = compacterFactory;
        this.compactionFailureHandler = compactionFailureHandler;
    }

    @Override
    public void write(OutputStream out, ClaimPartition object) throws IOException {
        EncodedDataCodec.writeString(out, object.getMemberUUID());
        EncodedDataCodec.writeInt32(out, object.getLastKnownGeneration());
    }

    @Override
    protected ClaimPartition readUnchecked(InputStream in)
            throws IOException {

        // Read in write's order: member ID first, then generation.
        final String owner = EncodedDataCodec.readString(in);
        final int lastKnownGeneration = EncodedDataCodec.readInt32(in);

        // The decoded processor has no backup processor until process runs on it.
        return new ClaimPartition(
                owner,
                compacterFactory,
                compactionFailureHandler,
                lastKnownGeneration);
    }
}
