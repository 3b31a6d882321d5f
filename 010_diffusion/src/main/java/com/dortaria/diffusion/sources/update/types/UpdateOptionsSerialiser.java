package com.dortaria.diffusion.sources.update.types;

import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.client.types.UpdateType;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for update options
 *
 */
public final class UpdateOptionsSerialiser extends AbstractSerialiser<UpdateOptions> {

    /**
     * Turns the one-byte code read from the wire back into an UpdateType.
     */
    private final ByteEnumConverter<UpdateType> updateTypeConverter =
            ByteEnumConverter.forClass(UpdateType.class);

    /**
     * Create the serialiser
     */
    public UpdateOptionsSerialiser() {
        super(UpdateOptions.class);
    }

    /**
     * Write {@link UpdateType} to output stream
     *
     * @param out the stream to write to
     * @param updateOptions the object to write
     * @throws IOException
     */
    @Override
    public void write(OutputStream out, UpdateOptions updateOptions) throws IOException {
        // The encoding is exactly one byte, the type's code. The options and their type must both
        // be non-null.
        EncodedDataCodec.writeByte(out, updateOptions.getUpdateType().getCode());
    }

    /**
     * Read {@link UpdateType} from input stream
     *
     * @param in Input stream to read from
     * @return {@link UpdateOptions}
     * @throws IOException
     */
    @Override
    public UpdateOptions readUnchecked(InputStream in) throws IOException {
        // Reads the single byte written by write. Both sides must use the same UpdateType codes,
        // or the value read will not match the one sent.
        final UpdateType updateType = updateTypeConverter.fromCode(EncodedDataCodec.readByte(in));
        return new UpdateOptionsImpl(updateType);
    }
}
