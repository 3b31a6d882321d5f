/*
 * Writes content to a stream as an encoding byte followed by a byte array, applying the content's
 * encoding on write and reversing it on read. Compression and encryption happen only here: content
 * values hold plain bytes plus a tag. readUnchecked returns a ContentImpl with the decoded bytes
 * and the tag read from the stream. Both directions depend on the byte codes fixed in
 * EncodingConverter.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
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

@Immutable
@CommandSerialiser(spec = "content", valueType = Content.class)
public final class ContentSerialiser extends AbstractSerialiser<Content> {

    /**
     * Converts between Content.Encoding values and the single tag byte written in front of the
     * bytes.
     */
    private final EncodingConverter encodingConverter = new EncodingConverter();

    // The encrypter.
    private final Encrypter theEncrypter = new XXTEA();

    // The compressor.
    private final Compressor theCompressor = new CompressorImpl();

    public ContentSerialiser() {
        super(Content.class);
    }

    @Override
    public void write(OutputStream out, Content content) throws IOException {
        // Get the encoding.
        Content.Encoding encoding = content.getEncoding();
        // Get the content bytes.
        byte[] bytes = content.toBytes();
        // Encode the content according to the requested encoding.
        switch (encoding) {
            case NONE:
                break;
            // The braces give the local compressed variable its own scope inside this case.
            case COMPRESSED: {
                // Compress the content.
                final byte[] compressed = theCompressor.compress(bytes);
                // If the compressor hands back the original bytes, the content
                // is sent uncompressed.
                if (bytes == compressed) {
                    // Dropping the tag to NONE keeps it in step with the bytes actually written,
                    // so the reader will not try to decompress data that was never compressed.
                    encoding = Content.Encoding.NONE;
                } else {
                    bytes = compressed;
                }

                break;
            }
            // The bytes are replaced by their encrypted form and the tag stays ENCRYPTED, so
            // readUnchecked decrypts them.
            case ENCRYPTED:
                // Encrypt the content.
                bytes = theEncrypter.encrypt(bytes);
                break;
            default:
                break;
        }

        // Write the encoding.
        EncodedDataCodec.writeByte(out, encodingConverter.toByte(encoding));
        // Write the content bytes.
        EncodedDataCodec.writeByteArray(out, bytes);
    }

    @Override
    public Content readUnchecked(InputStream in) throws IOException {
        // Read the encoding.
        final Content.Encoding encoding = encodingConverter.fromByte(EncodedDataCodec.readByte(in));
        // Read 'raw' content bytes.
        byte[] bytes = EncodedDataCodec.readByteArray(in);
        // Decode the bytes based on the content encoding.
        switch (encoding) {
            // The tag read from the stream decides the decoding step, so it must match what write
            // actually produced.
            case NONE:
                break;
            case COMPRESSED:
                // The decompressed bytes replace the raw ones while the result keeps COMPRESSED as
                // its encoding, so writing this content again compresses it again.
                bytes = theCompressor.decompress(bytes);
                break;
            case ENCRYPTED:
                bytes = theEncrypter.decrypt(bytes);
                break;
            default:
                // Continue with original byte content.
                break;
        }
        // The content handed back holds decoded bytes, with the tag as it was read from the
        // stream.
        return new ContentImpl(bytes, encoding);
    }

    private static final class EncodingConverter extends EnumConverter<Content.Encoding> {
        private EncodingConverter() {
            super(Content.Encoding.class, new EnumConverter.ByteValues<Content.Encoding>() {
                @Override
                public byte value(Content.Encoding e) {
                    // These are the wire codes: NONE is 0, ENCRYPTED is 1 and COMPRESSED is 2.
                    // Changing any of them breaks exchange with peers that use the current codes.
                    switch (e) {
                        case NONE:
                            return 0;
                        case ENCRYPTED:
                            return 1;
                        case COMPRESSED:
                            return 2;
                        default:
                            // This is reached only for an encoding constant that has no code
                            // listed here.
                            throw new IllegalArgumentException();
                    }
                }
            });
        }
    }


}
