package com.dortaria.diffusion.client.content;

import com.dortaria.diffusion.client.types.ByteEncodedEnum;

import java.io.InputStream;

/**
 * Topic content, independent of any topic values for which they may
 * have originated. This design is intended to allow for processing of
 * stateless representation of topic content even its origin topic
 * has been removed from the system.
 *
 * <br/><br/>
 * This class also accommodates the requirement for know topic types' content.
 */
public interface Content {

    /**
     * Representation of content {@link Content.Encoding}.
     */
    public enum Encoding implements ByteEncodedEnum {
        /**
         * No Encoding was applied to the content.
         */
        NONE(0),
        /**
         * Encryption was performed on the content.
         */
        ENCRYPTED(1),
        /**
         * Compression was performed on the content.
         */
        COMPRESSED(2);

        /**
         * Codes are given explicitly, not taken from ordinal(), so reordering the constants leaves
         * the encoded values unchanged.
         */
        private final byte theCode;

        private Encoding(int code) {
            // The cast keeps only the low 8 bits, so a code outside -128 to 127 would silently
            // wrap.
            this.theCode = (byte) code;
        }

        @Override
        public byte getCode() {
            return theCode;
        }

    }

    /**
     * Encode the topic content as a stream.
     * <br/><br/>
     * <div class="note">
     * returns a stream instance that plays from a defensive copy of the data.
     * </div>
     *
     * @return the encoded content within a stream.
     */
    public InputStream asInputStream();

    /**
     * Return the underlying byte[] from which the content was built from.
     * <div class="note">returns a defensive copy of the byte[].</div>
     *
     * @return the content byte[]
     */
    public byte[] toBytes();

    /**
     * @return the length of the content in bytes
     */
    public default int length() {
        return toBytes().length;
    }

    /**
     * Convert the topic content into some string data.
     *
     * @return the topic content as a string.
     */
    public String asString();

    /**
     * Queries the {@link Encoding} applied to the content.
     *
     * @return the {@link Encoding} applied to this content.
     */
    public Encoding getEncoding();
}
