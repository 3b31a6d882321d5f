package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.rest.RequestResponseHandler;
import com.dortaria.diffusion.rest.RestClient;
import com.dortaria.diffusion.rest.RestClientManager;
import com.dortaria.diffusion.rest.SimpleCommandRestService;

import net.jcip.annotations.ThreadSafe;

/**
 * A REST service that is responsible for sending get gateway client details requests to the gateway client and returning
 * the response.
 * 
 *
 */
@ThreadSafe
public final class GetGatewayClientDetailsRestService
    extends SimpleCommandRestService<GatewayClientDetailListRequest, GatewayClientDetailList> {

    /**
     * Constructor.
     * 
     * @param restClientManager manages the existing REST client sessions
     * @param objectMapper mapper to perform conversions to/from JSON objects
     * @param commandRequestSender used to send commands to be processed by the system
     */
    public GetGatewayClientDetailsRestService(
        RestClientManager restClientManager,
        ObjectMapper objectMapper,
        CommandService<GatewayClientDetailListRequest, GatewayClientDetailList, RestClient> commandRequestSender) {
        // The command service passed here sends GatewayClientDetailListRequest commands for each
        // request.
        super(restClientManager, objectMapper, commandRequestSender);
    }

    @Override
    protected RequestResponseHandler<GatewayClientDetailListRequest, GatewayClientDetailList> getRequestResponseHandler(
        String requestPath) {
        // The same handler is returned for every path; requestPath is not used.
        return ClientDetailsRequestResponseHandler.CLIENT_DETAILS_REQUEST_RESPONSE_HANDLER;
    }
}
