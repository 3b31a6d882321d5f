/*
 * Decodes a Base64 message body back to raw bytes for MessageConvertor.convert, and
 * MessageEncoding.decode picks it for encoding byte 19; each call allocates a new result array.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.security.Base64;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

/**
 * A convertor for decoding Messages from Base64.
 */
final class MessageBase64Decoder extends MessageConvertor {

    /**
     * Constructor.
     */
    public MessageBase64Decoder() {
        // Byte 3 is the one MessageEncoding.encode routes to the Base64 encoder.
        super((byte) 3);
    }

    @Override
    protected int doConvert(byte[] data) throws MessageException {

        final byte[] decodedMessage =
            Base64.decode(UTF8Utils.bytesUTF8ToString(data));

        setOutputBuffer(decodedMessage);

        return decodedMessage.length;
    }

    @Override
    protected void reset() {
        // Drops the per-call array so this thread-local instance keeps no message data.
        setOutputBuffer(null);
    }
}
