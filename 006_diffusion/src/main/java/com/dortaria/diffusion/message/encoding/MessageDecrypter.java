/*
 * Decrypts a message body with the Encrypter shared by all convertors; MessageEncoding.decode
 * picks it for byte 17, and target byte 1 routes encode to the encrypter.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;

/**
 * A convertor for decrypting {@link Message}s.
 */
final class MessageDecrypter extends MessageConvertor {

    /**
     * Constructor.
     */
    public MessageDecrypter() {
        super((byte) 1);
    }

    @Override
    protected int doConvert(byte[] data) throws MessageException {

        byte[] decryptedData;
        // Failures get a decrypt-specific message here before convert wraps them again.
        try {
            decryptedData = getEncrypter().decrypt(data);
        }
        catch (Exception ex) {
            throw new MessageException("Unable to decrypt message", ex);
        }

        setOutputBuffer(decryptedData);

        return decryptedData.length;
    }

    @Override
    protected void reset() {
        setOutputBuffer(null);
    }
}
