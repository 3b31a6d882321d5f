/*
 * Encodes a named topic view specification as two strings, the name first and then the
 * specification. Reading rebuilds it from the same order.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link NamedTopicViewSpecification}: the name, then the specification.
 *
 */
@CommandSerialiser(
    spec = "named-topic-view-specification",
    valueType = NamedTopicViewSpecification.class)
public final class NamedTopicViewSpecificationSerialiser
    extends AbstractSerialiser<NamedTopicViewSpecification> {

    @Override
    protected NamedTopicViewSpecification readUnchecked(InputStream in)
        throws IOException {
        // This order must match write; swapping these two reads would put the specification in the
        // name field with no error raised.
        final String name = EncodedDataCodec.readString(in);
        final String specification = EncodedDataCodec.readString(in);
        return new NamedTopicViewSpecification(name, specification);
    }

    @Override
    public void write(OutputStream out, NamedTopicViewSpecification value)
        throws IOException {
        // The name is written before the specification, the order readUnchecked expects.
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getSpecification());
    }
}
