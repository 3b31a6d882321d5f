/*
 * Writes a connection response as a '#' marker, a protocol version byte and a response code byte.
 * A success response then adds the session id, the token, the ping period and an optional trailing
 * int. Only writing is supported.
 */
package com.dortaria.diffusion.comms.connection.server.response;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Implements the wire serialisation of ConnectionResponse.
 *
 *
 */
@Immutable
public final class ConnectionResponseSerialiser implements WriteSerialiser<ConnectionResponse> {

    @Override
    public void write(OutputStream out, ConnectionResponse response) throws IOException {
        final ProtocolVersion protocolVersion = response.getProtocolVersion();

        out.write('#');
        out.write(protocolVersion.asByte());
        out.write(response.getCode().toByte());
        // A failure response ends after the three header bytes.
        if (response.getCode().isSuccess()) {
            final InternalSessionId sessionId = response.getSessionId();
            // The session id goes out as two big-endian longs, server instance first and then
            // value.
            IOUtils.writeLongBigEndian(out, sessionId.getServerInstance());
            IOUtils.writeLongBigEndian(out, sessionId.getValue());
            response.getSessionToken().toBytes().copyTo(out);
            IOUtils.writeLongBigEndian(out, response.getSystemPingPeriod());
            // A reconnection ends with the recovery sequence. Other success codes send the maximum
            // message size only when the response version is at least protocol 17, so older
            // versions get no trailing int.
            if (response.getCode() == ResponseCode.RECONNECTED) {
                IOUtils.writeIntBigEndian(out, response.getRecoverySequence());
            } else if (response.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_17_VERSION)) {
                IOUtils.writeIntBigEndian(out, response.getMaximumMessageSize());
            }
        }
    }
}
