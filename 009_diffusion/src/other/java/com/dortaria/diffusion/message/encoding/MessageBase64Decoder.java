/*
 * Decodes a Base64 message body. The base class convert passes it the bytes after the header and
 * writes the decoded bytes behind the copied header, tagged with encoding 3.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.security.Base64;

/**
 * Decodes Base64 encoded messages.
 *
 */
final class MessageBase64Decoder extends MessageConvertor {
    /**
     * Constructor.
     */
    public MessageBase64Decoder() {
        super((byte) 3);
    }

    @Override
    protected int doConvert(final byte[] aInputData) throws MessageException {
        final byte[] decodedData = Base64.decode(aInputData);

        this.setOutputBuffer(decodedData);

        // convert copies exactly this many bytes from the output buffer.
        return decodedData.length;
    }

    @Override
    protected void reset() {
        // Drops the decoded array so the reused instance does not keep the body between calls.
        this.setOutputBuffer(null);
    }
}
