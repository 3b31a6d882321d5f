/*
 * Writes a SerialisedKey as one byte for its type, mapped through SerialisedKeyTypeConverter,
 * followed by its name as an encoded string. readUnchecked reads the same two values back in the
 * same order, so the two methods must change together.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SerialisedKey}
 *
 */
@Immutable
@CommandSerialiser(
    spec = "serialised-key",
    valueType = SerialisedKey.class
)
public final class SerialisedKeySerialiser extends AbstractSerialiser<SerialisedKey> {

    @Override
    public void write(OutputStream output, SerialisedKey value) throws IOException {
        // The type byte goes first, and the reader depends on this order.
        EncodedDataCodec.writeByte(output, SerialisedKeyTypeConverter.toByte(value.getType()));
        EncodedDataCodec.writeString(output, value.getName());
    }

    @Override
    protected SerialisedKey readUnchecked(InputStream input) throws IOException {
        // Java evaluates constructor arguments left to right, so the type byte is read before the
        // name string, matching the order used by write.
        return new SerialisedKey(
            SerialisedKeyTypeConverter.fromByte(EncodedDataCodec.readByte(input)),
            EncodedDataCodec.readString(input));
    }
}
