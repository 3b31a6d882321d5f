package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.rest.CommandRestService;
import com.dortaria.diffusion.rest.RestClient;
import com.dortaria.diffusion.rest.RestClientManager;
import com.dortaria.diffusion.rest.RestResponse;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * An abstract REST service that is responsible for helping with handling requests for operation details via the
 * gateway and returning the response.
 * <p>
 * It is very common for a REST request to need to send a request for operation names and then further requests for each
 * returned operation to get the more detailed information for each operation (such as description and schemas for the
 * operations). Since this behaviour is common across different services (that handle requests for both client and
 * service operations) it has been abstracted here.
 *
 */
@ThreadSafe
public abstract class GetOperationDetailsService extends CommandRestService<GatewayClientRequest, GatewayResponse> {

    /**
     * Used both to parse each operation's schemas and to write the final JSON list.
     */
    private final ObjectMapper objectMapper;

    /**
     * Constructor.
     *
     * @param restClientManager manages the existing REST client sessions
     * @param objectMapper mapper to perform conversions to/from JSON objects
     * @param commandRequestSender used to send commands to be processed by the system
     */
    public GetOperationDetailsService(RestClientManager restClientManager,
        ObjectMapper objectMapper,
        CommandService<GatewayClientRequest, GatewayResponse, RestClient> commandRequestSender) {
        super(restClientManager, commandRequestSender);
        this.objectMapper = objectMapper;
    }

    /**
     * Final, so subclasses shape the flow only through the three abstract hooks: validate, build
     * the list request, and build each detail request.
     */
    @Override
    protected final CompletableFuture<RestResponse> handleRequest(HTTPRequest httpRequest, RestClient restClient)
        throws RequestValidationException {

        // Validation runs before anything is sent. A failure is thrown to the caller rather than
        // completing the returned future exceptionally.
        RequestDataHolder requestDataHolder = validateRequest(httpRequest);

        // The first round trip fetches the operation names. thenCompose waits on the combined
        // detail future built below.
        return sendRequest(createOperationsRequest(requestDataHolder), restClient, new RestServiceCallBack<>())
            .thenCompose(getOperationsResponse -> {
                GetOperationsResponse operationsResponse = (GetOperationsResponse) getOperationsResponse;
                List<CompletableFuture<OperationsRestResponse>> operationRestResponseCfs =
                    new ArrayList<>();
                // All detail requests are sent without waiting on each other. Results keep the
                // order of getOperations because futures are added in loop order. With no
                // operations, allOf completes at once and the body is "[]".
                for (Gateway.Operation operation : operationsResponse.getOperations()) {
                    String operationName = operation.getName();
                    // The operations response may arrive on another thread, so the detail
                    // requests are sent under the REST client's principal again.
                    final CompletableFuture<GatewayResponse> detailResponseCf;
                    try (CurrentPrincipal.RestoreAuthentication restoreAuthentication =
                             CurrentPrincipal.withAuthenticatedPrincipal(restClient)) {
                        detailResponseCf = sendRequest(
                            createOperationDetailRequest(requestDataHolder, operationName),
                            restClient,
                            new RestServiceCallBack<>());
                    }
                    CompletableFuture<OperationsRestResponse> operationsRestResponseCf =
                        detailResponseCf
                        .thenApply(getOperationDetailResponse -> {
                            GetOperationDetailResponse operationDetailResponse =
                                (GetOperationDetailResponse) getOperationDetailResponse;
                            String inputSchema = operationDetailResponse.getInputSchema();
                            String outputSchema = operationDetailResponse.getOutputSchema();
                            try {
                                // Name and summary come from the listing; description and schemas
                                // come from the detail response.
                                OperationsRestResponse operationRestResponse =
                                    new OperationsRestResponse(
                                        operation.getName(),
                                        operation.getSummary(),
                                        operationDetailResponse.getDescription(),
                                        objectMapper.readTree(inputSchema == null ? "" : inputSchema),
                                        objectMapper.readTree(outputSchema == null ? "" : outputSchema));
                                return operationRestResponse;
                            } catch (JsonProcessingException ex) {
                                // JsonProcessingException is checked and cannot leave the lambda,
                                // so it is wrapped; the future then completes exceptionally.
                                throw new IllegalStateException(ex);
                            }
                        });
                    operationRestResponseCfs.add(operationsRestResponseCf);
                }

                // Completed by hand so the list is built only after every detail request has
                // finished.
                CompletableFuture<List<OperationsRestResponse>> result = new CompletableFuture<>();
                CompletableFuture
                    .allOf(operationRestResponseCfs.toArray(new CompletableFuture[0]))
                    .whenComplete((s, ex) -> {
                        // If any detail request fails, the whole result fails and the successful
                        // details are dropped.
                        if (ex != null) {
                            result.completeExceptionally(ex);
                        } else {
                            // Every future has completed by this point, so join does not block.
                            result.complete(operationRestResponseCfs
                                .stream()
                                .map(CompletableFuture::join)
                                .collect(Collectors.toList()));
                        }
                    });
                return result;
            })
            .thenApply(operationsRestResponses -> {
                try {
                    // Written as a JSON array with one object per operation.
                    return new RestResponse.ValidRestResponse(
                        objectMapper.writeValueAsString(operationsRestResponses));
                } catch (JsonProcessingException ex) {
                    // Wrapped for the same reason as the schema parse above.
                    throw new IllegalStateException(ex);
                }
            });
    }

    /**
     * Validates that the given request is valid.
     *
     * @param httpRequest the HTTP REST request to validate
     * @return a holder of the request data
     * @throws RequestValidationException if the request is not valid
     */
    protected abstract RequestDataHolder validateRequest(HTTPRequest httpRequest)
        throws RequestValidationException;

    /**
     * Creates a request to handle requests for operation names.
     *
     * @param requestDataHolder the data needed to create the request
     * @return a GatewayClientRequest for the given data
     */
    protected abstract GatewayClientRequest createOperationsRequest(RequestDataHolder requestDataHolder);

    /**
     * Creates a request that handles requests for operation details for a particular operation.
     *
     * @param requestDataHolder the data needed to create the request
     * @param operationName the name of the operation
     * @return a GatewayClientRequest for the given data
     */
    protected abstract GatewayClientRequest createOperationDetailRequest(RequestDataHolder requestDataHolder,
                                                                         String operationName);

    /**
     * A holder for the data needed to create a request for operation details based on a REST request.
     */
    protected interface RequestDataHolder {
        /**
         * Retrieves the session ID of the client to send the request to.
         *
         * @return the session ID of the client to send the request to.
         */
        InternalSessionId getInternalSessionId();
    }
}
