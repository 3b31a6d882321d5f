/*
 * Recognises v4 service messages by their two-byte header and wraps the rest of the buffer as a
 * Protocol4ServiceMessage. Any other input is rewound and yields null.
 */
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
 * The Diffusion service interceptor for v4 protocols.
 */
@Immutable
public final class Protocol4ServiceMessageInterceptor implements MessageParser.ServiceMessageInterceptor {

    @Override
    public InternalMessage parse(ByteBuffer source) throws ParseMessageException {
        // The mark lets the reset below rewind both header bytes, even when only the first one
        // matched.
        source.mark();
        // Check that this is a service message
        if (source.get() == Protocol4ServiceMessage.SERVICE_TOPIC_BYTE &&
                source.get() == 1) {
            // On a match the whole remainder is copied, so the buffer is fully consumed.
            byte[] data = new byte[source.remaining()];
            source.get(data);
            try {
                InputStream in = new ByteArrayInputStream(data);
                // The service ID is read only to step over it to the mode byte.
                EncodedDataCodec.readInt32(in);
                ServiceMessage.Mode mode = ServiceMessage.Mode.BYTE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
                // The message keeps all the copied bytes, service ID and mode included; the stream
                // only served to find the mode.
                return new Protocol4ServiceMessage(mode, new ArrayIBytes(data));
            }
            catch (IOException | IllegalArgumentException e) {
                // The buffer is not reset here, so the bytes stay consumed.
                throw new ParseMessageException("Failed to parse service message", e);
            }
        }
        else {
            source.reset();
        }

        // Null means this is not a v4 service message.
        return null;
    }
}
