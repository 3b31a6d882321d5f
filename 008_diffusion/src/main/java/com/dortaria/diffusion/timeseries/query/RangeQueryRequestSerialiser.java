/*
 * Writes a range query request as its topic path string followed by its parameters. The parameters
 * go to the RangeQueryParametersSerialiser given at construction, so requests and bare parameters
 * share one layout. Reading takes the same two parts in the same order.
 */
package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link RangeQueryRequest}: the topic path, then the query.
 */
@Immutable
@CommandSerialiser(spec = "range-query-request", valueType = RangeQueryRequest.class)
public final class RangeQueryRequestSerialiser extends AbstractSerialiser<RangeQueryRequest> {

    private final RangeQueryParametersSerialiser theParametersSerialiser;

    /**
     * Constructor.
     *
     * @param parametersSerialiser the query serialiser
     */
    public RangeQueryRequestSerialiser(RangeQueryParametersSerialiser parametersSerialiser) {
        theParametersSerialiser = parametersSerialiser;
    }

    @Override
    public void write(OutputStream out, RangeQueryRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
        theParametersSerialiser.write(out, value.getParameters());
    }

    @Override
    protected RangeQueryRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        // The path is read first because it precedes the parameters on the stream; the nested read
        // carries on from where the path ended.
        return new RangeQueryRequest(topicPath, theParametersSerialiser.read(in));
    }
}
