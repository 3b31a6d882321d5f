/*
 * Reads and writes a status response as one encoded list of status items, each handled by the
 * supplied item serialiser. The request type is not written; on reading, createResponse rebuilds
 * it, by default as GET_STATUS.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class GetStatusResponseSubSerialiser extends GatewayResponseSubSerialiser<GetStatusResponse> {

    private final GatewayStatusItemSerialiser statusItemSerialiser;

    public GetStatusResponseSubSerialiser(GatewayStatusItemSerialiser statusItemSerialiser) {
        this.statusItemSerialiser = statusItemSerialiser;
    }

    @Override
    protected final GetStatusResponse readUnchecked(InputStream in) throws IOException {
        return createResponse(
            EncodedDataCodec.readList(in, statusItemSerialiser)
        );
    }

    /**
     * Subclasses may override this to build the response with another request type; readUnchecked
     * and write are final, so the wire layout stays the same.
     */
    protected GetStatusResponse createResponse(List<Gateway.StatusItem> items) {
        return new GetStatusResponse(
            GatewayRequestType.GET_STATUS,
            items
        );
    }

    @Override
    public final void write(OutputStream out, GetStatusResponse response) throws IOException {
        // Writes only the items, matching what readUnchecked reads back.
        EncodedDataCodec.writeCollection(
            out,
            statusItemSerialiser,
            response.getStatusItems()
        );
    }
}
