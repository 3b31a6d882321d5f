/*
 * Answers a gateway "get configuration" request by asking the request stream for its configuration
 * and replying through a responder. The handler holds no state. The responder keeps the request
 * type and the callback, so the reply can be sent whenever the request stream calls respond.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request handler for "get configuration".
 */
@Immutable
final class GetConfigurationRequestHandler implements GatewayRequestHandler<GatewayRequest> {

    @Override
    public void handleRequest(
        GatewayRequest request,
        Gateway.RequestStream requestStream,
        CommandService.ServiceCallback<GatewayResponse> callback) {

        // Nothing is sent here; the response goes out only when the request stream calls back on
        // the responder.
        requestStream
            .getConfiguration(new ConfigurationResponderImpl(
                request.getType(),
                callback));
    }

    private static final class ConfigurationResponderImpl extends AbstractGatewayResponder
        implements Gateway.ConfigurationResponder {

        /**
         * Copied into the response so the reply is tagged with the type of the request it answers.
         */
        private final GatewayRequestType theRequestType;

        private ConfigurationResponderImpl(
            GatewayRequestType requestType,
            CommandService.ServiceCallback<GatewayResponse> callback) {

            super(callback);
            theRequestType = requestType;
        }

        @Override
        public void respond(String schema, String configuration) {
            respond(
                new GetConfigurationResponse(
                    theRequestType,
                    Objects.requireNonNull(schema, "schema is null"),
                    Objects.requireNonNull(configuration, "configuration is null")));
        }
    }
}
