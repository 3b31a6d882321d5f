/*
 * Encrypts an outgoing message body with FastCrypt. The base class convert places the ciphertext
 * after the unchanged header and tags it with encoding 17.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.security.FastCrypt;

/**
 * Encrypts data associated with an outgoing message.
 *
 */
final class MessageEncrypter extends MessageConvertor {
    /**
     * Constructor.
     */
    MessageEncrypter() {
        super((byte) 17);
    }

    @Override
    protected int doConvert(final byte[] aInputData)
        throws MessageException {

        // This has no catch of its own. Any failure reaches convert's Throwable handler, which
        // reports it as a MessageException.
        final byte[] encryptedData = FastCrypt.encrypt(aInputData);

        this.setOutputBuffer(encryptedData);

        return encryptedData.length;
    }

    @Override
    protected void reset() {
        this.setOutputBuffer(null);
    }
}
