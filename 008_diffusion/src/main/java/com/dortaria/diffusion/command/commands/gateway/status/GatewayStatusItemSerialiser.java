/*
 * Converts a gateway status item to and from a stream as four fields and rebuilds it as a
 * GatewayStatusItem; read consumes the fields in exactly the order write emits them.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for a {@link Gateway.StatusItem}: the level, the timestamp in
 * milliseconds since the epoch, the title and the description.
 */
@Immutable
@CommandSerialiser(spec = "gateway-status-item", valueType = Gateway.StatusItem.class)
public final class GatewayStatusItemSerialiser extends AbstractSerialiser<Gateway.StatusItem> {

    /**
     * Cached because values() returns a new array on every call; it is indexed by the ordinal that
     * write sends.
     */
    private static final Gateway.StatusItem.Level[] LEVELS = Gateway.StatusItem.Level.values();

    @Override
    protected Gateway.StatusItem readUnchecked(InputStream in) throws IOException {
        // The byte must be a valid Level ordinal, so reordering or inserting Level constants
        // changes which level each byte means.
        final Gateway.StatusItem.Level level = LEVELS[EncodedDataCodec.readByte(in)];
        final Instant timestamp = Instant.ofEpochMilli(EncodedDataCodec.readInt64(in));
        final String title = EncodedDataCodec.readString(in);
        final String description = EncodedDataCodec.readString(in);
        return new GatewayStatusItem(level, timestamp, title, description);
    }

    @Override
    public void write(OutputStream out, Gateway.StatusItem item) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) item.getLevel().ordinal());
        // Sub-millisecond precision is dropped: an instant 1,500,000 ns after the epoch is sent as
        // 1 and read back as exactly 1 ms after it.
        EncodedDataCodec.writeInt64(out, item.getTimestamp().toEpochMilli());
        EncodedDataCodec.writeString(out, item.getTitle());
        EncodedDataCodec.writeString(out, item.getDescription());
    }
}
