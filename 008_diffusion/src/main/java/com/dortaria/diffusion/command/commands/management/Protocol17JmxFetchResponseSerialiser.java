package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link JmxFetchResponse} for clients of protocol 17: the fields of the
 * value, in the order of {@link Protocol20JmxFetchResponseSerialiser}.
 */
@Immutable
@CommandSerialiser(spec = "protocol17-jmx-fetch-response", valueType = JmxFetchResponse.class)
public final class Protocol17JmxFetchResponseSerialiser extends AbstractSerialiser<JmxFetchResponse> {

    private final Protocol20JmxFetchResponseSerialiser theSerialiser;

    /**
     * Constructor.
     *
     * @param serialiser the serialiser of the fields
     */
    public Protocol17JmxFetchResponseSerialiser(Protocol20JmxFetchResponseSerialiser serialiser) {
        theSerialiser = serialiser;
    }

    @Override
    public void write(OutputStream out, JmxFetchResponse value) throws IOException {
        theSerialiser.write(out, value);
    }

    @Override
    protected JmxFetchResponse readUnchecked(InputStream in) throws IOException {
        return theSerialiser.read(in);
    }
}
