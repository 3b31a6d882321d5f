/*
 * Encodes UpdateOptions as a single byte holding the update type's code, and decodes that byte
 * back into an UpdateOptionsImpl. No acknowledgement timeout is written. The base class's
 * readUnchecked passes 0 to completeRead, so values read through it do not require an
 * acknowledgement.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.client.types.UpdateType;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialises any {@link UpdateOptions} value.
 *
 */
public final class UpdateOptionsSerialiser
    extends AbstractDeliveryOptionsSerialiser<UpdateOptions> {

    private final ByteEnumConverter<UpdateType> updateTypeConverter =
        ByteEnumConverter.forClass(UpdateType.class);

    /**
     * Constructor.
     */
    public UpdateOptionsSerialiser() {
        super(UpdateOptions.class);
    }

    @Override
    protected void completeWrite(OutputStream out, UpdateOptions updateOptions)
        throws IOException {

        EncodedDataCodec.writeByte(out, updateOptions.getUpdateType().getCode());
    }

    @Override
    protected UpdateOptions completeRead(InputStream in, long ackTimeout)
        throws IOException {
        // Converts the byte back to the UpdateType whose getCode wrote it; nothing follows it in
        // the stream for these options.
        final UpdateType updateType = updateTypeConverter.fromCode(EncodedDataCodec.readByte(in));

        return new UpdateOptionsImpl(ackTimeout, updateType);
    }
}
