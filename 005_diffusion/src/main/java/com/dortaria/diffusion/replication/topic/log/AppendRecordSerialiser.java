/*
 * Converts AppendRecord commands to and from a byte stream: the generation and update as 32-bit
 * integers, then the single record encoded by the injected PersistenceRecordSerialiser. Reading
 * consumes the fields in the same order they were written.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for an {@link AppendRecord} command object.
 */
@Immutable
public final class AppendRecordSerialiser extends AbstractSerialiser<AppendRecord> {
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
    public AppendRecordSerialiser(PersistenceRecordSerialiser persistenceRecordSerialiser) {
        this.persistenceRecordSerialiser = persistenceRecordSerialiser;
    }

    @Override
    public void write(OutputStream out, AppendRecord value) throws IOException {
        // Generation must come before update, and both before the record, because readUnchecked
        // decodes them positionally with no tags.
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
        // The record's layout belongs entirely to the persistence record serialiser, so writer and
        // reader must be built with compatible instances.
        persistenceRecordSerialiser.write(out, value.getRecord());
    }

    @Override
    protected AppendRecord readUnchecked(InputStream in) throws IOException {
        int generation = EncodedDataCodec.readInt32(in);
        int update = EncodedDataCodec.readInt32(in);
        PersistenceRecord persistenceRecord = persistenceRecordSerialiser.read(in);
        // The decoded generation and update become the expected values the rebuilt processor
        // compares against the partition log.
        return new AppendRecord(generation, update, persistenceRecord);
    }
}
