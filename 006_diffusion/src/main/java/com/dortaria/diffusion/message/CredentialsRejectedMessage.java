package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.message.MessageException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A credentials rejected message includes the credentials that will be replaced
 */
public final class CredentialsRejectedMessage extends ControlMessage {

    private Credentials theCredentials;

    /**
     * @param buffer
     * @throws MessageException
     */
    public CredentialsRejectedMessage(ByteBuffer buffer) throws MessageException {
        super((byte) 27, buffer);
    }

    /**
     * Constructor for the credentials rejected message.
     *
     * @param credentials
     */
    public CredentialsRejectedMessage(Credentials credentials) {
        super((byte) 27);
        theCredentials = credentials;

        // Header order is username, then password. applyFixedHeaders reads them back in the same
        // order.
        setFixedHeaders(credentials.getUsername(), credentials.getPassword());
    }

    @Override
    public boolean isCredentialsRejectedMessage() {
        return true;
    }

    /**
     * Needs at least two fixed headers, or get(1) throws.
     */
    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders, MessageHeaderTransformer headerTransformer) throws MessageException {
        theCredentials = new Credentials(fixedHeaders.get(0), fixedHeaders.get(1));
    }

    @Override
    protected int getNumberOfFixedHeaders() {
        return 2;
    }

    /**
     * @return the credentials that have been rejected.
     */
    public Credentials getCredentials() {
        return theCredentials;
    }

    @Override
    protected String formatHeaderToString(int h, String header, boolean isFixed) {
        // Every header is masked one character at a time, so "abc" becomes "***". The regex dot
        // does not match line terminators, so those characters stay.
        return header.replaceAll(".", "*");
    }
}
