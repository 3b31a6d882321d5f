/*
 * Decrypts XXTEA message bodies: the inherited decode copies the input's remaining bytes,
 * doConvert decrypts them, and the result is wrapped in a buffer at position zero.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.content.encoding.Encrypter;
import com.dortaria.diffusion.content.encoding.XXTEA;
import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.ByteBuffer;

import net.jcip.annotations.NotThreadSafe;

/**
 * Decrypter specialization of {@link AbstractByteArrayCoder}
 * 
 */
@NotThreadSafe
final class MessageDecrypter extends AbstractByteArrayCoder {
    /**
     * One XXTEA instance is shared by every decrypter, although MessageCodecs keeps a separate
     * decrypter per thread.
     */
    private static final Encrypter ENCRYPTER = new XXTEA();

    @Override
    protected byte[] doConvert(final byte[] data) {
        return ENCRYPTER.decrypt(data);
    }

    @Override
    public ByteBuffer decode(ByteBuffer input) throws ParseMessageException {
        try {
            return super.decode(input);
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException raised while decrypting is rethrown as the checked
            // ParseMessageException that decode declares.
            throw new ParseMessageException("Unable to decrypt message", ex);
        }
    }
}
