/*
 * Encodes SendOptions as one priority byte followed by the headers, which are handed to an
 * injected HeadersSerialiser, and decodes them in that same order. The base class's final write
 * and readUnchecked methods call the two hooks here. The acknowledgement timeout is not written,
 * and values read through readUnchecked get the timeout 0 that it passes in.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.content.Headers;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.content.HeadersSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialises any {@link SendOptions} value.
 *
 */
public final class SendOptionsSerialiser
    extends AbstractDeliveryOptionsSerialiser<SendOptions> {

    /**
     * Maps a byte read from the stream back to the Priority whose getCode produced it.
     */
    private final ByteEnumConverter<SendOptions.Priority> priorityConverter =
        ByteEnumConverter.forClass(SendOptions.Priority.class);

    /**
     * Delegate Serialiser for {@link Headers}.
     */
    private final HeadersSerialiser theHeadersSerialiser;

    /**
     * Constructor.
     *
     * @param headersSerialiser  for {@link Headers}.
     */
    public SendOptionsSerialiser(HeadersSerialiser headersSerialiser) {
        super(SendOptions.class);

        theHeadersSerialiser = headersSerialiser;
    }

    @Override
    protected void completeWrite(OutputStream out, SendOptions sendOptions)
        throws IOException {

        // Priority goes first because completeRead reads it first; the two orders must stay in
        // step.
        EncodedDataCodec.writeByte(out, sendOptions.getPriority().getCode());

        theHeadersSerialiser.write(out, sendOptions.getHeaders());
    }

    @Override
    protected SendOptions completeRead(InputStream in, long ackTimeout)
        throws IOException {
        final SendOptions.Priority priority = priorityConverter.fromCode(EncodedDataCodec.readByte(in));

        final Headers headers = theHeadersSerialiser.read(in);

        return new SendOptionsImpl(ackTimeout, priority, headers);
    }
}
