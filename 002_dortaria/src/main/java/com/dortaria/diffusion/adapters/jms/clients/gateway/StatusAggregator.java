/*
 * Builds the adapter's combined status report for the gateway. It joins the status items of the
 * JMS provider, Diffusion publisher and Diffusion subscriber registers, then appends those of the
 * operations status register. Nothing is cached: each call queries all four registers again and
 * returns a fresh list, so the result reflects their state at the moment of the call.
 */
package com.dortaria.diffusion.adapters.jms.clients.gateway;

import com.dortaria.adapters.common.gateway.operations.OperationsStatusRegister;
import com.dortaria.adapters.common.gateway.status.StatusCollector;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderRegister;
import com.dortaria.diffusion.adapters.jms.service.publisher.DiffusionPublisherRegister;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberRegister;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Status aggregator for diffusion-jms adapter.
 *
 */
@ThreadSafe
public final class StatusAggregator implements StatusCollector {

    private final OperationsStatusRegister operationsStatusRegister;
    private final JMSProviderRegister jmsProviderRegister;
    private final DiffusionPublisherRegister diffusionPublisherRegister;
    private final DiffusionSubscriberRegister diffusionSubscriberRegister;

    /**
     * Constructor
     * @param operationsStatusRegister {@link OperationsStatusRegister OperationsStatusRegister}.
     * @param jmsProviderRegister {@link JMSProviderRegister JMSProviderRegister }
     * @param diffusionPublisherRegister {@link DiffusionPublisherRegister DiffusionPublisherRegister }
     * @param diffusionSubscriberRegister {@link DiffusionSubscriberRegister DiffusionSubscriberRegister }
     */
    public StatusAggregator(
        OperationsStatusRegister operationsStatusRegister,
        JMSProviderRegister jmsProviderRegister,
        DiffusionPublisherRegister diffusionPublisherRegister,
        DiffusionSubscriberRegister diffusionSubscriberRegister) {
        this.operationsStatusRegister = operationsStatusRegister;
        this.jmsProviderRegister = jmsProviderRegister;
        this.diffusionPublisherRegister = diffusionPublisherRegister;
        this.diffusionSubscriberRegister = diffusionSubscriberRegister;
    }

    /**
     * The order of the result is fixed: provider items first, then publisher items, then
     * subscriber items, and operation items last. A register with no items adds nothing, so the
     * list is empty only when all four registers return nothing.
     */
    @Override
    public List<Gateway.StatusItem> getStatuses() {
        // A new list is built on each call, so a caller may modify the returned list without
        // affecting any register or later calls.
        final List<Gateway.StatusItem> combinedAdapterStatusItems = new ArrayList<>();
        combinedAdapterStatusItems.addAll(jmsProviderRegister.getStatuses());
        combinedAdapterStatusItems.addAll(diffusionPublisherRegister.getStatuses());
        combinedAdapterStatusItems.addAll(diffusionSubscriberRegister.getStatuses());
        combinedAdapterStatusItems.addAll(operationsStatusRegister.getStatuses());
        return combinedAdapterStatusItems;
    }

}
