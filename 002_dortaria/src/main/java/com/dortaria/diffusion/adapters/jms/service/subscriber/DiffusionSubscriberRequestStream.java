/*
 * Binds the generic adapter request stream to subscriber services by handing the subscriber
 * register, service name, configuration and schema to the base class, adding no behaviour of its
 * own.
 */
package com.dortaria.diffusion.adapters.jms.service.subscriber;

import com.dortaria.adapters.common.service.AdapterServiceRequestStream;
import com.dortaria.diffusion.adapters.jms.configuration.model.DiffusionSubscription;

import net.jcip.annotations.ThreadSafe;

/**
 * Request stream for Diffusion subscriber services.
 */

@ThreadSafe
final class DiffusionSubscriberRequestStream extends AdapterServiceRequestStream<DiffusionSubscription> {

    DiffusionSubscriberRequestStream(
        DiffusionSubscriberRegister diffusionSubscriberRegister,
        String serviceName,
        String configuration,
        String schema) {

        super(diffusionSubscriberRegister, serviceName, configuration, schema);
    }

}
