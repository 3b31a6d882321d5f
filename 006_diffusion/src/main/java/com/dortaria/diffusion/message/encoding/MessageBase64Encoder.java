/*
 * Base64-encodes a message body for MessageConvertor.convert, and MessageEncoding.encode picks it
 * for encoding byte 3; it never returns -1, so convert always builds a new message.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.security.Base64;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

/**
 * A convertor for encoding Messages to Base64.
 */
final class MessageBase64Encoder extends MessageConvertor {

    /**
     * Constructor.
     */
    MessageBase64Encoder() {
        // Byte 19 is the one MessageEncoding.decode routes to the Base64 decoder.
        super((byte) 19);
    }

    @Override
    protected int doConvert(byte[] data) throws MessageException {

        // The Base64 text is stored as UTF-8 bytes, the form the decoder reads back.
        final byte[] encodedMessage =
            UTF8Utils.stringToBytesUTF8(Base64.encode(data));
        setOutputBuffer(encodedMessage);

        return encodedMessage.length;
    }

    @Override
    protected void reset() {
        setOutputBuffer(null);
    }
}
