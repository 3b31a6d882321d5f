/*
 * Checks that a gateway's operation detail with null input and output schemas is answered and
 * comes through serialisation intact. A registered request stream responds with such a detail.
 * GatewayRequestService turns a GetOperationDetailRequest into a GatewayResponse, which the
 * gateway request service's response serialiser writes to bytes and reads back. The detail read
 * back must keep its description and have no schemas.
 */
package com.dortaria.diffusion.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.Protocol24GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.status.GatewayStatusItemSerialiser;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A gateway's operation whose details have no input or output schema: its answer to the
 * server's request carries the description and no schemas.
 */
class GatewayOperationDetailTest {

    @Test
    void operationDetailWithoutSchemasIsAnswered() throws Exception {
        final GatewayRegistryImpl registry = new GatewayRegistryImpl();
        registry.register(new Gateway.RequestStream() {
            @Override
            public void getOperationDetail(String operationName, Gateway.OperationDetailResponder responder) {
                responder.respond(DiffusionGateway.newOperationDetail("no schemas", null, null));
            }
        });
        // onRequest is given a null first argument, and the answer comes from the registered
        // request stream.
        final GatewayResponse answer = new GatewayRequestService(registry)
            .onRequest(null, new GetOperationDetailRequest("op"))
            .toCompletableFuture().get(10, TimeUnit.SECONDS);

        // The serialisation context holds the status item serialiser and the protocol 24 response
        // serialiser, and the response serialiser is built from that context.
        final Serialiser<GatewayResponse> serialiser = CommonServices.GATEWAY_REQUEST.responseSerialiser(
            new PicoSerialisationContextBuilder()
                .add(GatewayStatusItemSerialiser.class)
                .add(Protocol24GatewayResponseSerialiser.class)
                .build());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, answer);
        // The value read back is cast to OperationDetail, so the response to this request must
        // decode as the detail itself.
        final Gateway.OperationDetail received =
            (Gateway.OperationDetail) serialiser.read(new ByteArrayInputStream(out.toByteArray()));

        assertEquals("no schemas", received.getDescription());
        // Null schemas must still be null after the round trip.
        assertNull(received.getInputSchema());
        assertNull(received.getOutputSchema());
    }
}
