/*
 * Encodes a SetSessionPropertiesResult as two optional sections, the changed-properties map and
 * then the added-properties list, and decodes them back through
 * SetSessionPropertiesResult.createResult. Each section is a flag byte: 0 for empty with nothing
 * after it, or 1 followed by the encoded collection. The read side must therefore mirror the order
 * used by write.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link SetSessionPropertiesResult}.
 *
 */
@CommandSerialiser(spec="set-session-properties-result", valueType=SetSessionPropertiesResult.class)
public final class SetSessionPropertiesResultSerialiser extends AbstractSerialiser<SetSessionPropertiesResult> {

    @Override
    public void write(OutputStream out, SetSessionPropertiesResult result) throws IOException {
        // An empty changed map costs one byte. A result with no changes and added ["k"] is written
        // as 0, then 1, then the list.
        if (result.getChangedProperties().isEmpty()) {
            EncodedDataCodec.writeByte(out, (byte)0);
        } else {
            EncodedDataCodec.writeByte(out, (byte)1);
            EncodedDataCodec.writeStringMap(out, result.getChangedProperties());
        }
        if (result.getAddedProperties().isEmpty()) {
            EncodedDataCodec.writeByte(out, (byte)0);
        } else {
            EncodedDataCodec.writeByte(out, (byte)1);
            EncodedDataCodec.writeStrings(out, result.getAddedProperties());
        }
    }

    @Override
    protected SetSessionPropertiesResult readUnchecked(InputStream in) throws IOException {
        Map<String,String> changed;
        List<String> added;
        int b = EncodedDataCodec.readByte(in);
        if (b == 0) {
            changed = Collections.emptyMap();
        }
        else if (b == 1) {
            changed = EncodedDataCodec.readStringMap(in);
        }
        else {
            // The offending flag value goes into the message, so a stream read out of step shows
            // which byte was found.
            throw new IOException("Invalid map option byte " + b);
        }
        b = EncodedDataCodec.readByte(in);
        if (b == 0) {
            added = Collections.emptyList();
        }
        else if (b == 1) {
            added = EncodedDataCodec.readStrings(in);
        }
        else {
            throw new IOException("Invalid list option byte " + b);
        }
        // Empty sections reach createResult as the shared empty collections from Collections.
        return SetSessionPropertiesResult.createResult(changed, added);
    }

}
