/*
 * Encodes a BackupClaimPartition as nothing but its last known generation, one 32-bit integer, and
 * decodes it back into a new processor. The compacter factory and compaction failure handler are
 * transient in BackupClaimPartition, so they are not sent; this serialiser holds them and passes
 * them to every instance it decodes. Because of this, write and readUnchecked must change
 * together.
 */
package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link ClaimPartition.BackupClaimPartition}.
 *
 */
public final class BackupClaimPartitionSerialiser
        extends AbstractSerialiser<ClaimPartition.BackupClaimPartition> {

    /**
     * Given to each decoded processor, since these are not part of the encoded form.
     */
    private final PersistenceCompacterFactory compacterFactory;
    private final CompactionFailureHandler compactionFailureHandler;

    /**
     * Constructor.
     *
     * @param compacterFactory           the compacter factory
     * @param compactionFailureHandler   compaction failure handler
     */
    public BackupClaimPartitionSerialiser(
            PersistenceCompacterFactory compacterFactory,
            CompactionFailureHandler compactionFailureHandler) {

        this.compacterFactory = compacterFactory;
        this.compactionFailureHandler = compactionFailureHandler;
    }

    @Override
    public void write(OutputStream out, ClaimPartition.BackupClaimPartition object)
            throws IOException {
        EncodedDataCodec.writeInt32(out, object.getLastKnownGeneration());
    }

    @Override
    protected ClaimPartition.BackupClaimPartition readUnchecked(InputStream in)
            throws IOException {
        // Reads the single value that write emits.
        int lastKnownGeneration = EncodedDataCodec.readInt32(in);

        return new ClaimPartition.BackupClaimPartition(
                compacterFactory,
                compactionFailureHandler,
                lastKnownGeneration);
    }
}
