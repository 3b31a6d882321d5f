/*
 * Converts AddSerialised commands to and from a byte stream: a 32-bit generation, a 32-bit update,
 * then the object in whatever format the injected SerialisedObjectSerialiser uses. Reading mirrors
 * writing field for field.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for an {@link AddSerialised} command object.
 */
@Immutable
public final class AddSerialisedSerialiser extends AbstractSerialiser<AddSerialised> {
    /**
     * The SerialisedObject serialiser to use.
     */
    private final SerialisedObjectSerialiser theSerialiser;

    /**
     * Create serialiser.
     *
     * @param serialiser the SerialisedObject serialiser to use
     */
    public AddSerialisedSerialiser(SerialisedObjectSerialiser serialiser) {
        this.theSerialiser = serialiser;
    }

    @Override
    public void write(OutputStream out, AddSerialised value) throws IOException {
        // This order is the wire format; readUnchecked reads the same three fields in the same
        // order, so a change here must be made there too.
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
        theSerialiser.write(out, value.getSerialisedObject());
    }

    @Override
    protected AddSerialised readUnchecked(InputStream stream) throws IOException {
        int generation = EncodedDataCodec.readInt32(stream);
        int update = EncodedDataCodec.readInt32(stream);
        SerialisedObject serialised = theSerialiser.read(stream);
        // The decoded generation and update become the expected values the rebuilt processor
        // checks against the partition log.
        return new AddSerialised(generation, update, serialised);
    }
}
