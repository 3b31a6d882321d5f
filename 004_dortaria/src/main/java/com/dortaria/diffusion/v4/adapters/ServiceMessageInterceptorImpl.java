package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.io.bytes.ByteArrayBytes;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageParser;

import java.nio.ByteBuffer;

/**
 * Message parser intercept to parse SERVICE_PROTOCOL
 *
 */
public class ServiceMessageInterceptorImpl implements MessageParser.ServiceMessageInterceptor {

    @Override
    public InternalMessage parse(ByteBuffer source) {
        // The mark lets the source go back to its starting position if the bytes are not a version
        // 1 service message.
        source.mark();
        if (source.get() == ServiceMessage.SERVICE_TOPIC_BYTE) {
            if (source.get() == 1) {
                // Everything after the two header bytes becomes the payload, and the source is
                // left at its limit.
                final byte[] data = new byte[source.remaining()];
                source.get(data);
                return new ServiceMessage(new ByteArrayBytes(data));
            }
        }

        // Reset the buffer and return null to signify we couldn't parse the message
        source.reset();
        return null;
    }
}
