package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link LogEntriesResponse} in the protocol 15 format:
 * the first entry, the entry count, the file id, the maximum entries available,
 * then the entries. The first line number is not part of this format; a
 * response read in it has first line number 0.
 */
@Immutable
@CommandSerialiser(spec = "protocol15-log-entries-response", valueType = LogEntriesResponse.class)
public final class Protocol15LogEntriesResponseSerialiser extends AbstractSerialiser<LogEntriesResponse> {

    @Override
    public void write(OutputStream out, LogEntriesResponse value) throws IOException {
        EncodedDataCodec.writeInt64(out, value.getFirstEntry());
        EncodedDataCodec.writeInt64(out, value.getEntryCount());
        EncodedDataCodec.writeInt64(out, value.getFileId());
        EncodedDataCodec.writeInt64(out, value.getMaxEntriesAvailable());
        EncodedDataCodec.writeByteArray(out, value.getEntries().toByteArray());
    }

    @Override
    protected LogEntriesResponse readUnchecked(InputStream in) throws IOException {
        final long firstEntry = EncodedDataCodec.readInt64(in);
        final long entryCount = EncodedDataCodec.readInt64(in);
        final long fileId = EncodedDataCodec.readInt64(in);
        final long maxEntriesAvailable = EncodedDataCodec.readInt64(in);
        final IBytes entries = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new LogEntriesResponse(firstEntry, entryCount, fileId, maxEntriesAvailable, 0L, entries);
    }
}
