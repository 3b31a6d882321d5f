package com.dortaria.diffusion.command.services.v4;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.DatatypeConverter;

/**
 * {@link Credentials} tunnelling utilities
 */
public final class V4CredentialsTunnel {

    private final Serialiser<Credentials> serialiser;

    /**
     * Constructor
     *
     * @param serialisers the serialisation context
     */
    public V4CredentialsTunnel(SerialisationContext serialisers) {
        serialiser = serialisers.serialiserFor(Credentials.class);
    }

    /**
     * Base-64 encode credentials
     *
     * @param credentials the object to encode
     *
     * @return base-64 encoded string
     */
    public String encodeAsString(Credentials credentials) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            serialiser.write(baos, credentials);
        }
        catch (IOException e) {
            // Writing to an in-memory ByteArrayOutputStream is not expected to throw, so an
            // IOException is treated as a programming error rather than declared to callers.
            throw new AssertionError(e);
        }
        return DatatypeConverter.printBase64Binary(baos.toByteArray());
    }

    /**
     * Deserialise credentials from string
     *
     * @param s the string to deserialise
     *
     * @return a {@link Credentials} object, or {@link CredentialsImpl#NO_CREDENTIALS} if the string is null or
     *         empty.
     */
    public Credentials decodeFromString(String s) throws IOException {

        // Null and empty input both give NO_CREDENTIALS, so an empty string never reaches the
        // Base64 decoder or the serialiser.
        if (s == null || s.isEmpty()) {
            return CredentialsImpl.NO_CREDENTIALS;
        }

        InputStream in = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(s));
        return serialiser.read(in);
    }
}
