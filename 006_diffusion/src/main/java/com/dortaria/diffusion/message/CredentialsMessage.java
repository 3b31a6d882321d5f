package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.message.MessageException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A credentials message carries the credentials a client sends to the server.
 */
public final class CredentialsMessage extends ControlMessage {

    private Credentials theCredentials;

    /**
     * @param buffer the buffer, positioned at the start of the message
     * @throws MessageException if unable to unpack the headers
     */
    public CredentialsMessage(ByteBuffer buffer) throws MessageException {
        super((byte) 26, buffer);
    }

    /**
     * Constructor for the credentials message.
     *
     * @param credentials the credentials to send
     */
    public CredentialsMessage(Credentials credentials) {
        super((byte) 26);
        theCredentials = credentials;

        // Header order is username, then password, as applyFixedHeaders reads them.
        setFixedHeaders(credentials.getUsername(), credentials.getPassword());
    }

    @Override
    public boolean isCredentialsMessage() {
        return true;
    }

    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders, MessageHeaderTransformer headerTransformer) throws MessageException {
        theCredentials = new Credentials(fixedHeaders.get(0), fixedHeaders.get(1));
    }

    @Override
    protected int getNumberOfFixedHeaders() {
        return 2;
    }

    /**
     * @return the credentials sent.
     */
    public Credentials getCredentials() {
        return theCredentials;
    }

    @Override
    protected String formatHeaderToString(int index, String header, boolean isLoggingMessageData) {
        // The password is masked, one character at a time.
        return index == 1 ? header.replaceAll(".", "*") : header;
    }
}
