/*
 * Decodes Base64 message bodies: the inherited decode copies the buffer's remaining bytes into
 * doConvert and wraps the result at position zero.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import net.jcip.annotations.ThreadSafe;

/**
 * Base64Decoder specialization of {@link AbstractByteArrayCoder}
 * 
 */
@ThreadSafe
final class MessageBase64Decoder extends AbstractByteArrayCoder {
    @Override
    protected byte[] doConvert(final byte[] data) {
        // The input bytes are read as UTF-8 text before being parsed as Base64.
        return CharsetUtils.parseBase64Binary(CharsetUtils.bytesUTF8ToString(data));
    }
}
