package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link FetchQueryResult} for clients of protocol 28: the fields of the
 * value, in the order of {@link FetchQueryResultSerialiser}.
 */
@Immutable
@CommandSerialiser(spec = "protocol28-fetch-query-result", valueType = FetchQueryResult.class)
public final class Protocol28FetchQueryResultSerialiser extends AbstractSerialiser<FetchQueryResult> {

    private final FetchQueryResultSerialiser theSerialiser;

    /**
     * Constructor.
     *
     * @param serialiser the serialiser of the fields
     */
    public Protocol28FetchQueryResultSerialiser(FetchQueryResultSerialiser serialiser) {
        theSerialiser = serialiser;
    }

    @Override
    public void write(OutputStream out, FetchQueryResult value) throws IOException {
        theSerialiser.write(out, value);
    }

    @Override
    protected FetchQueryResult readUnchecked(InputStream in) throws IOException {
        return theSerialiser.read(in);
    }
}
