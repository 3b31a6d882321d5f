/*
 * Writes an ErrorReason as a 32-bit reason code followed by its description string, and reads the
 * two back in the same order to rebuild one. The annotation tags it with the spec name
 * "error-reason" for ErrorReason values.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for an {@link ErrorReason}: its reason code, then its description.
 */
@Immutable
@CommandSerialiser(spec = "error-reason", valueType = ErrorReason.class)
public final class ErrorReasonSerialiser extends AbstractSerialiser<ErrorReason> {

    @Override
    public void write(OutputStream out, ErrorReason value) throws IOException {
        // The order here must match readUnchecked, which takes the code first and then the string;
        // changing either side alone breaks the format.
        EncodedDataCodec.writeInt32(out, value.getReasonCode());
        EncodedDataCodec.writeString(out, value.getDescription());
    }

    @Override
    protected ErrorReason readUnchecked(InputStream in) throws IOException {
        // The code is read into a local first, so the stream is consumed code then description,
        // matching write.
        final int reasonCode = EncodedDataCodec.readInt32(in);
        return new ErrorReason(reasonCode, EncodedDataCodec.readString(in));
    }
}
