/*
 * Reads and writes String values through EncodedDataCodec's string routines. The CommandSerialiser
 * annotation labels it with spec string and value type String.
 */
package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serializes strings, as UTF-8.
 *
 */
@Immutable
@CommandSerialiser(spec = "string", valueType = String.class)
public final class StringSerialiser extends AbstractSerialiser<String> {

    public StringSerialiser() {
        super(String.class);
    }

    @Override
    public String readUnchecked(InputStream input) throws IOException {
        // This mirrors write: both go through EncodedDataCodec, so any change to the string layout
        // must be made to both calls together.
        return EncodedDataCodec.readString(input);
    }

    @Override
    public void write(OutputStream out, String value) throws IOException {
        EncodedDataCodec.writeString(out, value);
    }
}
