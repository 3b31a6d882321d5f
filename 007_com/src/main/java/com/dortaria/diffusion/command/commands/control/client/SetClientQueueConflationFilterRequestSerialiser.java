/*
 * Encodes a change to client queue conflation for the sessions that a filter selects, as the
 * filter string followed by one byte for the conflate flag.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SetClientQueueConflationFilterRequest}: the filter,
 * then the conflation state.
 */
@Immutable
@CommandSerialiser(
    spec = "set-client-queue-conflation-filter-request",
    valueType = SetClientQueueConflationFilterRequest.class)
public final class SetClientQueueConflationFilterRequestSerialiser
    extends AbstractSerialiser<SetClientQueueConflationFilterRequest> {

    @Override
    public void write(OutputStream out, SetClientQueueConflationFilterRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getFilter());
        // true is written as 1 and false as 0.
        EncodedDataCodec.writeByte(out, (byte) (value.getConflate() ? 1 : 0));
    }

    @Override
    protected SetClientQueueConflationFilterRequest readUnchecked(InputStream in) throws IOException {
        final String filter = EncodedDataCodec.readString(in);
        // Only the byte 1 reads as true; any other value, not just 0, reads as false.
        return new SetClientQueueConflationFilterRequest(filter, EncodedDataCodec.readByte(in) == 1);
    }
}
