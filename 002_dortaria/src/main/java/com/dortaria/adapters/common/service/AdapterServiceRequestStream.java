/*
 * Answers gateway requests for one named adapter service. The configuration and schema strings are
 * fixed at construction, statuses are looked up in the shared service register by service name,
 * and operations are delegated to an operations handler. That handler is attached later through
 * setOperationsHandler and held in a volatile field, so a handler set on one thread is seen by
 * request threads. Until it is set, the operations list is empty and detail lookups fail.
 */
package com.dortaria.adapters.common.service;

import com.dortaria.adapters.common.config.ServiceConfig;
import com.dortaria.adapters.common.gateway.operations.OperationsHandler;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Collections;

import net.jcip.annotations.ThreadSafe;

/**
 * The AdapterServiceRequestStream.
 * Handles configuration, status and operations requests for an adapter service.
 *
 * @param <T> The type of the service config object
 */
@ThreadSafe
public class AdapterServiceRequestStream<T extends ServiceConfig> implements Gateway.RequestStream {

    private final AdapterServiceRegister<T> adapterServiceRegister;
    private final String serviceName;
    private final String configuration;
    private final String schema;

    /**
     * Null until setOperationsHandler is called; getOperations and getOperationDetail check it for
     * null before delegating.
     */
    private volatile OperationsHandler operationsHandler;

    /**
     * Instantiates a new Adapter service request stream.
     *
     * @param adapterServiceRegister The adapter service register.
     * @param serviceName The service name.
     * @param configuration The service configuration.
     * @param schema The configuration schema
     */
    public AdapterServiceRequestStream(
        final AdapterServiceRegister<T> adapterServiceRegister,
        final String serviceName,
        final String configuration,
        final String schema) {
        this.adapterServiceRegister = adapterServiceRegister;
        this.serviceName = serviceName;
        this.configuration = configuration;
        this.schema = schema;
    }

    @Override
    public void getConfiguration(final Gateway.ConfigurationResponder responder) {
        responder.respond(schema, configuration);
    }

    @Override
    public void getStatus(final Gateway.StatusResponder responder) {
        // Statuses are fetched on every request, so the response reflects whatever the register
        // holds for this service name at that moment.
        responder.respond(adapterServiceRegister.getStatuses(serviceName));
    }

    @Override
    public void getOperations(final Gateway.OperationsResponder responder) {
        if (operationsHandler == null) {
            responder.respond(Collections.emptyList());
        }
        else {
            responder.respond(operationsHandler.getOperations());
        }
    }

    @Override
    public void getOperationDetail(final String operationName, final Gateway.OperationDetailResponder responder) {
        // A missing handler and an unknown operation name are treated alike: both leave the detail
        // null and produce the same failure message.
        final Gateway.OperationDetail operationDetail =
            operationsHandler == null ? null : operationsHandler.getOperationDetail(operationName);
        if (operationDetail == null) {
            responder.fail("Operation detail for '" + operationName + "' not found.");
        }
        else {
            responder.respond(operationDetail);
        }
    }

    @Override
    public void invokeOperation(
        final String operationName,
        final String args,
        final Gateway.InvocationResponder responder) {

        LOG.debug(
            "Received request to invoke '{}' operation for {} service",
            operationName,
            serviceName);
        // Any exception thrown while invoking is logged and reported to the gateway through fail
        // with the exception's message instead of propagating.
        try {
            responder.respond(operationsHandler.invoke(operationName, args));
        }
        catch (Exception ex) {
            LOG.error("Error occurred while invoking operation {}", operationName, ex);
            responder.fail(ex.getMessage());
        }
    }

    public void setOperationsHandler(final OperationsHandler operationsHandler) {
        this.operationsHandler = operationsHandler;
    }
}
