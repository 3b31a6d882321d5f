package com.dortaria.diffusion.api.management;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.management.ManagementService;

/**
 * Registers and unregisters {@link Manageable} objects with the management
 * service.
 */
public class Management {

    /**
     * Registers a {@link Manageable} with the management service.
     * 
     * @param manageable
     * @throws APIException
     */
    public static void register(Manageable manageable) throws APIException {
        // Delegates directly to ManagementService; any APIException reaches the caller.
        ManagementService.register(manageable);
    }


    /**
     * Removes the {@link Manageable} from the management service.
     * 
     * @param manageable
     * @throws APIException
     */
    public static void unregister(Manageable manageable) throws APIException {
        // Delegates directly to ManagementService; any APIException reaches the caller.
        ManagementService.unregister(manageable);
    }
}
