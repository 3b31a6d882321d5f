/*
 * Encodes a metrics request as its string filters, an optional regex, a request-type byte and,
 * only for named-server requests, the server name. Reading decodes the same sequence and rebuilds
 * the request. The regex travels as its source text and is recompiled on read.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest.RequestType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A {@link CommandSerialiser} used to (de)serialise a metrics request.
 *
 */
@CommandSerialiser(
    spec = "protocol26-metrics-request",
    valueType = SerializableMetricsRequest.class)
public final class Protocol26MetricsRequestSerialiser extends AbstractSerialiser<SerializableMetricsRequest> {

    @Override
    public void write(OutputStream out, SerializableMetricsRequest value) throws IOException {
        EncodedDataCodec.writeStrings(out, value.getFilters());
        // A missing pattern is sent as an empty string, and readUnchecked turns an empty string
        // back into null, so an empty regex also reads back as no pattern filter.
        if (value.getPatternFilter() == null) {
            EncodedDataCodec.writeString(out, "");
        } else {
            EncodedDataCodec.writeString(out, value.getPatternFilter().pattern());
        }
        EncodedDataCodec.writeByte(out, value.requestType().toByte());
        // The server name is on the wire only for NAMED_SERVER, so the reader must decode the type
        // byte before deciding whether to read it.
        if (value.requestType() == RequestType.NAMED_SERVER) {
            EncodedDataCodec.writeString(out, value.getServer());
        }
    }

    @Override
    protected SerializableMetricsRequest readUnchecked(InputStream in) throws IOException {
        // Filters land in a HashSet, so duplicates collapse and their order is not kept.
        Set<String> filters = new HashSet<>(EncodedDataCodec.readStrings(in));
        String filterRegex = EncodedDataCodec.readString(in);
        RequestType requestType = RequestType.fromByte(EncodedDataCodec.readByte(in));
        String server = requestType == RequestType.NAMED_SERVER
            ? EncodedDataCodec.readString(in)
            : null;

        Pattern patternFilter = filterRegex.isEmpty() ? null : Pattern.compile(filterRegex);
        return new SerializableMetricsRequest(filters, patternFilter, server, requestType);
    }

}
