/*
 * Decrypts an incoming message body with FastCrypt. The base class convert writes the result after
 * the copied header, tagged with encoding 1, and calls reset whether or not the conversion
 * succeeds.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.security.FastCrypt;

/**
 * Decrypts data associated with an incoming message.
 *
 */
final class MessageDecrypter extends MessageConvertor {
    /**
     * Constructor.
     */
    public MessageDecrypter() {
        super((byte) 1);
    }

    @Override
    protected int doConvert(final byte[] aInputData)
        throws MessageException {
        final byte[] decryptedData;

        try {
            decryptedData = FastCrypt.decrypt(aInputData);
        } catch (final Exception exception) {
            // A decrypt failure becomes a MessageException here. convert then wraps it again with
            // the target encoding.
            throw new MessageException("Unable to decrypt message", exception);
        }

        this.setOutputBuffer(decryptedData);

        return decryptedData.length;
    }

    @Override
    protected void reset() {
        // Clears the per-call decrypted array so the reused instance holds no plaintext
        // afterwards.
        this.setOutputBuffer(null);
    }
}
