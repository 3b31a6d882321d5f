/*
 * Answers configuration requests. It hands a new responder to the stream's getConfiguration and
 * returns that same responder as the completion stage. The stream completes it by calling respond
 * with a schema and a configuration string. The responder keeps the request type so that the
 * response echoes whichever of the two request types was asked.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationResponse;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Handler for {@link GatewayRequestType#GET_CONFIGURATION} and
 * {@link GatewayRequestType#GET_SERVICE_CONFIGURATION} requests.
 */
@Immutable
final class GetConfigurationRequestHandler implements GatewayRequestHandler<GatewayRequest> {

    @Override
    public CompletionStage<GatewayResponse> handleRequest(
        GatewayRequest request,
        Gateway.RequestStream requestStream) {

        final ConfigurationResponderImpl result =
            new ConfigurationResponderImpl(request.getType());
        requestStream.getConfiguration(result);
        return result;
    }

    private static final class ConfigurationResponderImpl
        extends AbstractGatewayResponder
        implements Gateway.ConfigurationResponder {

        private final GatewayRequestType theRequestType;

        private ConfigurationResponderImpl(GatewayRequestType requestType) {
            theRequestType = requestType;
        }

        /**
         * A null schema or configuration throws NullPointerException from inside the stream's call
         * instead of producing a response. The stage stays incomplete unless the caller handles
         * that failure.
         */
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
