/*
 * Encodes a JMX fetch request in the protocol 17 form, which holds only the list of object names.
 */
package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for protocol 17 JMX fetch requests.
 */
@Immutable
@CommandSerialiser(spec = "protocol17-jmx-fetch-request", valueType = JmxFetchRequest.class)
public final class Protocol17JmxFetchRequestSerialiser extends AbstractSerialiser<JmxFetchRequest> {

    @Override
    protected JmxFetchRequest readUnchecked(InputStream in) throws IOException {
        List<String> objectNames = EncodedDataCodec.readStrings(in);
        // This form has no clustered flag, so every request read here is non-clustered.
        return new JmxFetchRequest(objectNames, false);
    }

    @Override
    public void write(OutputStream out, JmxFetchRequest request) throws IOException {
        // The clustered flag is dropped, so a clustered request written here reads back as
        // non-clustered.
        EncodedDataCodec.writeStrings(out, request.getObjectNames());
    }
}
