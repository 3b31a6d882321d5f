/*
 * Encodes a client detail list request as two string collections, types first and ids second, and
 * decodes it back into two sets.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GatewayClientDetailListRequest}: the client types,
 * then the client ids.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-detail-list-request", valueType = GatewayClientDetailListRequest.class)
public final class GatewayClientDetailListRequestSerialiser extends AbstractSerialiser<GatewayClientDetailListRequest> {

    @Override
    public void write(OutputStream out, GatewayClientDetailListRequest request) throws IOException {
        // Types must go before ids, because readUnchecked treats the first collection it reads as
        // the types.
        EncodedDataCodec.writeStrings(out, request.getTypes());
        EncodedDataCodec.writeStrings(out, request.getIds());
    }

    @Override
    protected GatewayClientDetailListRequest readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the first readStrings call yields
        // the types and the second the ids. Copying each into a HashSet removes duplicates and
        // discards the written order.
        return new GatewayClientDetailListRequest(
            new HashSet<>(EncodedDataCodec.readStrings(in)),
            new HashSet<>(EncodedDataCodec.readStrings(in)));
    }
}
