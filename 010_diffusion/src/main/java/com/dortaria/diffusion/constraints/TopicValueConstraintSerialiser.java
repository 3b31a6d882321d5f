package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint.Operator;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicValueConstraint}s before protocol 26, which
 * only compare the encoded value: the value bytes alone are written.
 */
@Immutable
final class TopicValueConstraintSerialiser extends AbstractSerialiser<TopicValueConstraint> {

    /**
     * @throws IOException if the constraint uses an operator other than IS,
     *         which this format cannot carry
     */
    @Override
    public void write(OutputStream out, TopicValueConstraint value) throws IOException {
        if (value.getOperator() != Operator.IS) {
            throw new IOException("Operator " + value.getOperator() + " not supported by this protocol");
        }
        EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(value.getBytes()));
    }

    @Override
    protected TopicValueConstraint readUnchecked(InputStream in) throws IOException {
        return new TopicValueConstraint(
            Operator.IS,
            ConstraintValueType.BINARY,
            IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
