package com.dortaria.adapters.common.gateway.operations;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * Handler for operations.
 */
@ThreadSafe
public final class OperationsHandler {

    /**
     * All three collections are filled only in the constructor and only read afterwards.
     */
    private final Map<String, Function<String, String>> operationsMap = new ConcurrentHashMap<>();
    private final Map<String, Gateway.OperationDetail> operationDetailMap = new ConcurrentHashMap<>();
    /**
     * After construction this ArrayList is reached only through an unmodifiable view.
     */
    private final List<Gateway.Operation> operations = new ArrayList<>();

    /**
     * Initialise with supported operations.
     *
     * @param operations list of {@code AdapterOperation}.
     */
    public OperationsHandler(Set<AdapterOperation> operations) {
        // Two operations with the same name leave the later one in both maps but add both to the
        // list. The Set's iteration order decides which one is later, and it also sets the list
        // order.
        operations.forEach(adapterOperation -> {
            String operationName = adapterOperation.getName();
            operationsMap.put(operationName, adapterOperation);
            this.operations.add(adapterOperation.getOperation());
            operationDetailMap.put(operationName, adapterOperation.getOperationDetail());
        });
    }

    /**
     * Get unmodifiable list of available {@code Gateway.Operation}s.
     *
     * @return unmodifiable {@code List<Gateway.Operation>}.
     */
    public List<Gateway.Operation> getOperations() {
        // This is a view over the internal list, not a copy.
        return Collections.unmodifiableList(operations);
    }

    /**
     * Get operation detail for {@code operationName}.
     *
     * @param operationName unique name identifying the operation.
     * @return operation detail for the operation.
     */
    public Gateway.OperationDetail getOperationDetail(String operationName) {
        // An unknown name gives null here, while invoke throws.
        return operationDetailMap.get(operationName);
    }

    /**
     * Invoke operation with {@code operationName} on {@code input}.
     *
     * @param operationName operation name to be invoked.
     * @param input input to handle.
     * @return result after operation was executed.
     */
    public String invoke(String operationName, String input) {
        final Function<String, String> operationFunction = operationsMap.get(operationName);
        if (operationFunction == null) {
            throw new IllegalArgumentException("Operation for '" + operationName + "' operationName is not defined");
        }

        // The input is passed as given, null included, and exceptions from the operation reach the
        // caller.
        return operationFunction.apply(input);
    }
}
