/*
 * Encodes a check-remote-server request in a layout that holds only the server name, as one
 * string.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for protocol version 18.
 */
@CommandSerialiser(
        spec = "protocol18-check-remote-server-request",
        valueType = CheckRemoteServerRequest.class)
public final class Protocol18CheckRemoteServerRequestSerialiser extends AbstractSerialiser<CheckRemoteServerRequest> {

    @Override
    public void write(OutputStream out, CheckRemoteServerRequest value) throws IOException {
        // Retry field was not introduced until Protocol 31
        EncodedDataCodec.writeString(out, value.remoteServerName());
    }

    /**
     * The stream holds no retry flag, so every request read here has retry set to true and a false
     * flag given to write is lost. For example, ("a", false) written and read back becomes ("a",
     * true).
     */
    @Override
    protected CheckRemoteServerRequest readUnchecked(InputStream in) throws IOException {
        // Retry field was not introduced until Protocol 31
        return new CheckRemoteServerRequest(EncodedDataCodec.readString(in), true);
    }

}
