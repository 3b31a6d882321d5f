/*
 * Encodes a JMX fetch request in the protocol 20 form: the list of object names followed by the
 * clustered flag as a boolean.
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
 * Serialiser for protocol 20 JMX fetch requests.
 */
@Immutable
@CommandSerialiser(spec = "protocol20-jmx-fetch-request", valueType = JmxFetchRequest.class)
public final class Protocol20JmxFetchRequestSerialiser extends AbstractSerialiser<JmxFetchRequest> {

    @Override
    protected JmxFetchRequest readUnchecked(InputStream in) throws IOException {
        List<String> objectNames = EncodedDataCodec.readStrings(in);
        // Must be read after the names, in the same order write puts them out; swapping the steps
        // would misread the stream.
        boolean clustered = EncodedDataCodec.readBoolean(in);
        return new JmxFetchRequest(objectNames, clustered);
    }

    @Override
    public void write(OutputStream out, JmxFetchRequest request) throws IOException {
        EncodedDataCodec.writeStrings(out, request.getObjectNames());
        // Written last so it lines up with the read order.
        EncodedDataCodec.writeBoolean(out, request.isClustered());
    }
}
