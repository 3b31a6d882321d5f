package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialisation for a partition log.
 */
@Immutable
public final class PartitionLogSerialiser extends AbstractSerialiser<PartitionLog> {

    private final Serialiser<PersistenceRecord> recordSerialiser;
    private final PersistenceCompacterFactory compacterFactory;
    private final CompactionFailureHandler handler;
    private final Serialiser<SerialisedObject> serialisedObjectSerialiser;


    /**
     * Constructor.
     *
     * @param recordSerialiser {@link PersistenceRecordSerialiser}
     * @param compacterFactory {@link PersistenceCompacterFactory}
     * @param handler {@link CompactionFailureHandler}
     * @param serialisedObjectSerialiser {@link SerialisedObjectSerialiser}
     */
    public PartitionLogSerialiser(
            PersistenceRecordSerialiser recordSerialiser,
            PersistenceCompacterFactory compacterFactory,
            CompactionFailureHandler handler,
            SerialisedObjectSerialiser serialisedObjectSerialiser) {
        this.recordSerialiser = recordSerialiser;
        this.compacterFactory = compacterFactory;
        this.handler = handler;
        this.serialisedObjectSerialiser = serialisedObjectSerialiser;
    }

    /**
     * Field order is the wire format. readUnchecked and readPrefix both depend on partition ID,
     * generation and update coming first, in that order.
     */
    @Override
    public void write(OutputStream out, PartitionLog value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getPartitionId());
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
        EncodedDataCodec.writeBoolean(out, value.isFileRecoveryComplete());
        writeCollection(out, recordSerialiser, value.getRecords());
        writeCollection(out, serialisedObjectSerialiser, value.getSerialisedObjects().getAll());
    }

    @Override
    protected PartitionLog readUnchecked(InputStream in) throws IOException {
        final int partitionId = EncodedDataCodec.readInt32(in);
        final int generation = EncodedDataCodec.readInt32(in);
        final int update = EncodedDataCodec.readInt32(in);
        final boolean fileRecoveryComplete = EncodedDataCodec.readBoolean(in);
        final ArrayList<PersistenceRecord> records
            = readCollection(in, ArrayList::new, recordSerialiser);
        final List<SerialisedObject> serialisedObjects = readList(in, serialisedObjectSerialiser);

        // compacterFactory and handler are not part of the stream. Every decoded log gets the
        // instances held by this serialiser.
        return new PartitionLog(
                partitionId,
                generation,
                update,
                fileRecoveryComplete,
                records,
                serialisedObjects,
                compacterFactory,
                handler);
    }

    /**
     * The generation and update extracted from a partition log for the purpose of merging.
     */
    public record GenerationUpdate(int generation, int update) { }

    /**
     * Extract the generation and update from the start of a serialised partition log.
     * @param rawData the serialised data
     * @param start the offset from which to read
     * @return the generation and update set
     * @throws IOException if the wrong sort of bytes were supplied
     */
    public static GenerationUpdate readPrefix(byte[] rawData, int start) throws IOException {
        // Mirror the serialisation format with the knowledge that we should be writing ints
        final ByteBuffer bb = ByteBuffer.wrap(rawData);
        try {
            // start is the offset in rawData where the log's first field begins. Any bytes before
            // it are skipped.
            bb.position(start);
            // The partition ID must still be decoded to move the buffer past it.
            EncodedDataCodec.readInt32(bb); // partition ID, which we don't need for this
            final int generation = EncodedDataCodec.readInt32(bb);
            final int update = EncodedDataCodec.readInt32(bb);
            return new GenerationUpdate(generation, update);
        }
        catch (IllegalArgumentException | BufferUnderflowException e) {
            // A start past the array makes position() throw IllegalArgumentException, and a
            // truncated buffer throws BufferUnderflowException. Both are reported as IOException,
            // so callers handle a single type.
            throw new IOException(e);
        }
    }
}
