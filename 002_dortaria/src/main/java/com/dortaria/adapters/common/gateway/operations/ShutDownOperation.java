package com.dortaria.adapters.common.gateway.operations;

import com.dortaria.adapters.common.service.Adapter;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Operation to shut down the particular adapter.
 */
@ThreadSafe
public final class ShutDownOperation implements AdapterOperation {
    private final Adapter adapter;
    private final String summary;
    private final String description;

    /**
     * Initializes ShutDownOperation with summary and detailedDescription of the operation.
     *
     * @param adapter the instance of the adapter to shut down.
     * @param summary the operation summary.
     * @param description the operation description.
     */
    public ShutDownOperation(
            final Adapter adapter,
            final String summary,
            final String description) {
        this.adapter = adapter;
        this.summary = summary;
        this.description = description;
    }

    /**
     * The success output means only that shutdown was scheduled on the common pool. An exception
     * from shutdown() stays in the discarded future and never reaches the caller. Synchronisation
     * covers only the scheduling.
     */
    @Override
    public synchronized String apply(String input) {
        // Shut down asynchronously, without waiting for completion.
        CompletableFuture.runAsync(adapter::shutdown);

        return SUCCESS_OUTPUT;
    }

    @Override
    public String getName() {
        return OperationType.SHUTDOWN.name();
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
