/*
 * Encrypts message bodies with XXTEA; the inherited encode copies the buffer's remaining bytes,
 * calls doConvert and wraps the result as IBytes.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.content.encoding.Encrypter;
import com.dortaria.diffusion.content.encoding.XXTEA;

import net.jcip.annotations.NotThreadSafe;

/**
 * Encrypter specialization of {@link AbstractByteArrayCoder}
 * 
 */
@NotThreadSafe
final class MessageEncrypter extends AbstractByteArrayCoder {
    private static final Encrypter ENCRYPTER = new XXTEA();

    @Override
    protected byte[] doConvert(final byte[] data) {
        return ENCRYPTER.encrypt(data);
    }
}
