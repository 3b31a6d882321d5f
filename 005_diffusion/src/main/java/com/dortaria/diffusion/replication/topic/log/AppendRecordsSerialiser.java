/*
 * Converts AppendRecords commands to and from a byte stream: the generation and update as 32-bit
 * integers, followed by the record list, whose elements are encoded by the injected
 * PersistenceRecordSerialiser through the inherited collection helpers. Reading mirrors writing
 * field by field.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for an {@link AppendRecords} command object.
 */
@Immutable
public final class AppendRecordsSerialiser extends AbstractSerialiser<AppendRecords> {
    /**
     * The PersistenceRecord serialiser to use.
     */
    private final PersistenceRecordSerialiser persistenceRecordSerialiser;

    /**
     * Create serialiser.
     *
     * @param persistenceRecordSerialiser the PersistenceRecord serialiser to
     *            use
     */
    public AppendRecordsSerialiser(PersistenceRecordSerialiser persistenceRecordSerialiser) {
        this.persistenceRecordSerialiser = persistenceRecordSerialiser;
    }

    @Override
    public void write(OutputStream out, AppendRecords value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
        // getRecords hands over an unmodifiable view, so writing cannot alter the command's list;
        // each element is encoded with the persistence record serialiser.
        writeCollection(out, persistenceRecordSerialiser, value.getRecords());
    }

    @Override
    protected AppendRecords readUnchecked(InputStream in) throws IOException {
        int generation = EncodedDataCodec.readInt32(in);
        int update = EncodedDataCodec.readInt32(in);
        // readList must use the same element serialiser that writeCollection used, or the record
        // encodings will not line up.
        List<PersistenceRecord> records = readList(in, persistenceRecordSerialiser);
        // The decoded values become the expected generation and update the rebuilt processor
        // checks against the partition log.
        return new AppendRecords(generation, update, records);
    }
}
