/*
 * Encrypts a message body with the Encrypter shared by all convertors; MessageEncoding.encode
 * picks it for byte 1, and target byte 17 routes decode to the decrypter.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;

/**
 * A convertor for encrypting {@link Message}s.
 */
final class MessageEncrypter extends MessageConvertor {

    /**
     * Constructor.
     */
    MessageEncrypter() {
        super((byte) 17);
    }

    @Override
    protected int doConvert(byte[] data) throws MessageException {

        final byte[] encryptedData = getEncrypter().encrypt(data);
        setOutputBuffer(encryptedData);

        return encryptedData.length;
    }

    @Override
    protected void reset() {
        setOutputBuffer(null);
    }
}
