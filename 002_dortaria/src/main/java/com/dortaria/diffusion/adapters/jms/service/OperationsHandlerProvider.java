package com.dortaria.diffusion.adapters.jms.service;

import com.dortaria.adapters.common.gateway.operations.AdapterOperation;
import com.dortaria.adapters.common.gateway.operations.OperationsHandler;
import com.dortaria.adapters.common.gateway.operations.OperationsStatusRegister;
import com.dortaria.adapters.common.gateway.operations.PauseOperation;
import com.dortaria.adapters.common.gateway.operations.ResumeOperation;
import com.dortaria.adapters.common.gateway.operations.ShutDownOperation;
import com.dortaria.adapters.common.service.Adapter;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Provides operations to be registered for each component.
 *
 */
@Immutable
public final class OperationsHandlerProvider {

    /**
     * Only static factory methods; never instantiated.
     */
    private OperationsHandlerProvider() {
    }

    /**
     * @param adapter                   Used by operations to take action on the adapter
     * @param operationsStatusRegister  Passed to operation to register its status when pause or resume is invoked
     * @return Handler of the operations supported by the adapter
     */
    public static OperationsHandler createAdapterOpHandler(final Adapter adapter,
                                                           final OperationsStatusRegister operationsStatusRegister) {
        // The capacity of 3 matches the three operations added below.
        final Set<AdapterOperation> adapterOperations = new HashSet<>(3);
        // Shutdown takes no status register, unlike pause and resume.
        adapterOperations.add(new ShutDownOperation(adapter,
                                                    "Shuts down the adapter",
                                                    "Completely shuts down the adapter. Shutdown is not instantaneous "
                                                            + "as threads need to be terminated safely."));
        adapterOperations.add(new PauseOperation(adapter,
                                                 operationsStatusRegister,
                                                 "Pauses the adapter",
                                                 "Pauses sending updates to Diffusion topics and unsubscribes from "
                                                         + "Diffusion topic subscriptions."));
        adapterOperations.add(new ResumeOperation(adapter,
                                                  operationsStatusRegister,
                                                  "Resumes the adapter",
                                                  "Resumes sending updates to Diffusion topics and re-subscribes to "
                                                          + "Diffusion topic selectors."));

        // The adapter-level handler is the only one that offers shutdown.
        return new OperationsHandler(adapterOperations);
    }

    /**
     * @param adapter                   Used by operations to take action on the adapter
     * @param operationsStatusRegister  Passed to operation to register its status when pause or resume is invoked
     * @return Handler of the operations supported by publisher service
     */
    public static OperationsHandler createPublisherOpHandler(final Adapter adapter,
                                                             final OperationsStatusRegister operationsStatusRegister) {
        // The adapter argument is the publisher service, so these operations act on that service
        // alone. There is no shutdown operation here.
        final Set<AdapterOperation> adapterOperations = new HashSet<>(2);
        adapterOperations.add(new PauseOperation(adapter,
                                                 operationsStatusRegister,
                                                 ServiceOperationDefinitions.PUBLISHER_PAUSE_SUMMARY,
                                                 ServiceOperationDefinitions.PUBLISHER_PAUSE_DESCRIPTION));
        adapterOperations.add(new ResumeOperation(adapter,
                                                  operationsStatusRegister,
                                                  ServiceOperationDefinitions.PUBLISHER_RESUME_SUMMARY,
                                                  ServiceOperationDefinitions.PUBLISHER_RESUME_DESCRIPTION));
        return new OperationsHandler(adapterOperations);
    }

    /**
     * @param adapter                   Used by operations to take action on the adapter
     * @param operationsStatusRegister  Passed to operation to register its status when pause or resume is invoked
     * @return Handler of the operations supported by subscriber service
     */
    public static OperationsHandler createSubscriberOpHandler(final Adapter adapter,
                                                              final OperationsStatusRegister operationsStatusRegister) {
        // Same as the publisher handler, but with the subscriber texts; only pause and resume are
        // offered.
        final Set<AdapterOperation> adapterOperations = new HashSet<>(2);
        adapterOperations.add(new PauseOperation(adapter,
                                                 operationsStatusRegister,
                                                 ServiceOperationDefinitions.SUBSCRIBER_PAUSE_SUMMARY,
                                                 ServiceOperationDefinitions.SUBSCRIBER_PAUSE_DESCRIPTION));
        adapterOperations.add(new ResumeOperation(adapter,
                                                  operationsStatusRegister,
                                                  ServiceOperationDefinitions.SUBSCRIBER_RESUME_SUMMARY,
                                                  ServiceOperationDefinitions.SUBSCRIBER_RESUME_DESCRIPTION));
        return new OperationsHandler(adapterOperations);
    }

}
