package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for protocol version 31.
 */
@CommandSerialiser(
    spec = "protocol31-check-remote-server-request",
    valueType = CheckRemoteServerRequest.class)
public final class Protocol31CheckRemoteServerRequestSerialiser extends AbstractSerialiser<CheckRemoteServerRequest> {

    @Override
    public void write(OutputStream out, CheckRemoteServerRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.remoteServerName());
        // The retry flag follows the name; the reader expects it in that position.
        EncodedDataCodec.writeBoolean(out, value.retry());
    }

    @Override
    protected CheckRemoteServerRequest readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the name is read before the boolean, matching
        // the write order.
        return new CheckRemoteServerRequest(EncodedDataCodec.readString(in), EncodedDataCodec.readBoolean(in));
    }
}
