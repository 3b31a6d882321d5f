package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Allows credential objects to be encoded and decoded as strings. Also allows
 * PLAIN_PASSWORD credentials to be used with the string encoding.
 *
 */
public final class Protocol4CredentialsTunnel {

    /**
     * Singleton reference.
     */
    public static final Protocol4CredentialsTunnel INSTANCE = new Protocol4CredentialsTunnel();

    /**
     * Serialiser implementation.
     */
    private final Serialiser<Credentials> serialiser;

    /**
     * Private constructor for singleton class.
     */
    private Protocol4CredentialsTunnel() {
        // The singleton uses the default credentials serialiser. The package-private constructor
        // lets a different serialiser be supplied.
        this(new CredentialsSerialiser());
    }

    /**
     * Constructor allowing injection of serialiser instance.
     * @param serialiser serialiser instance
     */
    Protocol4CredentialsTunnel(Serialiser<Credentials> serialiser) {
        this.serialiser = serialiser;
    }

    /**
     * Returns the credentials encoded as a string.
     *
     * @param credentials
     *            credentials to be encoded.
     * @return Credentials encoded as a string.
     */
    public String encodeAsString(Credentials credentials) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            serialiser.write(baos, credentials);
        } catch (IOException e) {
            // Should never happen
            throw new AssertionError(e);
        }
        // Binary serialised credentials are Base64 encoded so they can travel in a string field.
        return CharsetUtils.printBase64Binary(baos.toByteArray());
    }

    /**
     * Decode the credentials from a string. If the credentials string is null
     * or empty, {@link CredentialsImpl#NO_CREDENTIALS} is returned.
     *
     * @param encoding
     *            encoded string.
     * @return Credentials.
     * @throws IOException for IO errors.
     */
    @SuppressWarnings("resource")
    public Credentials decodeFromString(String encoding) throws IOException {
        // Null and empty strings are both treated as no credentials, and the serialiser is not
        // called for them.
        if (encoding == null || encoding.isEmpty()) {
            return CredentialsImpl.NO_CREDENTIALS;
        } else {
            // close() is no-op for ByteArrayInputStream.
            InputStream input = new ByteArrayInputStream(CharsetUtils.parseBase64Binary(encoding));
            // Any non-empty string goes through Base64 decoding and the serialiser. A string that
            // was not produced by encodeAsString is not mapped to NO_CREDENTIALS here.
            return serialiser.read(input);
        }
    }

    /**
     * Encode the credentials as a string. If using Unified API, then credentials are encoded
     * as Base64, otherwise the password bytes are decoded as a UTF-8 string.
     *
     * @param connectionCapabilities
     *            a description of the capabilities of the client.
     * @param credentials
     *            a description of the credentials used to authorise the client.
     * @return the credentials encoded as a string.
     */
    @SuppressWarnings("resource")
    public String encodeAsString(ConnectionCapabilities connectionCapabilities, Credentials credentials) {
        // With the Unified API, any credential type is returned in Base64 form. Otherwise only
        // PLAIN_PASSWORD is accepted, with its bytes read as UTF-8. Even NONE is rejected here,
        // whereas the byte serialiser lets NONE through with no field.
        if (connectionCapabilities.isUnifiedAPI()) {
            return encodeAsString(credentials);
        } else {
            if (credentials.getType() == Credentials.Type.PLAIN_PASSWORD) {
                return CharsetUtils.bytesUTF8ToString(credentials.toBytes());
            } else {
                throw new IllegalArgumentException("Only PLAIN_PASSWORD credentials are suported for non-UCI clients");
            }
        }
    }
}
