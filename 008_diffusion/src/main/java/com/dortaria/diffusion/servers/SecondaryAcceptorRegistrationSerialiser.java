/*
 * Writes a secondary acceptor registration as two strings, the server name and then the request
 * id, and reads them back in the same order to build a new SecondaryAcceptorRegistration.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link SecondaryAcceptorRegistration}: the server name and
 * the request id.
 */
@CommandSerialiser(
    spec = "secondary-acceptor-registration",
    valueType = SecondaryAcceptorRegistration.class)
public final class SecondaryAcceptorRegistrationSerialiser extends AbstractSerialiser<SecondaryAcceptorRegistration> {

    /**
     * Constructor.
     */
    public SecondaryAcceptorRegistrationSerialiser() {
        super(SecondaryAcceptorRegistration.class);
    }

    @Override
    public void write(OutputStream out, SecondaryAcceptorRegistration value) throws IOException {
        // The order of these two writes is the wire format. Swapping them would make readUnchecked
        // put the request id in the server name.
        EncodedDataCodec.writeString(out, value.getServerName());
        EncodedDataCodec.writeString(out, value.getRequestId());
    }

    @Override
    protected SecondaryAcceptorRegistration readUnchecked(InputStream in) throws IOException {
        // The server name is read into a local first, which keeps it clearly ahead of the request
        // id, matching the order in which write emits them.
        final String serverName = EncodedDataCodec.readString(in);
        return new SecondaryAcceptorRegistration(serverName, EncodedDataCodec.readString(in));
    }
}
