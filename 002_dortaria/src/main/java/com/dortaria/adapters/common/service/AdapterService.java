package com.dortaria.adapters.common.service;

import com.dortaria.adapters.common.gateway.operations.OperationsStatusRegister;
import com.dortaria.diffusion.gateway.Gateway;

/**
 * Associates a {@link Gateway.Service} with its {@link OperationsStatusRegister}.
 */
public interface AdapterService {
    /**
     * Pairs the gateway service with the register holding its operation statuses.
     */
    Gateway.Service getService();
    OperationsStatusRegister getOperationsStatusRegister();
}
