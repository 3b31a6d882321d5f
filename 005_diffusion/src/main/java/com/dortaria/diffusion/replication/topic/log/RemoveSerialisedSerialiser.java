/*
 * Encodes a remove command as expected generation, expected update and then the serialised key,
 * and rebuilds it from the same fields in the same order.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialisation for remove serialised key serialisation.
 */
@Immutable
public final class RemoveSerialisedSerialiser extends AbstractSerialiser<RemoveSerialised> {

    private final SerialisedKeySerialiser keySerialiser;

    /**
     * Constructor.
     *
     * @param keySerialiser serialiser for a serialised key
     */
    public RemoveSerialisedSerialiser(SerialisedKeySerialiser keySerialiser) {
        this.keySerialiser = keySerialiser;
    }

    @Override
    public void write(OutputStream out, RemoveSerialised value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
        keySerialiser.write(out, value.getSerialisedKey());
    }

    @Override
    protected RemoveSerialised readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the first int read is the
        // generation and the second is the update, matching write. Reordering these calls would
        // silently swap them.
        return new RemoveSerialised(EncodedDataCodec.readInt32(in), EncodedDataCodec.readInt32(in),
                keySerialiser.read(in));
    }
}
