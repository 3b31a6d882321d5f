/*
 * Encodes and decodes a serialised object as its key, written by the injected key serialiser, then
 * the creator string, then the serialised form as a byte array. readUnchecked takes the three back
 * in the same order and rebuilds the object. The key serialiser is also available through
 * getKeySerialiser.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SerialisedObject}: the key, the creator, then the
 * serialised form.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "serialised-object",
    valueType = SerialisedObject.class
)
public final class SerialisedObjectSerialiser extends AbstractSerialiser<SerialisedObject> {

    private final SerialisedKeySerialiser theKeySerialiser;

    /**
     * Constructor.
     *
     * @param keySerialiser the key serialiser
     */
    public SerialisedObjectSerialiser(SerialisedKeySerialiser keySerialiser) {
        theKeySerialiser = keySerialiser;
    }

    /**
     * @return the key serialiser
     */
    public SerialisedKeySerialiser getKeySerialiser() {
        return theKeySerialiser;
    }

    @Override
    public void write(OutputStream output, SerialisedObject value) throws IOException {
        theKeySerialiser.write(output, value.getKey());
        EncodedDataCodec.writeString(output, value.getCreator());
        // The serialised form is copied to a plain array for the codec, and on reading it is
        // wrapped back into IBytes by IBytes.toIBytes.
        EncodedDataCodec.writeByteArray(output, value.getSerialisedForm().toByteArray());
    }

    @Override
    protected SerialisedObject readUnchecked(InputStream input) throws IOException {
        // Key first, then creator, then bytes: the same order that write uses, since each field
        // starts where the one before ends.
        final SerialisedKey key = theKeySerialiser.read(input);
        final String creator = EncodedDataCodec.readString(input);
        return new SerialisedObject(
            key,
            creator,
            IBytes.toIBytes(EncodedDataCodec.readByteArray(input)));
    }
}
