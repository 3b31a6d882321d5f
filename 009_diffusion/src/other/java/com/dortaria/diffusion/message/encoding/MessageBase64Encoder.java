/*
 * Base64-encodes a message body. The base class convert passes it the bytes after the header and
 * writes the encoded bytes behind the unchanged header, tagged with encoding 19.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.security.Base64;

/**
 * Encodes message data in base 64 .
 *
 */
final class MessageBase64Encoder extends MessageConvertor {
    /**
     * Constructor.
     */
    MessageBase64Encoder() {
        super((byte) 19);
    }

    @Override
    protected int doConvert(final byte[] aInputData) throws MessageException {

        final byte[] encodedData = Base64.encodeAsBytes(aInputData);

        // The encoded array becomes the output buffer for this call only. Its full length is
        // returned, so convert copies all of it.
        this.setOutputBuffer(encodedData);

        return encodedData.length;
    }

    @Override
    protected void reset() {
        this.setOutputBuffer(null);
    }
}
