/*
 * Writes and reads a topic selector expression as one encoded string with no extra framing, so the
 * wire form is just what writeString produces and readUnchecked returns whatever readString
 * decodes.
 */
package com.dortaria.diffusion.command.serialisers;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readString;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeString;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Topic selector expression serialiser.
 */
@CommandSerialiser(spec = "topic-selector", valueType = String.class)
public class TopicSelectorExpressionSerialiser extends AbstractSerialiser<String> {

    @Override
    public void write(OutputStream out, String selectorExpression)
        throws IOException {

        writeString(out, selectorExpression);
    }

    @Override
    protected String readUnchecked(InputStream in) throws IOException {
        return readString(in);
    }

}
