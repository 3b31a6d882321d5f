/*
 * Writes send options as one priority byte followed by the header strings, and reads them back in
 * the same order into a SendOptionsImpl. Priority constants are mapped to bytes by a nested
 * EnumConverter whose table gives NORMAL 0, HIGH 1 and LOW 2. The writeStrings and readStrings
 * helpers are inherited, since they are not defined in this class.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Serialiser for {@link SendOptions}.
 */
@CommandSerialiser(
        spec = "send-options",
        valueType = SendOptions.class
)
public final class SendOptionsSerialiser extends AbstractSerialiser<SendOptions> {

    /**
     * Serialises priority.
     */
    private final PriorityConverter priorityConverter;

    /**
     * Create a new instance of {@code SendOptionsSerialiser}.
     */
    public SendOptionsSerialiser() {
        super(SendOptions.class);
        this.priorityConverter = new PriorityConverter();
    }

    @Override
    public void write(OutputStream out, SendOptions sendOptions) throws IOException {
        // The priority byte comes from the converter's table, so LOW is written as 2, and the
        // header list follows straight after it.
        EncodedDataCodec.writeByte(out, priorityConverter.toByte(sendOptions.getPriority()));
        writeStrings(out, sendOptions.getHeaderList());
    }

    @Override
    public SendOptions readUnchecked(InputStream in) throws IOException {
        // The byte is read first because write puts priority before the headers; fromByte turns it
        // back into a constant through the same converter, so reading 1 gives HIGH.
        final SendOptions.Priority priority = priorityConverter.fromByte(EncodedDataCodec.readByte(in));
        final List<String> headers = readStrings(in);
        return new SendOptionsImpl(priority, headers);
    }

    /**
     * Converter to serialise priority.
     */
    private final static class PriorityConverter extends EnumConverter<SendOptions.Priority> {

        /**
         * Create a new instance of {@code PriorityConverter}.
         */
        private PriorityConverter() {
            super(SendOptions.Priority.class, new ByteValues<SendOptions.Priority>() {
                @Override
                public byte value(SendOptions.Priority e) {
                    // These numbers are the wire values, so changing one breaks decoding of data
                    // written with the old value. The default branch throws for any constant not
                    // listed here.
                    switch (e) {
                        case HIGH:
                            return 1;
                        case LOW:
                            return 2;
                        case NORMAL:
                            return 0;
                        default:
                            throw new IllegalArgumentException();
                    }
                }
            });
        }
    }
}
