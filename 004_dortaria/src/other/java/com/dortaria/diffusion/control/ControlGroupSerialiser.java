/*
 * Writes a ControlGroup as its name alone, in EncodedDataCodec string form, and reads it back by
 * building a new ControlGroup from that name.
 */
package com.dortaria.diffusion.control;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for the client op- ControlGroup command.
 */
@CommandSerialiser(
    spec = "control-group",
    valueType = ControlGroup.class)
public final class ControlGroupSerialiser extends AbstractSerialiser<ControlGroup> {

    /**
     * Constructor.
     */
    public ControlGroupSerialiser() {
        super(ControlGroup.class);
    }

    @Override
    public void write(final OutputStream out, final ControlGroup value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
    }

    @Override
    protected ControlGroup readUnchecked(final InputStream in) throws IOException {
        // A fresh ControlGroup is made on every read, so only the name of the written group is
        // carried across.
        String name = EncodedDataCodec.readString(in);
        return new ControlGroup(name);
    }
}
