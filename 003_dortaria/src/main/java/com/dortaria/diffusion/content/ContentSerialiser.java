/*
 * Serialises Content as one encoding code byte followed by a byte array. On write, compressed
 * content is passed through the compressor and encrypted content through XXTEA; on read, the
 * matching reverse step runs. The encoding code on the wire is what decides the reverse step, so a
 * reader depends on the writer recording the encoding that was actually applied. The converter,
 * encrypter and compressor are created once for each serialiser instance and reused for every
 * call.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.content.encoding.Compressor;
import com.dortaria.diffusion.content.encoding.CompressorImpl;
import com.dortaria.diffusion.content.encoding.Encrypter;
import com.dortaria.diffusion.content.encoding.XXTEA;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link AbstractSerialiser} for a {@link Content} object.
 */
@Immutable
public final class ContentSerialiser extends AbstractSerialiser<Content> {

    private final ByteEnumConverter<Content.Encoding> encodingConverter = ByteEnumConverter.forClass(Content.Encoding.class);
    private final Encrypter theEncrypter = new XXTEA();
    private final Compressor theCompressor = new CompressorImpl();

    /**
     * Construct.
     */
    public ContentSerialiser() {
        super(Content.class);
    }

    @Override
    public void write(OutputStream out, Content value) throws IOException {
        Content.Encoding encoding = value.getEncoding();
        byte[] bytes = value.toBytes();
        switch (encoding) {
            case COMPRESSED: {
                byte[] compressedBytes = theCompressor.compress(bytes);
                // If the compressor returned the original bytes, send them
                // uncompressed
                if (bytes != compressedBytes) {
                    // The compressor signals that it did not compress by returning the same array
                    // reference. In that case the code is downgraded to NONE, so that the reader
                    // does not try to decompress plain bytes.
                    bytes = compressedBytes;
                } else {
                    encoding = Content.Encoding.NONE;
                }
                break;
            }
            case ENCRYPTED:
                bytes = theEncrypter.encrypt(bytes);
                break;
            default:
                break;
        }
        // The code byte is written before the array, which is the order that `readUnchecked`
        // relies on.
        EncodedDataCodec.writeByte(out, encoding.getCode());
        EncodedDataCodec.writeByteArray(out, bytes);
    }

    @Override
    public Content readUnchecked(InputStream in) throws IOException {
        Content.Encoding encoding = encodingConverter.fromCode(EncodedDataCodec.readByte(in));
        byte[] bytes = EncodedDataCodec.readByteArray(in);
        switch (encoding) {
            case COMPRESSED:
                bytes = theCompressor.decompress(bytes);
                break;
            case ENCRYPTED:
                bytes = theEncrypter.decrypt(bytes);
                break;
            default:
                break;
        }
        // The rebuilt content carries the encoding read from the wire. For example, content whose
        // encoding was COMPRESSED but whose bytes did not shrink is read back as NONE.
        return new ContentImpl(bytes, encoding);
    }
}
