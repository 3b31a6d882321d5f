/*
 * Writes connection capabilities as one encoded byte obtained from asByte and reads them back by
 * passing the decoded byte to fromByte; the class handed to the superclass names the type this
 * serialiser handles.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for connection capabilities.
 */
public final class ConnectionCapabilitiesSerialiser extends
    AbstractSerialiser<ConnectionCapabilities> {

    /**
     * Default constructor.
     */
    public ConnectionCapabilitiesSerialiser() {
        super(ConnectionCapabilities.class);
    }

    @Override
    public void write(OutputStream stream, ConnectionCapabilities value) throws IOException {
        EncodedDataCodec.writeByte(stream, value.asByte());
    }

    @Override
    protected ConnectionCapabilities readUnchecked(InputStream stream) throws IOException {
        // Consumes exactly what write produced, a single byte, so a capability set survives a
        // write/read round trip only if fromByte inverts asByte.
        return ConnectionCapabilities.fromByte(EncodedDataCodec.readByte(stream));
    }

}
