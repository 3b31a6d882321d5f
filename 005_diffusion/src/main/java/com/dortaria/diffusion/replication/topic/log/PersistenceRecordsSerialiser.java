/*
 * Writes a group of persistence records as a 32-bit count followed by each record in iteration
 * order, using the shared record serialiser. It reads them back through the base class's readList
 * into a new PersistenceRecords.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialisation for multiple persistence records.
 */
public final class PersistenceRecordsSerialiser extends AbstractSerialiser<PersistenceRecords> {
    private final PersistenceRecordSerialiser recordSerialiser;

    /**
     * Constructor.
     *
     * @param recordSerialiser {@link PersistenceRecordSerialiser}
     */
    public PersistenceRecordsSerialiser(PersistenceRecordSerialiser recordSerialiser) {
        this.recordSerialiser = recordSerialiser;
    }

    @Override
    public void write(OutputStream out, PersistenceRecords value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.size());
        // Writing a record throws the checked IOException, which a plain forEach lambda cannot;
        // rethrow adapts the lambda so it can be passed to forEach.
        value.forEach(LambdaCheckedExceptionWorkarounds.rethrow(record -> recordSerialiser.write(out, record)));
    }

    @Override
    protected PersistenceRecords readUnchecked(InputStream in) throws IOException {
        return new PersistenceRecords(readList(in, recordSerialiser));
    }
}
