package com.dortaria.diffusion.control;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for instances of {@link ControlGroup}.
 *
 * <p>Used to serialise and deserialise control-groups.
 *
 * <p>Control-groups are serialised using standard
 * {@link com.dortaria.diffusion.io.encoding.EncodedDataCodec#writeString(OutputStream, String) string-encoding}.
 */
public final class ControlGroupSerialiser
    extends AbstractSerialiser<ControlGroup>
{
    /**
     * Creates a new instance.
     */
    public ControlGroupSerialiser()
    {
        super(ControlGroup.class);
    }


    @Override
    public void write(
        OutputStream output, ControlGroup value)
        throws IOException
    {
        // Only the name is written, so readUnchecked must read exactly one string in the same
        // encoding. No other group state survives the round trip.
        EncodedDataCodec.writeString(output, value.getName());
    }


    @Override
    protected ControlGroup readUnchecked(InputStream input)
        throws IOException
    {
        // This mirrors write: a single encoded string becomes the new group's name.
        final String name = EncodedDataCodec.readString(input);
        return new ControlGroup(name);
    }
}
