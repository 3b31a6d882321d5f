package com.dortaria.diffusion.client.types;

/**
 * Contains the authentication credentials supplied by the client when it establishes a session.
 */
public interface Credentials {

    /**
     * Credential types.
     *
     */
    enum Type {
        /**
         * The session has no credentials.
         */
        NONE,

        /**
         * The session has a password as its credential.
         */
        PLAIN_PASSWORD,

        /**
         * The session has a custom credential.
         */
        CUSTOM
    }

    /**
     * The type of the credentials.
     *
     * @return the type of the credentials
     */
    Type getType();

    /**
     * Bundle the credentials object into a byte array.
     *
     * @return the credentials in byte array form.
     */
    byte[] toBytes();

    /**
     * Allows a client to create a credentials object.
     */
    public interface Factory {

        /**
         * Create a credentials object that indicates this session has no credentials.
         *
         * @return the credentials object
         */
        Credentials noCredentials();

        /**
         * Creates a credentials object from password.
         *
         * @param password
         * @return the credentials object
         */
        Credentials password(String password);

        /**
         * Creates a credentials object from its byte array form.
         *
         * @param credentials
         * @return the credentials object
         */
        Credentials custom(byte[] credentials);

    }

}
