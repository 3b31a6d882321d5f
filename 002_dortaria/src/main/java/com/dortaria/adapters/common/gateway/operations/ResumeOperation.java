package com.dortaria.adapters.common.gateway.operations;

import com.dortaria.adapters.common.service.Adapter;

import net.jcip.annotations.ThreadSafe;

/**
 * Operation to resume an adapter.
 */
@ThreadSafe
public final class ResumeOperation implements AdapterOperation {
    /**
     * All fields are final and set once in the constructor.
     */
    private final Adapter adapter;
    private final OperationsStatusRegister operationsStatusRegister;
    private final String summary;
    private final String description;

    /**
     * Initializes ResumeOperation with summary and detailedDescription of the operation.
     *
     * @param adapter Adapter which will be resumed .
     * @param operationsStatusRegister OperationsStatusRegister which holds supported operations status.
     * @param summary the operation summary.
     * @param description the operation description.
     */
    public ResumeOperation(final Adapter adapter,
                           final OperationsStatusRegister operationsStatusRegister,
                           final String summary,
                           final String description) {
        this.adapter = adapter;
        this.operationsStatusRegister = operationsStatusRegister;
        this.summary = summary;
        this.description = description;
    }

    @Override
    public String apply(String input) {
        // The input is ignored. The adapter resumes before the status is registered, so if
        // resume() throws, the status is left unchanged and the exception reaches the caller.
        adapter.resume();
        operationsStatusRegister.registerResumeStatus();

        return SUCCESS_OUTPUT;
    }

    @Override
    public String getName() {
        // The enum constant's name is the key clients invoke, so renaming RESUME changes the
        // operation name.
        return OperationType.RESUME.name();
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
