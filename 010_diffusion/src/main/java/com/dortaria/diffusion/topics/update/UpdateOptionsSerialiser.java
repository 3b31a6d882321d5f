/*
 * Writes update options as a single byte that encodes the update type, and reads that byte back
 * into an UpdateOptionsImpl. Both directions use the same converter instance, so they share one
 * mapping: SNAPSHOT is 0 and DELTA is 1.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.client.types.UpdateType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for UpdateOptions
 */
public final class UpdateOptionsSerialiser
    extends AbstractSerialiser<UpdateOptions> {
    private final UpdateTypeConverter updateTypeConverter = new UpdateTypeConverter();

    /**
     * Constructor.
     */
    public UpdateOptionsSerialiser() {
        super(UpdateOptions.class);
    }

    @Override
    public void write(OutputStream out, UpdateOptions updateOptions) throws IOException {
        // For example, options holding DELTA are written as the single byte 1.
        EncodedDataCodec.writeByte(out, updateTypeConverter.toByte(updateOptions.getUpdateType()));
    }

    @Override
    public UpdateOptions readUnchecked(InputStream in) throws IOException {
        final UpdateType updateType = updateTypeConverter.fromByte(EncodedDataCodec.readByte(in));

        // Built directly from the decoded type rather than through a builder.
        return new UpdateOptionsImpl(updateType);
    }

    private static final class UpdateTypeConverter
        extends EnumConverter<UpdateType> {

        private UpdateTypeConverter() {
            super(UpdateType.class, new ByteValues<UpdateType>() {
                @Override
                public byte value(UpdateType e) {
                    // Any constant without a case here throws, so writing options with a new
                    // update type fails until it is given a byte.
                    switch (e) {
                        case SNAPSHOT:
                            // These byte values are the encoded form, and changing them makes
                            // stored bytes decode to a different type.
                            return 0;
                        case DELTA:
                            return 1;
                        default:
                            throw new IllegalArgumentException();
                    }
                }
            });
        }
    }

}
