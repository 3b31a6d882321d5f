package com.dortaria.diffusion.client.types;

/**
 * A credentials object to authenticate a client connection.
 *
 */
public interface Credentials {

    /**
     * Types of supplied credentials.
     */
    public enum Type implements ByteEncodedEnum {

        /**
         * Type for no supplied credentials.
         */
        NONE(0),

        /**
         * Type for plain password.
         */
        PLAIN_PASSWORD(1),

        /**
         * Type for arbitrary Credentials.
         */
        CUSTOM(2);

        /**
         * The wire code is stored explicitly rather than taken from ordinal(), so reordering the
         * constants leaves each encoding unchanged.
         */
        private final byte code;

        /**
         * The int is narrowed to a byte. Codes 0 to 2 fit, but a code above 127 would wrap
         * negative, so 128 would become -128.
         */
        private Type(int code) {
            this.code = (byte) code;
        }

        /**
         * Changing a code changes how existing credentials of that type are encoded.
         */
        @Override
        public byte getCode() {
            return code;
        }

    }

    /**
     * A factory for managing the creation of {@link Credentials} objects.
     *
     */
    public interface Factory {
        /**
         * Creates a new set of credentials with no credential.
         *
         * @return the new credentials.
         */
        Credentials noCredentials();

        /**
         * Creates a new set of credentials with a password.
         *
         * @param password the password.
         * @return the new credentials.
         */
        Credentials password(String password);

        /**
         * Creates a new set of credentials with provided credential bytes.
         *
         * @param credentialBytes an opaque byte array.
         * @return the new credentials.
         */
        Credentials custom(byte[] credentialBytes);
    }

    /**
     * @return the type of credentials.
     */
    Type getType();

    /**
     * @return the bytes used to make these credentials.
     */
    byte[] toBytes();

}
