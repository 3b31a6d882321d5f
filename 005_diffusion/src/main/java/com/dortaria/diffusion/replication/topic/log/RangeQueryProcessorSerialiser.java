/*
 * Encodes a range query processor as its path string followed by the query parameters, and decodes
 * in the same order to rebuild it. This carries the query, which Java serialisation of the
 * processor skips because the field is transient.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryParametersSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialisation for a range query processor.
 */
@Immutable
public final class RangeQueryProcessorSerialiser extends AbstractSerialiser<RangeQueryProcessor> {

    private final RangeQueryParametersSerialiser querySerialiser;

    /**
     * Constructor.
     *
     * @param querySerialiser serialiser for a query
     */
    public RangeQueryProcessorSerialiser(RangeQueryParametersSerialiser querySerialiser) {
        this.querySerialiser = querySerialiser;
    }

    @Override
    public void write(OutputStream out, RangeQueryProcessor value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        querySerialiser.write(out, value.getQuery());
    }

    @Override
    protected RangeQueryProcessor readUnchecked(InputStream in) throws IOException {
        // The read order must match write, path first and then the query; swapping either side
        // breaks every existing encoding.
        final String path = EncodedDataCodec.readString(in);
        final RangeQueryParameters query = querySerialiser.read(in);
        return new RangeQueryProcessor(path, query);
    }
}
