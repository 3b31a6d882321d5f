package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link FetchQuery} for clients of protocol 18: the fields of the
 * value, in the order of {@link FetchQuerySerialiser}.
 */
@Immutable
@CommandSerialiser(spec = "protocol18-fetch-query", valueType = FetchQuery.class)
public final class Protocol18FetchQuerySerialiser extends AbstractSerialiser<FetchQuery> {

    private final FetchQuerySerialiser theSerialiser;

    /**
     * Constructor.
     *
     * @param serialiser the serialiser of the fields
     */
    public Protocol18FetchQuerySerialiser(FetchQuerySerialiser serialiser) {
        theSerialiser = serialiser;
    }

    @Override
    public void write(OutputStream out, FetchQuery value) throws IOException {
        theSerialiser.write(out, value);
    }

    @Override
    protected FetchQuery readUnchecked(InputStream in) throws IOException {
        return theSerialiser.read(in);
    }
}
