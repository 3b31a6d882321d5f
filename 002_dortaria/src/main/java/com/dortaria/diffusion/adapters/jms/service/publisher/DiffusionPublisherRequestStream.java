/*
 * Binds the generic request stream to the publisher register and passes it to the base class with
 * the service name, its configuration text and the schema; it adds no behaviour of its own.
 */
package com.dortaria.diffusion.adapters.jms.service.publisher;

import com.dortaria.adapters.common.service.AdapterServiceRequestStream;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSSubscriptionConfig;

import net.jcip.annotations.ThreadSafe;

/**
 * Request stream implementation for JMS Diffusion Publisher services.
 *
 */
@ThreadSafe
final class DiffusionPublisherRequestStream extends AdapterServiceRequestStream<JMSSubscriptionConfig> {

    DiffusionPublisherRequestStream(
        DiffusionPublisherRegister diffusionPublisherRegister,
        String serviceName,
        String configuration,
        String schema) {
        super(diffusionPublisherRegister, serviceName, configuration, schema);
    }

}
