package com.dortaria.adapters.common.gateway.status;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;

/**
 * All adapter services MAY collate a register of status around how they are doing.
 */
public interface StatusCollector {
    /**
     * Gets the status collated for this adapter instance.
     *
     * @return the list of current status items
     */
    List<Gateway.StatusItem> getStatuses();
}
