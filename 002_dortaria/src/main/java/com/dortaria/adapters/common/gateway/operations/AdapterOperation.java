package com.dortaria.adapters.common.gateway.operations;

import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.function.Function;

/**
 * Provides the information of the operation type.
 */
public interface AdapterOperation extends Function<String, String> {
    /** Default success output. */
    String SUCCESS_OUTPUT = "";

    /**
     * Returns the name of the operation.
     *
     * @return OperationType.
     */
    String getName();

    /**
     * Returns the summary of the operation.
     *
     * @return summary.
     */
    String getSummary();

    /**
     * Returns the description of the operation.
     *
     * @return description.
     */
    String getDescription();

    /**
     * The input schema currently defaults to null.
     *
     * @return null.
     */
    default String getInputSchema() {
        // Implementations without a JSON schema keep this null, and getOperationDetail passes it
        // on unchanged.
        return null;
    }

    /**
     * The output schema currently defaults to null.
     *
     * @return null.
     */
    default String getOutputSchema() {
        return null;
    }

    /**
     * Returns a basic operation built from the name and summary.
     *
     * @return Operation.
     */
    default Gateway.Operation getOperation() {
        // OperationsHandler keys its maps by getName(), so each registered operation needs a
        // distinct name.
        return DiffusionGateway.newOperation(getName(), getSummary());
    }

    /**
     * Returns an operation detail. Will take the description and schemas.
     *
     * @return OperationDetail.
     */
    default Gateway.OperationDetail getOperationDetail() {
        // With the default schemas the detail carries only the description.
        return DiffusionGateway.newOperationDetail(getDescription(), getInputSchema(), getOutputSchema());
    }
}
