/*
 * Base64-encodes message bodies; the inherited encode copies the buffer's remaining bytes into
 * doConvert and wraps the result as IBytes.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import net.jcip.annotations.NotThreadSafe;

/**
 * Base64Encoder specialization of {@link AbstractByteArrayCoder}
 * 
 */
@NotThreadSafe
final class MessageBase64Encoder extends AbstractByteArrayCoder {
    @Override
    public byte[] doConvert(final byte[] data) {
        // The Base64 text is turned back into bytes as UTF-8.
        return CharsetUtils.stringToBytesUTF8(CharsetUtils.printBase64Binary(data));
    }
}
