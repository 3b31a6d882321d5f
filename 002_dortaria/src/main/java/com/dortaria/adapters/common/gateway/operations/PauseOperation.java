package com.dortaria.adapters.common.gateway.operations;

import com.dortaria.adapters.common.service.Adapter;

import net.jcip.annotations.ThreadSafe;

/**
 * Operation to pause an adapter.
 */
@ThreadSafe
public final class PauseOperation implements AdapterOperation {
    /**
     * All fields are final and set once in the constructor.
     */
    private final Adapter adapter;
    private final OperationsStatusRegister operationsStatusRegister;
    private final String summary;
    private final String description;

    /**
     * Initializes PauseOperation with summary and detailedDescription of the operation.
     *
     * @param adapter Adapter to be paused.
     * @param operationsStatusRegister the instance of OperationsStatusRegister used to pause status for user.
     * @param summary the operation summary.
     * @param description the operation description.
     */
    public PauseOperation(final Adapter adapter,
                          final OperationsStatusRegister operationsStatusRegister,
                          final String summary,
                          final String description) {
        this.adapter = adapter;
        this.operationsStatusRegister = operationsStatusRegister;
        this.summary = summary;
        this.description = description;
    }

    @Override
    public String apply(final String input) {
        // The input is ignored. The adapter is paused before the status is registered, so if
        // pause() throws, the status stays as it was and the exception replaces the success
        // output.
        adapter.pause();
        operationsStatusRegister.registerPauseStatus();

        return SUCCESS_OUTPUT;
    }

    @Override
    public String getName() {
        // The enum constant's name is the key clients invoke, so renaming PAUSE changes the
        // operation name.
        return OperationType.PAUSE.name();
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
