package com.dortaria.adapters.common.gateway.operations;

import com.dortaria.adapters.common.gateway.status.StatusCollector;
import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

/**
 * Interface for registering operations and their status.
 */
public interface OperationsStatusRegister extends StatusCollector {

    /**
     * Pause status title.
     *
     * @return pause status title.
     */
    String getPauseStatusTitle();

    /**
     * Resume status title.
     *
     * @return resume status title.
     */
    String getResumeStatusTitle();

    /**
     * Pause status description.
     *
     * @return pause status description.
     */
    String getPauseStatusDesc();

    /**
     * Resume status description.
     *
     * @return resume status description.
     */
    String getResumeStatusDesc();

    /**
     * Set the status registry's status to paused.
     */
    void registerPauseStatus();

    /**
     * Set the status registry's status to resumed.
     */
    void registerResumeStatus();

    /**
     * Get the status item.
     *
     * @return status item.
     */
    Gateway.StatusItem getStatusItem();

    /**
     * Create the pause state status item.
     *
     * @return pause status.
     */
    default Gateway.StatusItem createPauseStatusItem() {
        // Pause is reported at AMBER level. Each call stamps Instant.now(), so two calls give
        // items with different timestamps.
        return DiffusionGateway.newStatusItem(
            Gateway.StatusItem.Level.AMBER,
            Instant.now(),
            getPauseStatusTitle(),
            getPauseStatusDesc());
    }

    /**
     * Create the resume state status item.
     *
     * @return resume status.
     */
    default Gateway.StatusItem createResumedStatusItem() {
        // Resume is reported at GREEN level, with a fresh timestamp on every call.
        return DiffusionGateway.newStatusItem(
            Gateway.StatusItem.Level.GREEN,
            Instant.now(),
            getResumeStatusTitle(),
            getResumeStatusDesc());
    }

    @Override
    default List<Gateway.StatusItem> getStatuses() {
        // A null status item gives an empty list, never a list that holds null.
        Gateway.StatusItem statusItem = getStatusItem();
        return statusItem == null ? Collections.emptyList() : Collections.singletonList(statusItem);
    }
}
