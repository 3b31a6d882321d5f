package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * {@code MessageParser.ServiceMessageInterceptor} implementation for V4
 *
 */
@Immutable
public final class Protocol4ServiceMessageInterceptor implements
    MessageParser.ServiceMessageInterceptor {

    /**
     * Constructor
     */
    public Protocol4ServiceMessageInterceptor() {
    }

    /**
     * @see com.dortaria.diffusion.message.MessageParser.ServiceMessageInterceptor#parse(java.nio.ByteBuffer)
     */
    @Override
    public InternalMessage parse(ByteBuffer source)
        throws ParseMessageException {

        // The mark lets reset hand the buffer back unconsumed when the prefix does not match. This
        // holds even when '@' matched and the second byte was also read. An empty buffer makes get
        // throw BufferUnderflowException.
        source.mark();
        // Verify the next byte is the Diffusion V4 Service Topic.
        if (source.get() == Protocol4ServiceMessage.SERVICE_TOPIC_BYTE &&
            // followed by the second V4 header byte (0x01).
            source.get() == 0x01) {

            // V4 Service Topic is pre-pended to the data.
            // Define a new byte array of the correct size without the prefix.
            byte[] data = new byte[source.remaining()];
            // Read the data
            source.get(data);

            // Only the service ID and mode are read here, to pick the mode. The whole array,
            // including those fields, is kept so parseCommandHeader can read the header from its
            // start.
            try {
                InputStream in = new ByteArrayInputStream(data);
                // Skip the Service ID
                EncodedDataCodec.readInt32(in);
                // Read the command mode so that we know which code path is
                // expecting to process the response
                ServiceMessage.Mode mode = ServiceMessage.Mode.BYTE_CONVERTER.get(EncodedDataCodec.readByte(in));
                // Return the service message.
                return new Protocol4ServiceMessage(mode, new ArrayIBytes(data));
            } catch (IOException | IllegalArgumentException e) {
                throw new ParseMessageException("Failed to parse service message", e);
            }
        }

        // It's not ours. Reset the buffer.
        source.reset();
        // Null tells the parser this buffer is not a V4 service message.
        return null;
    }
}
