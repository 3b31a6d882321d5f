/*
 * Converts a log entries request to and from a stream as two int64 values, the first entry and
 * then the entry count.
 */
package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link LogEntriesRequest}: the first entry, then the entry
 * count.
 */
@Immutable
@CommandSerialiser(spec = "log-entries-request", valueType = LogEntriesRequest.class)
public final class LogEntriesRequestSerialiser extends AbstractSerialiser<LogEntriesRequest> {

    @Override
    public void write(OutputStream out, LogEntriesRequest value) throws IOException {
        EncodedDataCodec.writeInt64(out, value.getFirstEntry());
        EncodedDataCodec.writeInt64(out, value.getEntryCount());
    }

    @Override
    protected LogEntriesRequest readUnchecked(InputStream in) throws IOException {
        // The first value on the stream is the first entry and the second is the count, as write
        // emits them; both are longs, so swapping them would compile and go unnoticed.
        final long firstEntry = EncodedDataCodec.readInt64(in);
        return new LogEntriesRequest(firstEntry, EncodedDataCodec.readInt64(in));
    }
}
