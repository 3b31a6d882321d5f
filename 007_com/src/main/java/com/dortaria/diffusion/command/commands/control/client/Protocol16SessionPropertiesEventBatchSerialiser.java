package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionPropertiesEventBatch} for clients of protocol 16: the fields of the
 * value, in the order of {@link SessionPropertiesEventBatchSerialiser}.
 */
@Immutable
@CommandSerialiser(spec = "protocol16-session-properties-event-batch", valueType = SessionPropertiesEventBatch.class)
public final class Protocol16SessionPropertiesEventBatchSerialiser extends AbstractSerialiser<SessionPropertiesEventBatch> {

    private final SessionPropertiesEventBatchSerialiser theSerialiser;

    /**
     * Constructor.
     *
     * @param serialiser the serialiser of the fields
     */
    public Protocol16SessionPropertiesEventBatchSerialiser(SessionPropertiesEventBatchSerialiser serialiser) {
        theSerialiser = serialiser;
    }

    @Override
    public void write(OutputStream out, SessionPropertiesEventBatch value) throws IOException {
        theSerialiser.write(out, value);
    }

    @Override
    protected SessionPropertiesEventBatch readUnchecked(InputStream in) throws IOException {
        return theSerialiser.read(in);
    }
}
